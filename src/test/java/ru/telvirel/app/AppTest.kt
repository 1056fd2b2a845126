/*
 * Checks the app's start-up wiring under Robolectric. WorkManager must hold the periodic and
 * one-off send jobs, and the launcher must open the sign-in form. A new network must queue another
 * send without dropping the current one, and SyncWorker must turn a pass into success or retry.
 * Work state is read only through WorkManager's unique-work queries under the names Sync.PERIODIC
 * and Sync.UNIQUE.
 */
package ru.telvirel.app

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startSchedulesSendsAndOpensSignIn() {
        // The application object must be TelvirelApp, and the checks below expect both kinds of
        // work to be scheduled once it has started.
        assertTrue(app is TelvirelApp)
        val wm = WorkManager.getInstance(app)
        // Exactly one periodic job, and at least one one-off send that has not finished.
        assertEquals(1, wm.getWorkInfosForUniqueWork(Sync.PERIODIC).get().size)
        assertTrue(wm.getWorkInfosForUniqueWork(Sync.UNIQUE).get().any { !it.state.isFinished })

        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The launcher intent resolves through the manifest to LoginActivity.
        assertEquals(LoginActivity::class.java.name, app.packageManager.resolveActivity(main, 0)!!.activityInfo.name)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        for (id in listOf(R.id.server, R.id.login, R.id.password)) login.findViewById<EditText>(id)!!
        assertEquals("Войти", login.findViewById<Button>(R.id.submit).text.toString())
    }

    @Test
    fun newNetworkEnqueuesSend() {
        val wm = WorkManager.getInstance(app)
        val before = wm.getWorkInfosForUniqueWork(Sync.UNIQUE).get().map { it.id }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback gets onAvailable, as it would when the device
        // connects.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // Waits through the main looper because the new work is registered asynchronously.
        waitUntil { wm.getWorkInfosForUniqueWork(Sync.UNIQUE).get().any { it.id !in before } }
        // a send already waiting or running is followed, not cancelled
        assertTrue(wm.getWorkInfosForUniqueWork(Sync.UNIQUE).get().map { it.id }.containsAll(before))
    }

    @Test
    fun workerSendsQueueAndAsksForRetryWhenServerIsDown() {
        val server = receiptsServer(*signedIn, "POST /api/receipts" to (200 to """{"id":2}"""))
        signIn(server)
        QueueStore(app).addManual("Лента", 1500)
        // built with the parameters WorkManager hands a worker when it runs it
        val wm = WorkManagerImpl.getInstance(app)
        val db = wm.workDatabase
        // The positional arguments follow WorkerParameters' constructor: id, input data, tags,
        // runtime extras and a run attempt count of 0, then the executors, factory and updaters
        // taken from the live WorkManagerImpl.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(db, wm.workTaskExecutor), WorkForegroundUpdater(db, wm.processor, wm.workTaskExecutor))
        val worker = SyncWorker(app, params)
        // doWork is called directly and synchronously, so its result covers the whole pass.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue("POST /api/receipts" in server.calls())
        assertTrue(QueueStore(app).pending().isEmpty())

        QueueStore(app).addManual("Пятёрочка", 900)
        server.shutdown()
        // With an item waiting and the server gone, the worker asks WorkManager to retry instead
        // of failing.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
    }
}
