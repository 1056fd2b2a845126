package ru.telvirel.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit

object Sync {
    const val UNIQUE = "telvirel-sync"
    const val PERIODIC = "telvirel-sync-periodic"

    /**
     * Короткий однократный проход «отправить, если что лежит», в фоне, при наличии сети.
     * APPEND_OR_REPLACE — новый запрос встаёт после уже стоящего или идущего, не отменяя его.
     */
    fun enqueue(context: Context) {
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(network())
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
            .build()
        // The application context keeps WorkManager from holding on to an Activity.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
    }

    /** Периодическая синхронизация раз в 15 мин плюс немедленный однократный проход. */
    fun schedule(context: Context) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(network())
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
        // The first periodic run can be delayed, so a one-time pass runs now.
        enqueue(context)
    }

    /** Последняя ошибка синхронизации. */
    @Volatile
    var lastError: String? = null

    /**
     * Весь сценарий в одном месте: отправить по одному всё, что в очереди, убрать
     * отправленное из телефона, обновить кеш своего онлайн-списка.
     *
     * Нет связи → исключение; протухшая сессия → исключение с текстом ошибки.
     *
     * [onProgress] — подпись и процент для прогресс-бара.
     * Возвращает короткий статус для строки состояния.
     * Один проход за раз: «отправить сейчас» ждёт идущий фоновый, чтобы не слать чек дважды.
     */
    @Synchronized
    fun push(context: Context, onProgress: ((message: String, percent: Int) -> Unit)? = null): String {
        val prefs = Prefs(context)
        val q = QueueStore(context)
        if (prefs.token.isBlank()) return "нет входа"

        val pending = q.pending()
        if (pending.isEmpty()) {
            // Пусто — один пинг, чтобы понять, есть ли связь, и обновить кеш.
            if (Api.ping(prefs.server, prefs.token)) {
                lastError = null
                // A failed cache refresh is ignored; the connection was already confirmed by the
                // ping.
                runCatching { q.saveCache(Api.listReceipts(prefs.server, prefs.token).toString()) }
                return "На сервере"
            }
            lastError = "нет связи"
            throw IllegalStateException("сервер недоступен")
        }

        onProgress?.invoke("Соединяюсь с сервером…", 2)
        // Проверяем связь перед отправкой очереди.
        if (!Api.ping(prefs.server, prefs.token)) {
            lastError = "нет связи"
            throw IllegalStateException("сервер недоступен")
        }

        lastError = null
        var sent = 0
        var failed: String? = null
        for (item in pending) {
            try {
                onProgress?.invoke(
                    if (item.type == "manual") "Отправляю чек…" else "Отправляю фото…", 8,
                )
                if (item.type == "manual") {
                    // A missing store falls back to the name, and a missing total is sent as 0.
                    Api.createManual(prefs.server, prefs.token, item.store ?: item.name, item.totalCents ?: 0)
                } else {
                    val file = File(item.path ?: "")
                    // A photo whose file is gone is dropped from the queue without upload and is
                    // not counted in sent.
                    if (!file.isFile) { q.remove(item.id); continue }
                    Api.upload(prefs.server, prefs.token, listOf(file)) { written, total ->
                        val pct = if (total > 0) (35 * written / total).toInt() else 10
                        onProgress?.invoke("Отправляю фото…", pct.coerceIn(4, 35))
                    }
                }
                q.remove(item.id)
                sent++
            } catch (e: Exception) {
                val msg = e.message ?: "ошибка"
                // A failed item stays in the queue with its message and is retried on the next
                // pass.
                q.markError(item.id, msg)
                failed = msg
                // протухшая сессия не лечится повтором — наверх; прочие ошибки — к следующему элементу
                if (msg.contains("вход") || msg.contains("401")) { lastError = msg; throw e }
            }
        }
        onProgress?.invoke("Обновляю список…", 96)
        runCatching { q.saveCache(Api.listReceipts(prefs.server, prefs.token).toString()) }
        // sent counts only successful sends; a pass where every item failed returns the last error.
        return if (sent > 0) "Отправлено: $sent" else failed ?: "На сервере"
    }

    private fun network() =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
}
