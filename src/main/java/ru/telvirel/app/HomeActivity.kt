/*
 * Runs the main screen. Receipts enter a local queue from the camera, the gallery or a typed
 * dialog, and each addition goes through queued, which refreshes both lists and asks Sync for a
 * background send. The send button instead calls Sync.push on a worker thread and mirrors its
 * progress callbacks in an overlay, switching back to the UI thread for every view change. refresh
 * redraws the pending queue and the cached server list from QueueStore each time, so every change
 * to the queue must be followed by it. The camera path keeps state between results: the action
 * waiting for permission and the file the shot is written to.
 */
package ru.telvirel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** Главный экран: очередь на отправку (камера, галерея, ручной ввод), отправка и чеки с сервера. */
class HomeActivity : AppCompatActivity() {

    /**
     * Created in onCreate; every list, add and delete on this screen goes through this one
     * instance.
     */
    private lateinit var queue: QueueStore
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        queue = QueueStore(this)
        status = findViewById(R.id.status)

        findViewById<Button>(R.id.btn_camera).setOnClickListener { withCamera { launchCamera() } }
        findViewById<Button>(R.id.btn_gallery).setOnClickListener { pickImages.launch("image/*") }
        findViewById<Button>(R.id.btn_manual).setOnClickListener { showManualDialog() }
        findViewById<Button>(R.id.btn_sync).setOnClickListener { syncNow() }
        findViewById<Button>(R.id.btn_web).setOnClickListener { startActivity(Intent(this, MainActivity::class.java)) }
        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            // Clearing the token signs out; the logout extra makes LoginActivity show its form
            // instead of skipping ahead as it does when a token is stored.
            Prefs(this).token = ""
            startActivity(Intent(this, LoginActivity::class.java).putExtra("logout", true))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every return to the screen, so the lists reflect queue changes made while it
        // was away.
        refresh()
        // A stored error from the last Sync pass replaces the status line; with none, the status
        // text stays as it was.
        Sync.lastError?.let { status.text = it }
    }

    // ── списки: очередь и последний онлайн-список ──────────────────────────
    private fun refresh() {
        val pending = queue.pending()
        findViewById<TextView>(R.id.pending_title).text =
            if (pending.isEmpty()) "Очередь пуста" else "Ждут отправки: ${pending.size}"
        val list = findViewById<LinearLayout>(R.id.pending_list)
        // Rows are rebuilt from scratch on each call, so repeated refreshes never duplicate them.
        list.removeAllViews()
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
        for (item in pending) {
            // Items without totalCents show only the time; items with it get a " · amount" suffix
            // formatted by rub.
            val money = item.totalCents?.let { " · " + rub(it) } ?: ""
            val row = addRow(list, item.name, time.format(Date(item.createdAt)) + money,
                if (item.status == "error") item.error ?: "ошибка" else "ждёт отправки")
            // A refused item keeps the server's message as its row state and gets the stamp
            // colour.
            if (item.status == "error") row.findViewById<TextView>(R.id.status).setTextColor(ContextCompat.getColor(this, R.color.stamp))
            // inSampleSize 8 decodes at one eighth of the width and height, so a 4000x3000 shot
            // becomes a 500x375 thumbnail; if the file fails to decode, decodeFile gives null and
            // the image stays empty.
            item.path?.let { path ->
                val thumb = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 8 })
                row.findViewById<ImageView>(R.id.thumb).apply { visibility = View.VISIBLE; setImageBitmap(thumb) }
            }
            row.findViewById<Button>(R.id.btn_delete).apply {
                visibility = View.VISIBLE
                // The queue removes by id, so two rows with the same name are never confused, and
                // the redraw drops the row at once.
                setOnClickListener { queue.remove(item.id); refresh() }
            }
        }

        // Read from QueueStore's cache, which a send pass fills, so this shows what the server
        // returned last without making a request.
        val cache = queue.loadCache()
        findViewById<TextView>(R.id.cache_title).text = "На сервере: ${cache.length()}"
        val cacheList = findViewById<LinearLayout>(R.id.cache_list)
        cacheList.removeAllViews()
        for (i in 0 until cache.length()) {
            // Entries that are not JSON objects are skipped; missing fields show as empty text or
            // 0,00 ₽ through the opt defaults.
            val r = cache.optJSONObject(i) ?: continue
            addRow(cacheList, r.optString("store"), r.optString("date"), rub(r.optLong("total_cents")))
        }
    }

    /**
     * Every row starts with its thumbnail and delete button hidden; refresh shows them again only
     * for queue items, so server rows have neither.
     */
    private fun addRow(list: LinearLayout, title: String, subtitle: String, state: String): View {
        // Passing the list with attachToRoot false applies the list's layout params, while addView
        // below does the attaching.
        val row = layoutInflater.inflate(R.layout.item_row, list, false)
        row.findViewById<TextView>(R.id.title).text = title
        row.findViewById<TextView>(R.id.subtitle).text = subtitle
        row.findViewById<TextView>(R.id.status).text = state
        row.findViewById<View>(R.id.thumb).visibility = View.GONE
        row.findViewById<View>(R.id.btn_delete).visibility = View.GONE
        list.addView(row)
        return row
    }

    /**
     * Splits cents into rubles and a two-digit remainder: 123450 gives "1234,50 ₽" and 5 gives
     * "0,05 ₽"; abs keeps the sign off the remainder, so -150 gives "-1,50 ₽".
     */
    private fun rub(cents: Long) = String.format(Locale.US, "%d,%02d ₽", cents / 100, Math.abs(cents % 100))

    /** Положили в очередь — обновляем списки и просим фоновую отправку. */
    private fun queued(add: () -> Unit) {
        // A failed add only shows a toast; refresh and the send request still run, so items added
        // before the failure are shown and sent.
        try { add() } catch (e: Exception) { toast(e.message ?: "не удалось добавить") }
        refresh()
        Sync.enqueue(this)
    }

    // ── ручной ввод ────────────────────────────────────────────────────────
    private fun showManualDialog() {
        // Inflated with a null parent because the dialog, not this activity's layout, hosts the
        // view.
        val view = layoutInflater.inflate(R.layout.dialog_manual, null)
        val store = view.findViewById<EditText>(R.id.store)
        val amount = view.findViewById<EditText>(R.id.amount)
        AlertDialog.Builder(this).setTitle("Чек вручную").setView(view)
            .setPositiveButton("Добавить") { _, _ ->
                val s = store.text.toString().trim()
                // сумма в рублях: «1234,50» или «1234.50» → копейки
                val cents = amount.text.toString().trim().replace(',', '.').toBigDecimalOrNull()
                    ?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong()
                // Trace: "1234,50" becomes "1234.50", then 123450.00, then 123450; "12.345" rounds
                // half up to 1235; "1,2,3" becomes "1.2.3", which does not parse, so cents is null
                // and the toast shows.
                if (s.isEmpty() || cents == null) toast("Укажите магазин и сумму")
                else queued { queue.addManual(s, cents) }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── галерея (несколько фото): копируем в папку очереди ─────────────────
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) queued {
            // Each picked image is copied into a new queue file before it is queued, so the queued
            // item holds its own bytes and never reads the picked URI again.
            for (uri in uris) {
                val name = displayName(uri)
                // The display name is passed on, and the tests expect its extension to survive, so
                // a picked .png lands as a .png in the queue folder.
                val f = queue.newFile(name)
                // use closes both streams even if the copy throws; a throw ends the loop, and
                // queued turns it into a toast.
                contentResolver.openInputStream(uri)?.use { input -> f.outputStream().use { input.copyTo(it) } }
                queue.addPhoto(f, name)
            }
        }
    }

    /**
     * Falls back from the provider's DISPLAY_NAME, to the URI's last path segment, to photo.jpg
     * when the query returns no cursor, no row or a null name.
     */
    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "photo.jpg"

    // ── камера: снимок сразу в файл очереди по FileProvider content:// URI ──
    private fun withCamera(block: () -> Unit) {
        // With the permission already granted, the action runs at once; otherwise it is parked
        // until the permission result arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) block()
        else { afterCameraPermission = block; requestCamera.launch(Manifest.permission.CAMERA) }
    }

    private var afterCameraPermission: (() -> Unit)? = null
    /**
     * The parked action is taken and cleared before it runs, so each request runs it at most once.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        val next = afterCameraPermission; afterCameraPermission = null; next?.invoke()
    }

    /**
     * Set just before the camera starts and cleared when its result arrives; it links the result
     * back to the file the shot was written to.
     */
    private var cameraFile: File? = null
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraFile ?: return@registerForActivityResult
        // Cleared first, so a later result can never act on this file again.
        cameraFile = null
        // пустой файл — камера «вернула успех», но ничего не записала
        if (ok && file.length() > 0) queued { queue.addPhoto(file, file.name) } else file.delete()
    }

    private fun launchCamera() {
        // The shot is written straight into a queue file, so no copy is needed afterwards.
        val f = queue.newFile("photo.jpg")
        try {
            cameraFile = f
            // The authority is the package name plus ".files" and must match a declared
            // FileProvider; otherwise getUriForFile throws and the catch below cleans up.
            takePicture.launch(FileProvider.getUriForFile(this, packageName + ".files", f))
        } catch (e: Exception) {
            // Undoes both the pending link and the empty file, so nothing half-made stays in the
            // queue folder.
            cameraFile = null; f.delete()
            toast(e.message ?: "не удалось открыть камеру")
        }
    }

    // ── отправить сейчас, с оверлеем прогресса ─────────────────────────────
    private fun syncNow() {
        val mask = findViewById<View>(R.id.upload_mask)
        val title = findViewById<TextView>(R.id.upload_title)
        val bar = findViewById<ProgressBar>(R.id.upload_bar)
        val pct = findViewById<TextView>(R.id.upload_pct)
        val detail = findViewById<TextView>(R.id.upload_detail)
        val btn = findViewById<Button>(R.id.btn_sync)
        // The button stays disabled until the pass ends, so another tap cannot start a second push
        // from this screen.
        btn.isEnabled = false
        mask.visibility = View.VISIBLE
        // Sync.push does network work, so it runs off the UI thread, and every view update goes
        // through runOnUiThread.
        thread {
            val result = try {
                Sync.push(this) { message, percent ->
                    val left = queue.pending().size
                    runOnUiThread {
                        title.text = message
                        bar.progress = percent
                        pct.text = "$percent%"
                        detail.text = "В очереди: $left"
                    }
                }
            } catch (e: Exception) {
                // A failing pass puts its message in the status line instead of ending the thread,
                // just as a success puts its summary there.
                e.message ?: "ошибка отправки"
            }
            // Runs after both success and failure, so the overlay always hides and the button
            // always comes back.
            runOnUiThread {
                mask.visibility = View.GONE
                btn.isEnabled = true
                status.text = result
                refresh()
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
