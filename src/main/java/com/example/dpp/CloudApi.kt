package com.example.dpp

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The cloud server's API: registers the user with the id of the band that was provisioned.
 */
object CloudApi {
    // The server's address. The default is the cloud server stand-in (stubs/cloud) on this machine.
    var baseUrl = "http://127.0.0.1:8080"

    /**
     * Sends the user's name and phone with the band's id. A 2xx answer is success; any other
     * answer fails with the server's error text, or with its status when it gives none.
     */
    suspend fun registerUser(name: String, phone: String, deviceName: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject()
                    .put("name", name)
                    .put("phone", phone)
                    .put("deviceName", deviceName)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                val conn = URL("$baseUrl/api/users/register").openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 10_000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body) }
                    val code = conn.responseCode
                    if (code !in 200..299) {
                        val text = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                        val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                        throw IOException(if (error.isNullOrBlank()) "HTTP $code" else error)
                    }
                } finally {
                    conn.disconnect()
                }
            }
        }
}
