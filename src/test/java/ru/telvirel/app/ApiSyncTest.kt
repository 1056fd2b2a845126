/*
 * Checks the networking layer against a local fake server. It covers how Api reads error bodies
 * and content types, and how Sync.push treats each item kind, a refused item, a lost session and
 * two passes at once. It also covers QueueStore under concurrent writers and the scheme that
 * Prefs.normalizeServer picks. Each test builds a server with only the routes it needs, so any
 * other call gets the 404 from receiptsServer.
 */
package ru.telvirel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ApiSyncTest {

    /**
     * Writes 20,000 bytes counting 0 to 255 over and over, so the photo file is non-empty without
     * being a real image.
     */
    private fun photo(name: String = "scan.jpg") =
        QueueStore(app).newFile(name).apply { writeBytes(ByteArray(20_000) { it.toByte() }) }

    /**
     * Returns the IllegalStateException message, or null when the block succeeds; any other
     * exception type still fails the test.
     */
    private fun failure(block: () -> Unit): String? =
        try { block(); null } catch (e: IllegalStateException) { e.message }

    @Test
    fun apiReadsErrorsAndVpnPagesAndSendsWebp() {
        val server = receiptsServer(
            "POST /api/auth/login" to (200 to """<?xml version="1.0"?><config-auth client="vpn">"""),
            "GET /api/progress" to (503 to """{"error":"Сервер занят"}"""),
            "POST /api/upload" to (200 to """[{"id":1}]"""),
        )
        val url = server.url("/").toString()
        // A 200 whose body is an XML page still makes the login fail rather than being read as a
        // token.
        assertEquals("", failure { Api.login(url, "anna", "secret") })
        // A 503 with a JSON error body surfaces that body's error text as the message.
        assertEquals("Сервер занят", failure { Api.progress(url, "tok") })
        assertEquals(1, Api.upload(url, "tok", listOf(photo("receipt.webp"))).length())
        // Three requests reached the server and the upload is the last one; its multipart body
        // must declare the file as image/webp from the .webp name.
        val upload = (1..3).map { server.takeRequest() }.last().body.readUtf8()
        assertTrue(upload.contains("Content-Type: image/webp"))
    }

    @Test
    fun pushSendsEachKindAndRefreshesServerList() {
        val server = receiptsServer(*signedIn,
            "POST /api/receipts" to (200 to """{"id":2}"""), "POST /api/upload" to (200 to """[{"id":3}]"""))
        signIn(server)
        val q = QueueStore(app)
        q.addManual("Лента", 123450)
        val file = photo()
        q.addPhoto(file, "scan.jpg")
        val progress = mutableListOf<Int>()

        // Two queued items give two sends; the progress callbacks are collected to check the
        // percentages reported along the way.
        assertEquals("Отправлено: 2", Sync.push(app) { _, pct -> progress += pct })
        val calls = server.calls()
        assertTrue(calls.containsAll(listOf("POST /api/receipts", "POST /api/upload")))
        assertTrue(q.pending().isEmpty())
        // The queue file of a sent photo is deleted.
        assertFalse(file.exists())
        // After the pass, the cache holds the list from GET /api/receipts, which here is the
        // single row from signedIn.
        assertEquals("Лента", q.loadCache().getJSONObject(0).getString("store"))
        // At least one reported percentage falls between 4 and 35, so progress is reported during
        // the pass and not only at its end.
        assertTrue(progress.any { it in 4..35 })
    }

    @Test
    fun refusedItemStaysWithErrorWhileNextIsSent() {
        val server = receiptsServer(*signedIn,
            "POST /api/receipts" to (422 to """{"error":"Сумма не сходится"}"""), "POST /api/upload" to (200 to "[]"))
        signIn(server)
        val q = QueueStore(app)
        q.addManual("Лента", 100)
        q.addPhoto(photo(), "scan.jpg")

        // The count covers only accepted items; the refused manual item stays with the server's
        // error text, while the photo after it is still uploaded.
        assertEquals("Отправлено: 1", Sync.push(app))
        val left = q.pending().single()
        assertEquals("manual" to "Сумма не сходится", left.type to left.error)
        assertTrue("POST /api/upload" in server.calls())
    }

    @Test
    fun itemsAddedWhileAPassRemovesOthersAreKept() {
        val sender = QueueStore(app)
        // One instance adds 100 items and then removes them one by one while another thread, with
        // its own QueueStore, adds 100 more; the expected map says removals must not drop anything
        // the other instance wrote.
        val sent = (1..100).map { sender.addManual("Лента", it.toLong()).id }
        val adder = thread { repeat(100) { QueueStore(app).addManual("Пятёрочка", 100) } }
        sent.forEach { sender.remove(it) }
        adder.join()
        assertEquals(mapOf("Пятёрочка" to 100), sender.pending().groupingBy { it.name }.eachCount())
    }

    @Test
    fun sendNowDuringABackgroundPassSendsEachItemOnce() {
        val server = receiptsServer(*signedIn, "POST /api/receipts" to (200 to """{"id":2}"""))
        signIn(server)
        QueueStore(app).addManual("Лента", 100)
        // Two passes run at once over one item, and the server must see exactly one POST for it.
        val background = thread { Sync.push(app) }
        Sync.push(app)
        background.join()
        assertEquals(1, server.calls().count { it == "POST /api/receipts" })
    }

    @Test
    fun expiredSessionStopsPassAndNoServerIsReported() {
        val server = receiptsServer(*signedIn,
            "POST /api/receipts" to (401 to """{"error":"Требуется вход"}"""), "POST /api/upload" to (200 to "[]"))
        signIn(server)
        val q = QueueStore(app)
        q.addManual("Лента", 100)
        q.addPhoto(photo(), "scan.jpg")

        // A 401 stops the pass: the error is thrown and kept in Sync.lastError, the photo is never
        // uploaded and both items stay queued.
        assertEquals("Требуется вход", failure { Sync.push(app) })
        assertEquals("Требуется вход", Sync.lastError)
        assertFalse("POST /api/upload" in server.calls())
        assertEquals(2, q.pending().size)

        server.shutdown()
        // With the server shut down, the message becomes a fixed connection-failure text.
        assertEquals("сервер недоступен", failure { Sync.push(app) })
    }

    @Test
    fun normalizeServerPicksSchemeByHost() {
        // Input is trimmed and a trailing slash dropped; loopback and private addresses get http
        // and other hosts get https, and 172.40.x falls outside the private 172.16–172.31 range.
        assertEquals("http://192.168.1.5:8080", Prefs.normalizeServer(" 192.168.1.5:8080/ "))
        assertEquals("http://172.20.0.3", Prefs.normalizeServer("172.20.0.3"))
        assertEquals("http://127.0.0.1:8080", Prefs.normalizeServer("127.0.0.1:8080"))
        assertEquals("https://receipts.example.com", Prefs.normalizeServer("receipts.example.com"))
        assertEquals("https://172.40.0.1", Prefs.normalizeServer("172.40.0.1"))
    }
}
