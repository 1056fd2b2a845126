/*
 * Login screen: it prefills the server and login from Prefs and goes straight to HomeActivity when
 * a token is stored, unless the intent carries logout=true. Otherwise, on submit it normalizes the
 * server address, calls Api.login on a background thread and, on success, saves server, login and
 * token on the UI thread before opening the home screen.
 */
package ru.telvirel.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val prefs = Prefs(this)

        val server = findViewById<EditText>(R.id.server)
        val login = findViewById<EditText>(R.id.login)
        val password = findViewById<EditText>(R.id.password)
        val error = findViewById<TextView>(R.id.error)
        val submit = findViewById<Button>(R.id.submit)

        if (prefs.server.isNotBlank()) server.setText(prefs.server)
        login.setText(prefs.login)

        // Уже вошли — сразу на главную; флаг logout оставляет форму входа.
        if (prefs.token.isNotBlank() && intent?.getBooleanExtra("logout", false) != true) {
            // return skips wiring the submit listener once the activity is finishing.
            startActivity(Intent(this, HomeActivity::class.java)); finish(); return
        }

        submit.setOnClickListener {
            error.text = ""
            // Same rule the Prefs.server setter applies, so the saved value equals s.
            val s = Prefs.normalizeServer(server.text.toString())
            val l = login.text.toString().trim()
            val pw = password.text.toString()
            // Only the server is checked here; an empty login or password is sent as is.
            if (s.isEmpty()) { error.text = "Укажите адрес сервера"; return@setOnClickListener }
            // Disabled to block repeated taps; re-enabled only on failure.
            submit.isEnabled = false
            // The network call cannot run on the main thread.
            thread {
                try {
                    val token = Api.login(s, l, pw)
                    // Prefs writes and navigation happen back on the UI thread.
                    runOnUiThread {
                        prefs.server = s
                        prefs.login = l
                        prefs.token = token
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        // Only a null message falls back to the default; the empty message from an
                        // intercepted reply leaves the field blank.
                        error.text = e.message ?: "ошибка входа"
                        submit.isEnabled = true
                    }
                }
            }
        }
    }
}
