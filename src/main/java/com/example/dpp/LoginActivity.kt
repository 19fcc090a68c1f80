/*
 * Collects a name and a phone number, stores them in the private "user_info" preferences, and then
 * hands over to MainActivity. Nothing is stored or opened until both fields are non-empty after
 * trimming.
 */
package com.example.dpp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.dpp.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the click listener exists, so saveUserInfo can always use it.
     */
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.nextButton.setOnClickListener { saveUserInfo() }
    }

    /**
     * Saves the name and phone where MainActivity.uploadUserInfo reads them, then opens the main
     * screen. An empty field shows its error and keeps the user here.
     */
    private fun saveUserInfo() {
        val name = binding.nameInput.text?.toString()?.trim() ?: ""
        val phone = binding.phoneInput.text?.toString()?.trim() ?: ""
        // Both errors are set before the early return, so two empty fields are flagged together,
        // and a field that is now filled clears its old error.
        binding.nameLayout.error = if (name.isEmpty()) "请输入姓名" else null
        binding.phoneLayout.error = if (phone.isEmpty()) "请输入手机号" else null
        if (name.isEmpty() || phone.isEmpty()) return

        // apply() updates the in-memory preferences at once, so MainActivity, started right after,
        // already reads the new values.
        getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
            .putString("name", name)
            .putString("phone", phone)
            .apply()
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the form, so Back from the main screen leaves the app instead of
        // returning here.
        finish()
    }
}
