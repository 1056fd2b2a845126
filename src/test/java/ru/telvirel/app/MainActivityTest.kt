/*
 * Checks MainActivity, the WebView screen. Without a token it returns to sign-in; with one it
 * loads the stored server with a session cookie and turns a link to /login into sign-out. Page
 * confirm and prompt calls must show as native dialogs, and a gallery pick or a cancel must reach
 * the page's file chooser callback. Tests reach the WebView's clients through its Robolectric
 * shadow and answer dialogs by pressing their buttons.
 */
package ru.telvirel.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun site(): Pair<MainActivity, WebView> {
        // Storing a token is what keeps the activity open instead of sending it back to sign-in.
        Prefs(app).apply { server = "http://192.168.1.5:8080/"; token = "tok" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to activity.findViewById(R.id.web)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun ok(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    /**
     * Depth-first search for the first EditText under a view; it finds the prompt's input field
     * inside the dialog's decor view.
     */
    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test
    fun withoutTokenLeavesForSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun loadsServerWithSessionCookieAndLoginLinkSignsOut() {
        val (activity, web) = site()
        assertEquals("http://192.168.1.5:8080/", shadowOf(web).lastLoadedUrl)
        // The token is set as the telvirel_sid cookie for the server, so the page loads already
        // signed in.
        assertTrue(CookieManager.getInstance().getCookie("http://192.168.1.5:8080").contains("telvirel_sid=tok"))

        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://192.168.1.5:8080/login")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the WebView does not load /login itself; the activity signs out
        // instead.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertEquals("", Prefs(app).token)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("logout", false))
    }

    @Test
    fun confirmAndMoneyPromptAreNativeDialogs() {
        val (_, web) = site()
        val chrome = shadowOf(web).webChromeClient
        var confirmed: Boolean? = null
        // Returning true from onJsConfirm claims the call, and the JsResult callback records the
        // answer that the OK button gives.
        assertTrue(chrome.onJsConfirm(web, "", "Удалить чек?", JsResult { confirmed = it.result }))
        ok(dialog())
        assertEquals(true, confirmed)

        var answer: String? = null
        val prompt = JsPromptResult { answer = (it as JsPromptResult).stringResult }
        assertTrue(chrome.onJsPrompt(web, "", "Сумма чека, руб.", "100", prompt))
        val field = dialog().window!!.decorView.editText()!!
        // Only the input class is compared, so flags such as decimal do not affect the check.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.inputType and InputType.TYPE_MASK_CLASS)
        ok(dialog())
        // The default value 100 comes back unchanged when OK is pressed without edits.
        assertEquals("100", answer)
    }

    @Test
    fun galleryPickReachesPageAndCancelGivesNull() {
        val (activity, web) = site()
        val chrome = shadowOf(web).webChromeClient
        val got = mutableListOf<List<Uri>?>()
        chrome.onShowFileChooser(web, { got += it?.toList() }, null)
        // Clicking position 1 of the chooser dialog picks the gallery, which starts an activity
        // for a result.
        dialog().listView.performItemClick(null, 1, 1)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        // The picked URI reaches the page callback as a one-element list.
        assertEquals(listOf(picked), got.single())

        chrome.onShowFileChooser(web, { got += it?.toList() }, null)
        // Cancelling the chooser must still call the page back, with null.
        dialog().cancel()
        // Waits because the callback from the cancel arrives through the looper.
        waitUntil { got.size == 2 }
        assertNull(got[1])
    }
}
