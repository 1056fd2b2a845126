/*
 * Wraps the receipt server's HTTP API in one shared OkHttp client. Each public call trims a
 * trailing slash from the server address and then goes through request, which adds the token as
 * both a bearer header and a session cookie, and execute, which runs the call with per-call
 * timeouts and throws IllegalStateException on a non-2xx status. Responses are parsed by
 * parseObject or parseArray, which throw with an empty message when the body carries intercept
 * markers. upload builds its multipart body itself and can wrap it in CountingBody to report
 * progress.
 */
package ru.telvirel.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object Api {
    /**
     * Content type for every body that postJson sends.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Base client only: every call passes through execute, which replaces all three timeouts on a
     * newBuilder copy, so these values are never used as they stand.
     */
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /* ---------------- Авторизация ---------------- */

    /** POST /api/auth/login -> токен. Бросает IllegalStateException с понятным текстом при ошибке. */
    fun login(server: String, login: String, password: String): String {
        val body = JSONObject().put("login", login).put("password", password).toString()
        // An empty token makes request send no auth headers; both connect and read get 15 s.
        val json = postJson("${server.trimEnd('/')}/api/auth/login", body, "", 15000, 15000)
        val token = json.optString("token")
        // optString yields an empty string for a missing key, so a missing, null-free empty or
        // blank token all end up here.
        if (token.isBlank()) throw IllegalStateException("сервер не вернул токен")
        return token
    }

    /** Лёгкая проверка сессии GET /api/auth/me с коротким таймаутом. true = сервер и сессия живы. */
    fun ping(server: String, token: String): Boolean = try {
        // Any failure (network, timeout, non-2xx status) gives false; the response body is
        // ignored.
        request("${server.trimEnd('/')}/api/auth/me", token, "GET", null, 4000, 4000); true
    } catch (_: Exception) {
        false
    }

    /* ---------------- Загрузка чеков ---------------- */

    /** POST /api/upload (multipart, поле files) -> массив распознанных чеков. */
    fun upload(server: String, token: String, files: List<File>, onBytes: ((done: Long, total: Long) -> Unit)? = null): JSONArray {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        for (f in files) {
            // Case-insensitive match on extension, e.g. "scan.PDF" becomes application/pdf, while
            // jpg, unknown extensions or none are sent as image/jpeg.
            val mime = when (f.extension.lowercase()) {
                "png" -> "image/png"; "webp" -> "image/webp"; "pdf" -> "application/pdf"; else -> "image/jpeg"
            }.toMediaType()
            // All files share the field name "files", in list order.
            mp.addFormDataPart("files", f.name, f.asRequestBody(mime))
        }
        val body = mp.build()
        // Counting wrapper only when a callback is given.
        val rb: RequestBody = if (onBytes != null) CountingBody(body, onBytes) else body
        // Unlike request, these headers are set even when the token is blank.
        val req = Request.Builder().url("${server.trimEnd('/')}/api/upload")
            .header("Authorization", "Bearer $token")
            .header("Cookie", "telvirel_sid=$token")
            .post(rb).build()
        // 8 s to connect, 180 s to read and write; a blank response becomes an empty array.
        return parseArray(execute(req, 8000, 180000))
    }

    /* ---------------- Ручной ввод / архив ---------------- */

    /** GET /api/progress. */
    fun progress(server: String, token: String): JSONObject =
        getJson("${server.trimEnd('/')}/api/progress", token, 4000, 4000)

    /** POST /api/receipts — ручное добавление чека. */
    fun createManual(server: String, token: String, store: String, totalCents: Long): JSONObject {
        // The single line item repeats the store name and the total, with quantity 1.
        val items = JSONObject().put("name", store).put("qty", 1).put("sum_cents", totalCents).put("category", "")
        // Paid amount is set equal to the total.
        val body = JSONObject()
            .put("store", store)
            .put("total_cents", totalCents)
            .put("paid_cents", totalCents)
            .put("payment_method", "")
            .put("source_name", "")
            .put("items", JSONArray().put(items))
            .toString()
        return postJson("${server.trimEnd('/')}/api/receipts", body, token, 8000, 20000)
    }

    /** GET /api/receipts?from=2020-01-01&to=сегодня. */
    fun listReceipts(server: String, token: String): JSONArray {
        // Today in the device's default time zone, formatted with Locale.US so the digits stay
        // ASCII; the lower bound is fixed.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return parseArray(
            request("${server.trimEnd('/')}/api/receipts?from=2020-01-01&to=$today", token, "GET", null, 8000, 20000)
        )
    }

    /* ---------------- Внутреннее ---------------- */

    private fun getJson(url: String, token: String, connectMs: Int, readMs: Int): JSONObject =
        parseObject(request(url, token, "GET", null, connectMs, readMs))

    private fun postJson(url: String, json: String, token: String, connectMs: Int, readMs: Int): JSONObject =
        parseObject(request(url, token, "POST", json.toRequestBody(jsonType), connectMs, readMs))

    /**
     * Returns the raw response text; parsing is left to the caller.
     */
    private fun request(url: String, token: String, method: String, body: RequestBody?, connectMs: Int, readMs: Int): String {
        val rb = Request.Builder().url(url)
        // With a blank token neither header is sent.
        if (token.isNotBlank()) {
            rb.header("Authorization", "Bearer $token")
            rb.header("Cookie", "telvirel_sid=$token")
        }
        // POST with a null body sends an empty body with no content type, since OkHttp rejects
        // POST without a body; other methods pass the body unchanged.
        when (method) {
            "GET" -> rb.get()
            "POST" -> rb.post(body ?: ByteArray(0).toRequestBody(null))
            else -> rb.method(method, body)
        }
        return execute(rb.build(), connectMs, readMs)
    }

    private fun execute(req: Request, connectMs: Int, readMs: Int): String {
        // Write timeout reuses readMs, so an upload gets the same 180 s as its read.
        val c = client.newBuilder()
            .connectTimeout(connectMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(readMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
        val resp = c.newCall(req).execute()
        // use closes the response even when the status check throws; the body is read first so its
        // text can feed the error message.
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw IllegalStateException(errorMessage(text, r.code))
            return text
        }
    }

    /**
     * rejectNonJson turns a blank body into "{}", so an empty reply parses to an empty object.
     */
    private fun parseObject(text: String): JSONObject = JSONObject(rejectNonJson(text))

    /**
     * Blank is replaced by "[]" before rejectNonJson, so its "{}" fallback never reaches
     * JSONArray.
     */
    private fun parseArray(text: String): JSONArray = JSONArray(rejectNonJson(text.ifBlank { "[]" }))

    /** Достать сообщение из ошибочного ответа; при признаках перехвата VPN — пустая строка. */
    private fun errorMessage(text: String, code: Int): String {
        val t = text.trim()
        if (looksLikeVpn(t)) return ""
        return try {
            // A missing or blank "error" field and a non-JSON body both give "ошибка <code>", e.g.
            // "ошибка 502".
            JSONObject(t).optString("error").ifBlank { "ошибка $code" }
        } catch (_: Exception) {
            "ошибка $code"
        }
    }

    /** Если ответ похож на перехват VPN — бросаем ошибку с пустым текстом, без вывода сырой страницы. */
    private fun rejectNonJson(text: String): String {
        val t = text.trim()
        // Empty message, so the raw page text is not shown.
        if (looksLikeVpn(t)) throw IllegalStateException("")
        return if (t.isBlank()) "{}" else t
    }

    private fun looksLikeVpn(text: String): Boolean {
        val t = text.trimStart()
        // True for an XML prolog at the start or for any of the three markers anywhere, including
        // inside an otherwise valid JSON value.
        return t.startsWith("<?xml") || t.contains("<config-auth") ||
            t.contains("webvpn") || t.contains("X-Transcend-Version")
    }

    /** Обёртка, которая считает байты при записи для прогресса загрузки. */
    private class CountingBody(private val delegate: RequestBody, val onBytes: (Long, Long) -> Unit) : RequestBody() {
        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()
        override fun writeTo(sink: BufferedSink) {
            // An unknown length (-1) is reported as total 0.
            val total = contentLength().coerceAtLeast(0)
            val counting = object : ForwardingSink(sink) {
                var sent = 0L
                // Bytes are counted after they pass to the real sink, so done grows in chunk
                // sizes, on the thread doing the write.
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    sent += byteCount
                    onBytes(sent, total)
                }
            }
            // The delegate writes through a buffer over the counting sink.
            val bs = counting.buffer()
            delegate.writeTo(bs)
            // Without this flush the last buffered bytes would stay in the buffer and never be
            // counted or written.
            bs.flush()
        }
    }
}
