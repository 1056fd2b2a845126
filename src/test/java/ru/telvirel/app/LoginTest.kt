/*
 * Checks LoginActivity: good credentials store the token and the server and open HomeActivity, a
 * refused login and a blank address show errors in the form, and a stored token skips the form
 * unless the intent carries the logout extra.
 */
package ru.telvirel.app

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Builds with an intent only when one is given, so the default case uses Robolectric's own
     * launch intent.
     */
    private fun form(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(LoginActivity::class.java)
        else Robolectric.buildActivity(LoginActivity::class.java, intent)).setup().get()

    private fun LoginActivity.submit(server: String, login: String = "anna", password: String = "secret") {
        findViewById<EditText>(R.id.server).setText(server)
        findViewById<EditText>(R.id.login).setText(login)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<Button>(R.id.submit).performClick()
    }

    @Test
    fun goodCredentialsStoreTokenAndOpenHome() {
        val server = receiptsServer("POST /api/auth/login" to (200 to """{"token":"t-1"}"""))
        val activity = form()
        activity.submit(server.url("/").toString())
        // The login finishes off the UI thread, so the test drives the looper until the activity
        // is finishing.
        waitUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("t-1", Prefs(app).token)
        // The stored server is the typed URL without its trailing slash.
        assertEquals(server.url("/").toString().trimEnd('/'), Prefs(app).server)
        // The request body carries the password as a JSON field.
        assertTrue(server.takeRequest().body.readUtf8().contains("\"password\":\"secret\""))
    }

    @Test
    fun refusedAndEmptyAddressShowErrors() {
        val server = receiptsServer("POST /api/auth/login" to (401 to """{"error":"Неверный логин или пароль"}"""))
        val activity = form()
        val error = activity.findViewById<TextView>(R.id.error)
        activity.submit(server.url("/").toString())
        waitUntil { error.text.isNotEmpty() }
        assertEquals("Неверный логин или пароль", error.text.toString())

        // A blank address is refused before any request is made, so the server count stays at the
        // one earlier call.
        activity.submit("  ")
        assertEquals("Укажите адрес сервера", error.text.toString())
        assertEquals(1, server.requestCount)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun storedTokenSkipsFormUnlessLogout() {
        Prefs(app).token = "t-1"
        val skipped = form()
        assertTrue(skipped.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component!!.className)

        // With the logout extra, the form stays open even though a token is stored.
        val stays = form(Intent(app, LoginActivity::class.java).putExtra("logout", true))
        assertFalse(stays.isFinishing)
        assertNull(shadowOf(stays).nextStartedActivity)
    }
}
