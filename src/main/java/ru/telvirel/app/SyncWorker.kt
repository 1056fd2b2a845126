package ru.telvirel.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Фоновая отправка очереди в облако. Сам выходит, если юзер не вошёл или в очереди пусто;
 * при ошибке отправки просит повтор.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val p = Prefs(applicationContext)
        if (p.token.isBlank()) return Result.success()                       // не вошли — нечего слать
        // An empty queue counts as success and skips the push entirely.
        if (QueueStore(applicationContext).pending().isEmpty()) return Result.success()
        return try {
            Sync.push(applicationContext)
            Result.success()
        } catch (_: Exception) {
            // Any exception from the push, whatever its cause, asks WorkManager to run this again
            // later with backoff.
            Result.retry()                                                   // не вышло — повторим
        }
    }
}
