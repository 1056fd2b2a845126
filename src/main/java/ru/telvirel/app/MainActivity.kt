/*
 * Loads the site from the server in Prefs inside a WebView, but only once a token is stored;
 * otherwise it hands off to LoginActivity. The token is set as the telvirel_sid cookie before the
 * first load. The site's confirm() and prompt() calls are shown as native dialogs. A file request
 * from the page is kept in fileCallback and goes to the camera, the gallery or the document
 * picker. Each of these paths ends in deliverUris, which answers the page and clears the pending
 * request.
 */
package ru.telvirel.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

/* WebView приложения: загружает сайт с сервера из настроек.
   Диалоги confirm()/prompt() сайта показываются нативно.
   Прикрепление чеков/файлов ведёт на камеру, нативную галерею и выбор файла с телефона. */
class MainActivity : AppCompatActivity() {

  /**
   * Set in onCreate only after the token check passes.
   */
  private lateinit var web: WebView
  // Единый «ожидающий» колбэк выбора файлов (WebView просит → ждём, пока пользователь выберет)
  private var fileCallback: ValueCallback<Array<Uri>>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    val prefs = Prefs(this)
    // Returning here, before web is assigned, keeps the rest of setup from running without a
    // session.
    if (prefs.token.isBlank()) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }

    web = findViewById(R.id.web)
    val prog = findViewById<ProgressBar>(R.id.progress)

    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
    // кладём сессионную куку сами
    CookieManager.getInstance().setCookie(prefs.server, "telvirel_sid=${prefs.token}; Path=/")
    CookieManager.getInstance().flush()

    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = true
      allowContentAccess = true
      useWideViewPort = true
      loadWithOverviewMode = true
      mediaPlaybackRequiresUserGesture = false
    }
    web.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        val url = req.url.toString()
        // This is a substring match, so a URL like ".../login?next=/x" also counts as a logout.
        // Returning true stops the WebView from loading that page.
        if (url.contains("/login")) { // сбрасываем токен → назад на вход
          prefs.token = ""
          startActivity(Intent(this@MainActivity, LoginActivity::class.java).putExtra("logout", true))
          finish(); return true
        }
        // false lets the WebView load every other URL itself.
        return false
      }
    }
    web.webChromeClient = object : WebChromeClient() {
      // The bar shows only for 1 to 99, so both 0 and 100 hide it.
      override fun onProgressChanged(view: WebView?, p: Int) { prog.visibility = if (p in 1..99) ProgressBar.VISIBLE else ProgressBar.GONE }
      // webkit-confirm
      override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // false leaves a request with no result to the WebView's default handling.
        if (result == null) return false
        AlertDialog.Builder(this@MainActivity).setMessage(message)
          .setPositiveButton("ОК") { _, _ -> result.confirm() }
          .setNegativeButton("Отмена") { _, _ -> result.cancel() }
          .setOnCancelListener { result.cancel() }
          .show()
        // true tells the WebView the dialog is handled here, and the answer comes later through
        // confirm() or cancel().
        return true
      }
      // webkit-prompt
      override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        if (result == null) return false
        showPrompt(message, defaultValue, result)
        return true
      }
      // выбор файла / камера
      override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        // The previous request is answered with null before the new one is stored, so no callback
        // is left waiting.
        fileCallback?.onReceiveValue(null); fileCallback = filePathCallback
        try {
          // If the page asks for capture, the camera opens directly. Otherwise the user picks a
          // source.
          if (fileChooserParams?.isCaptureEnabled == true) withCamera { launchCamera() } else showSourceDialog()
        } catch (e: Exception) {
          fileCallback = null; filePathCallback?.onReceiveValue(null)
          toast(e.message ?: "не удалось открыть файл")
        }
        // true is returned even after a failure, because the callback has already been answered
        // with null.
        return true
      }
    }

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      // Back walks the page history first and closes the activity only when there is nothing left.
      override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
    })

    web.loadUrl(prefs.server.trimEnd('/') + "/")
  }

  override fun onDestroy() {
    // A request still open when the activity is destroyed is answered with null.
    fileCallback?.onReceiveValue(null); fileCallback = null
    super.onDestroy()
  }

  // выбор источника файла: Камера / Галерея / Файл
  private fun showSourceDialog() {
    // The item index picks the source (0 camera, 1 gallery, other files). Cancelling delivers an
    // empty list, which the page receives as null.
    AlertDialog.Builder(this).setTitle("Чек")
      .setItems(arrayOf("Камера", "Галерея", "Файл")) { _, which ->
        when (which) {
          0 -> withCamera { launchCamera() }
          1 -> pickImages.launch("image/*")
          else -> launchDocuments()
        }
      }
      .setOnCancelListener { deliverUris(emptyList()) }
      .show()
  }

  private fun withCamera(block: () -> Unit) {
    // With permission the block runs at once. Otherwise it is stored and run from the
    // requestCamera result.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) block()
    else { afterCameraPermission = block; requestCamera.launch(Manifest.permission.CAMERA) }
  }

  private var afterCameraPermission: (() -> Unit)? = null
  private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
    // The stored block is cleared before it is invoked, so it runs at most once. It runs whatever
    // the permission result is.
    val next = afterCameraPermission; afterCameraPermission = null; next?.invoke()
  }

  // камера: пишем снимок в файл по FileProvider content:// URI и возвращаем это одно значение
  private var cameraUri: Uri? = null
  private var cameraFile: File? = null
  private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
    val uri = cameraUri; val file = cameraFile; cameraUri = null; cameraFile = null
    // An existing but empty photo file is treated like a cancelled capture.
    if (ok && uri != null && file != null && file.length() > 0) deliverUris(listOf(uri)) else deliverUris(emptyList())
  }
  private fun launchCamera() {
    try {
      val dir = File(filesDir, "photos").apply { mkdirs() }
      val f = File.createTempFile("telvirel_", ".jpg", dir)
      // The authority is the package name plus ".files". The temp file lives under
      // filesDir/photos.
      val uri = FileProvider.getUriForFile(this, packageName + ".files", f)
      cameraFile = f
      cameraUri = uri
      // Each camera app found gets its own grant, on top of the intent flags.
      grantCameraAccess(uri)
      val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        clipData = ClipData.newRawUri("photo", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      }
      // With no camera app, the empty temp file is deleted and the page gets null.
      if (capture.resolveActivity(packageManager) == null) {
        cameraFile = null; cameraUri = null; f.delete()
        toast("Камера не найдена")
        deliverUris(emptyList())
        return
      }
      takePicture.launch(uri)
    } catch (e: Exception) {
      // Any failure while preparing the capture resets state and answers the page empty, so the
      // request does not stay open.
      cameraFile = null; cameraUri = null
      toast(e.message ?: "не удалось открыть камеру")
      deliverUris(emptyList())
    }
  }

  // явно даём всем приложениям камеры доступ на чтение и запись по URI
  private fun grantCameraAccess(uri: Uri) {
    val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    val probe = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // MATCH_DEFAULT_ONLY lists only the activities that could answer an implicit
    // ACTION_IMAGE_CAPTURE.
    packageManager.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY).forEach {
      grantUriPermission(it.activityInfo.packageName, uri, flags)
    }
  }

  // галерея (несколько фото)
  private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { deliverUris(it) }

  // файловый менеджер: картинки / pdf / текстовые (+ возврат нескольких document content:// URI)
  private val pickFiles = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    // Any result other than RESULT_OK is delivered as an empty list.
    deliverUris(if (it.resultCode == Activity.RESULT_OK) urisFrom(it.data) else emptyList())
  }
  private fun launchDocuments() {
    val docs = Intent(Intent.ACTION_GET_CONTENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      // The wide type is narrowed by EXTRA_MIME_TYPES to images, PDF and plain text.
      type = "*/*"
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf", "text/plain"))
    }
    pickFiles.launch(Intent.createChooser(docs, "Файл"))
  }
  private fun urisFrom(data: Intent?): List<Uri> {
    if (data == null) return emptyList()
    val out = mutableListOf<Uri>()
    // Multiple picks come in clipData and a single pick in data. If clipData is [a, b] and data is
    // a, the result is [a, b] with no duplicate.
    data.clipData?.let { c -> for (i in 0 until c.itemCount) out.add(c.getItemAt(i).uri) }
    data.data?.let { if (!out.contains(it)) out.add(it) }
    return out
  }

  private fun deliverUris(uris: List<Uri>) {
    val cb = fileCallback
    fileCallback = null
    // The callback is cleared before it is invoked, so a repeat call is a no-op. An empty list
    // becomes null, which the WebView treats as a cancel.
    cb?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
  }

  private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

  private fun showPrompt(message: String?, defaultValue: String?, result: JsPromptResult) {
    // This is 20dp in pixels: at density 2.0, pad is 40 with a top pad of 20.
    val pad = (20 * resources.displayMetrics.density).toInt()
    val isMoney = looksLikeMoneyPrompt(message)
    // Several paths (OK, Cancel, dialog cancel, keyboard Done) call confirm. This flag lets only
    // the first one answer the page.
    var confirmed = false

    // отвечаем сайту только один раз
    fun confirm(value: String?) {
      if (confirmed) return
      confirmed = true
      if (value == null) result.cancel() else result.confirm(value)
    }

    val input = EditText(this).apply {
      setText(defaultValue ?: "")
      setSelection(text.length)
      if (isMoney) {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // Only digits and both decimal separators are accepted, so "1250,50" and "1250.50" can be
        // typed but spaces cannot.
        keyListener = DigitsKeyListener.getInstance("0123456789,.")
      } else {
        inputType = InputType.TYPE_CLASS_TEXT
      }
      imeOptions = EditorInfo.IME_ACTION_DONE
    }
    val box = FrameLayout(this).apply {
      setPadding(pad, pad / 2, pad, 0)
      addView(input, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }
    val dialog = AlertDialog.Builder(this)
      .setMessage(message)
      .setView(box)
      .setPositiveButton("ОК") { _, _ -> confirm(input.text.toString()) }
      .setNegativeButton("Отмена") { _, _ -> confirm(null) }
      .setOnCancelListener { confirm(null) }
      .create()

    // The keyboard's Done key submits the current text and closes the dialog, the same as pressing
    // OK.
    input.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        confirm(input.text.toString())
        dialog.dismiss()
        true
      } else false
    }
    dialog.show()
    input.requestFocus()
    // The keyboard is requested shortly after show(), once the dialog is on screen and the input
    // has focus.
    input.postDelayed({
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
    }, 80)
  }

  private fun looksLikeMoneyPrompt(message: String?): Boolean {
    val m = message?.lowercase() ?: return false
    // The match is a case-insensitive substring check. For example, "Введите сумму" contains
    // "сумм", so the prompt gets the numeric keyboard.
    return m.contains("руб") || m.contains("сумм") || m.contains("бюджет") || m.contains("₽")
  }
}
