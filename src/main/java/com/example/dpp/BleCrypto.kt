/*
 * Encrypts an SSID and password for a BLE peer using an ephemeral ECDH exchange on P-256.
 * buildEncryptedEnvelope drives the flow: it makes a client key pair, decodes the peer key,
 * derives an AES-256 key from the shared secret with hkdfSha256, seals the JSON-encoded
 * credentials with AES-GCM under a random nonce, and packs the Base64 pieces into an
 * EncryptedEnvelope. A receiver needs the client public key and nonce from the envelope to rebuild
 * the key and decrypt. The SecureRandom instance is the only state shared between calls.
 */
package com.example.dpp

import android.util.Base64
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object BleCrypto {
    private const val CURVE_NAME = "secp256r1"
    private const val AES_KEY_BYTES = 32
    private const val GCM_NONCE_BYTES = 12
    private const val GCM_TAG_BITS = 128
    /**
     * Context bytes mixed into the HKDF expand step, so whoever derives the matching key must use
     * the same bytes.
     */
    private val HKDF_INFO = "DPP-BLE-PROV".toByteArray(StandardCharsets.UTF_8)
    private val secureRandom = SecureRandom()

    data class EncryptedEnvelope(
        val algorithm: String,
        val peerPublicKeyBase64: String,
        val clientPublicKeyBase64: String,
        val nonceBase64: String,
        val ciphertextBase64: String
    ) {
        // Writes the fields under the short keys alg, peer_pub, client_pub, nonce and ciphertext,
        // all as strings.
        fun toJsonString(): String {
            val json = JSONObject()
            json.put("alg", algorithm)
            json.put("peer_pub", peerPublicKeyBase64)
            json.put("client_pub", clientPublicKeyBase64)
            json.put("nonce", nonceBase64)
            json.put("ciphertext", ciphertextBase64)
            return json.toString()
        }
    }

    fun buildEncryptedEnvelope(
        peerPublicKeyDer: ByteArray,
        ssid: String,
        password: String
    ): EncryptedEnvelope {
        // A new key pair on every call gives each envelope its own shared secret and AES key.
        val keyPairGenerator = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec(CURVE_NAME))
        }
        val clientKeyPair = keyPairGenerator.generateKeyPair()

        val peerPublicKey = decodePeerPublicKey(peerPublicKeyDer)
        val keyAgreement = KeyAgreement.getInstance("ECDH").apply {
            init(clientKeyPair.private)
            doPhase(peerPublicKey, true)
        }
        val sharedSecret = keyAgreement.generateSecret()

        // Turns the raw ECDH secret into 32 bytes of key material for AES-256.
        val aesKey = hkdfSha256(sharedSecret, ByteArray(AES_KEY_BYTES), HKDF_INFO, AES_KEY_BYTES)
        // A fresh 12-byte nonce per envelope, carried in the envelope rather than derived.
        val nonce = randomBytes(GCM_NONCE_BYTES)
        val plaintext = buildPlaintext(ssid, password)
        val ciphertext = aesGcmEncrypt(aesKey, nonce, plaintext)

        return EncryptedEnvelope(
            algorithm = "ECDH+AES-GCM",
            peerPublicKeyBase64 = encodeBase64(peerPublicKeyDer),
            clientPublicKeyBase64 = encodeBase64(clientKeyPair.public.encoded),
            nonceBase64 = encodeBase64(nonce),
            ciphertextBase64 = encodeBase64(ciphertext)
        )
    }

    private fun decodePeerPublicKey(peerPublicKeyDer: ByteArray): PublicKey {
        // Raw uncompressed point (0x04 || X || Y); anything else is treated as X.509 DER
        if (peerPublicKeyDer.size == 65 && peerPublicKeyDer[0].toInt() == 0x04) {
            val parameters = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec(CURVE_NAME))
            }
            val ecParameterSpec = parameters.getParameterSpec(ECParameterSpec::class.java)
            // The 65 bytes split as one prefix byte, X at indices 1 to 32 and Y at 33 to 64;
            // signum 1 reads each as unsigned.
            val x = BigInteger(1, peerPublicKeyDer.copyOfRange(1, 33))
            val y = BigInteger(1, peerPublicKeyDer.copyOfRange(33, 65))
            val point = ECPoint(x, y)
            return KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(point, ecParameterSpec)
            )
        }
        // Input that is neither a 65-byte point nor valid X.509 DER makes generatePublic throw,
        // and the exception leaves buildEncryptedEnvelope uncaught.
        return KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(peerPublicKeyDer)
        )
    }

    private fun buildPlaintext(ssid: String, password: String): ByteArray {
        val json = JSONObject()
        json.put("ssid", ssid)
        json.put("password", password)
        return json.toString().toByteArray(StandardCharsets.UTF_8)
    }

    private fun aesGcmEncrypt(keyBytes: ByteArray, nonce: ByteArray, plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(keyBytes, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
        // doFinal appends the 128-bit tag, so a 40-byte plaintext yields 56 bytes of output.
        return cipher.doFinal(plaintext)
    }

    // HKDF extract followed by a single expand block, truncated to length
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)

        // Expand step keys HMAC with the 32-byte PRK over info then counter 0x01; one block is 32
        // bytes, so length 32 returns it whole.
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        mac.update(byteArrayOf(0x01))
        return mac.doFinal().copyOf(length)
    }

    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(secureRandom::nextBytes)

    /**
     * NO_WRAP keeps each value free of line breaks inside the JSON.
     */
    private fun encodeBase64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun decodeBase64(value: String): ByteArray =
        Base64.decode(value, Base64.NO_WRAP)
}
