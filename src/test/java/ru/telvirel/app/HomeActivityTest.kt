/*
 * Drives HomeActivity through its buttons under Robolectric: typing and sending a receipt, refused
 * input, gallery and camera results, and the web and sign-out buttons. Results are delivered with
 * shadowOf(home).receiveResult for the intent the activity last started, which reaches the
 * matching registerForActivityResult callback. Assertions read both QueueStore and the rendered
 * lists, so they check storage and screen together.
 */
package ru.telvirel.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun HomeActivity.typeReceipt(store: String, amount: String) {
        findViewById<Button>(R.id.btn_manual).performClick()
        // The manual dialog is the newest dialog Robolectric has recorded.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.store)!!.setText(store)
        dialog.findViewById<EditText>(R.id.amount)!!.setText(amount)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits through the looper so that the dismissal and the refresh after the click have run.
        waitUntil { !dialog.isShowing }
    }

    private fun HomeActivity.rows(list: Int) = findViewById<LinearLayout>(list).childCount

    @Test
    fun typedReceiptIsSentBySyncAndServerListShown() {
        val server = receiptsServer(*signedIn, "POST /api/receipts" to (200 to """{"id":2}"""))
        signIn(server)
        val home = home()
        // "1234,50" must reach the server as 123450 cents, which is checked below.
        home.typeReceipt("Лента", "1234,50")
        assertEquals(1, home.rows(R.id.pending_list))

        home.findViewById<Button>(R.id.btn_sync).performClick()
        val mask = home.findViewById<View>(R.id.upload_mask)
        // The overlay is already up right after the click, before the worker thread finishes.
        assertEquals(View.VISIBLE, mask.visibility)
        // Hiding the overlay is syncNow's last UI step, so waiting for it waits for the whole
        // pass.
        waitUntil { mask.visibility == View.GONE }
        // The recorded requests are drained in order, and the receipts POST is picked by its exact
        // path.
        val sent = (1..server.requestCount).map { server.takeRequest() }.first { it.path == "/api/receipts" }
        assertTrue(sent.body.readUtf8().contains("\"total_cents\":123450"))
        assertEquals("Отправлено: 1", home.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(0, home.rows(R.id.pending_list))
        val row = home.findViewById<LinearLayout>(R.id.cache_list).getChildAt(0)
        // The server-list row comes from the signedIn receipts list that the pass cached.
        assertEquals("Лента", row.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun wrongAmountOrEmptyStoreIsRefused() {
        val home = home()
        // "1,2,3" does not parse after the comma swap, and a blank store trims to empty; both get
        // the same toast and neither reaches the queue.
        home.typeReceipt("Лента", "1,2,3")
        home.typeReceipt(" ", "100")
        assertEquals("Укажите магазин и сумму", ShadowToast.getTextOfLatestToast())
        assertTrue(QueueStore(app).pending().isEmpty())
    }

    @Test
    fun galleryPhotoIsCopiedIntoQueueAndDeleteRemovesIt() {
        val home = home()
        val picked = File(app.cacheDir, "check.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        home.findViewById<Button>(R.id.btn_gallery).performClick()
        val request = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val item = QueueStore(app).pending().single()
        val file = File(item.path!!)
        // The copy lives in the queue folder and keeps the .png extension and the exact bytes.
        assertEquals(QueueStore(app).dir(), file.parentFile)
        assertTrue(file.name.endsWith(".png") && file.readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        // Deleting the row removes both the queue item and its copied file.
        home.findViewById<LinearLayout>(R.id.pending_list).getChildAt(0).findViewById<Button>(R.id.btn_delete).performClick()
        assertTrue(QueueStore(app).pending().isEmpty())
        assertFalse(file.exists())
        assertEquals(0, home.rows(R.id.pending_list))
    }

    @Test
    fun cameraShotIsQueuedAndCancelledShotLeavesNothing() {
        // Granting the permission first makes withCamera launch at once, without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val home = home()
        val camera = home.findViewById<Button>(R.id.btn_camera)
        camera.performClick()
        var request = shadowOf(home).nextStartedActivityForResult.intent
        val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI uses the activity's FileProvider authority.
        assertEquals("${app.packageName}.files", uri.authority)
        // Writing one byte into the target file does what a camera would, so the non-empty check
        // in the result callback passes.
        File(QueueStore(app).dir(), uri.lastPathSegment!!).writeBytes(byteArrayOf(9))
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, Intent())
        assertEquals("photo", QueueStore(app).pending().single().type)

        camera.performClick()
        request = shadowOf(home).nextStartedActivityForResult.intent
        // A cancelled shot queues nothing and its file is deleted, so the folder count below stays
        // at two.
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(1, QueueStore(app).pending().size)
        assertEquals(2, QueueStore(app).dir().list()!!.size) // the shot and the index
    }

    @Test
    fun siteAndSignOut() {
        Prefs(app).token = "tok"
        val home = home()
        home.findViewById<Button>(R.id.btn_web).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        home.findViewById<Button>(R.id.btn_logout).performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The logout extra and the finishing state are checked together.
        assertTrue(next.getBooleanExtra("logout", false) && home.isFinishing)
        assertEquals("", Prefs(app).token)
    }
}
