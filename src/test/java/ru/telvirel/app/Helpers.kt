/*
 * Shared test fixtures: a fake server with routes, the routes a signed-in pass needs, the
 * Robolectric application, a shortcut that stores server and token as sign-in would, a wait that
 * drives the main looper, and a list of the requests a server received.
 */
package ru.telvirel.app

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A receipts server on 127.0.0.1: answers "METHOD /path" from [routes] (status to body), else 404. */
fun receiptsServer(vararg routes: Pair<String, Pair<Int, String>>): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // The query string is cut off before lookup, so GET /api/receipts?x=1 matches the GET
            // /api/receipts route.
            val (code, body) = routes.toMap()["${request.method} ${request.path!!.substringBefore('?')}"]
                ?: (404 to """{"error":"нет такого адреса"}""")
            return MockResponse().setResponseCode(code).setBody(body)
        }
    }
    start(java.net.InetAddress.getByName("127.0.0.1"), 0)
}

/** The routes a signed-in pass of Sync.push needs. */
val signedIn = arrayOf(
    "GET /api/auth/me" to (200 to """{"login":"anna"}"""),
    "GET /api/receipts" to (200 to """[{"id":1,"store":"Лента","date":"2026-12-01","total_cents":123450}]"""),
)

/**
 * A getter, so each use reads the current test's application.
 */
val app get() = RuntimeEnvironment.getApplication()

/** Signs the app in to [server] as the sign-in form would leave it. */
fun signIn(server: MockWebServer) = Prefs(app).apply { this.server = server.url("/").toString(); token = "tok" }

/** Runs the main looper until [done], for work that other threads hand back to it. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails after ten seconds instead of hanging.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling the main looper runs the runOnUiThread blocks and posts that other threads left
        // for it.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The requests the server got, as "METHOD /path". */
fun MockWebServer.calls() = (0 until requestCount).map { takeRequest().let { r -> "${r.method} ${r.path!!.substringBefore('?')}" } }
