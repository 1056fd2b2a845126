/*
 * Keeps the offline send queue as a JSON array in queue/index.json under the app's files
 * directory, with queued photo files beside it, plus a separate cached copy of the server's
 * receipt list. Every change reads the whole index, edits the list and rewrites the file, all
 * under one lock shared by every instance, so separate instances cannot lose each other's updates.
 * Items enter through addPhoto or addManual, can be marked as errors, and leave only through
 * remove, which also deletes the photo.
 */
package ru.telvirel.app

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранит ТОЛЬКО очередь ожидающих отправки (пустеет, когда всё дошло) плюс
 * последний список чеков с сервера для онлайн-просмотра.
 */
class QueueStore(context: Context) {
    /**
     * The directory is created up front so that newFile and index writes have somewhere to go.
     */
    private val dir = File(context.filesDir, "queue").apply { mkdirs() }
    private val index = File(dir, "index.json")
    private val cacheFile = File(context.filesDir, "receipts_cache.json")
    // One lock for every QueueStore: the screens and the sender each make their own.
    private companion object { val lock = Any() }

    fun dir(): File = dir
    fun newFile(originalName: String): File {
        // With no dot the default "jpg" is used, and unknown extensions also fall back to jpg:
        // "scan.HEIC" gives "heic", which becomes jpg, while "a.PNG" gives png.
        val ext = originalName.substringAfterLast('.', "jpg")
            .lowercase().let { if (it in setOf("jpg", "jpeg", "png", "pdf", "webp", "txt")) it else "jpg" }
        // The 8 UUID characters keep names distinct when two files are made in the same
        // millisecond.
        return File(dir, "telvirel_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.$ext")
    }

    fun all(): List<QueueItem> = synchronized(lock) { parse(readIndex()) }
    /**
     * Nothing sets "done", so items marked "error" count as pending and are retried; only
     * remove() takes an item out.
     */
    fun pending(): List<QueueItem> = all().filter { it.status != "done" }

    fun addPhoto(file: File, name: String): QueueItem {
        val item = QueueItem(UUID.randomUUID().toString(), "photo", System.currentTimeMillis(),
            file.absolutePath, name, null, null, "pending", null)
        // The JVM monitor is reentrant, so all() and writeAll can take the lock again inside this
        // block, and the read-then-write stays atomic.
        synchronized(lock) { writeAll(all() + item) }; return item
    }

    fun addManual(store: String, totalCents: Long): QueueItem {
        val item = QueueItem(UUID.randomUUID().toString(), "manual", System.currentTimeMillis(),
            null, store, store, totalCents, "pending", null)
        synchronized(lock) { writeAll(all() + item) }; return item
    }

    /** Убрать из очереди после успешной отправки (и удалить локальный файл). */
    fun remove(id: String) = synchronized(lock) {
        val rest = all().filter { it.id != id }
        // An unknown id, or a manual item with no path, deletes nothing.
        all().firstOrNull { it.id == id }?.path?.let { File(it).delete() }
        writeAll(rest)
    }

    fun markError(id: String, error: String) = synchronized(lock) {
        writeAll(all().map { if (it.id == id) it.copy(status = "error", error = error) else it })
    }

    // ── последний онлайн-список чеков (read-only кеш) ──────────────────────
    fun saveCache(json: String) { cacheFile.writeText(json) }
    /**
     * A missing or unreadable cache reads as an empty list.
     */
    fun loadCache(): JSONArray = if (!cacheFile.isFile) JSONArray() else try { JSONArray(cacheFile.readText()) } catch (_: Exception) { JSONArray() }

    /**
     * A missing index reads as an empty queue.
     */
    private fun readIndex(): String = if (index.isFile) index.readText() else "[]"
    private fun writeAll(items: List<QueueItem>) = synchronized(lock) {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id).put("type", it.type).put("createdAt", it.createdAt)
                    .put("path", it.path).put("name", it.name).put("store", it.store)
                    .put("totalCents", it.totalCents).put("status", it.status)
                    .put("error", it.error)
            )
        }
        // The whole file is replaced. A null field is not stored as a key, because put with null
        // removes that key.
        index.writeText(arr.toString())
    }

    private fun parse(raw: String): List<QueueItem> {
        // An unreadable index is treated as an empty queue.
        val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing key comes back from optString as blank and is turned back into null.
            // totalCents is checked explicitly because optLong would return 0. A missing status
            // defaults to pending.
            QueueItem(
                id = o.optString("id"), type = o.optString("type"),
                createdAt = o.optLong("createdAt"),
                path = o.optString("path").takeIf { it.isNotBlank() },
                name = o.optString("name"),
                store = o.optString("store").takeIf { it.isNotBlank() },
                totalCents = if (o.has("totalCents") && !o.isNull("totalCents")) o.optLong("totalCents") else null,
                status = o.optString("status", "pending"),
                error = o.optString("error").takeIf { it.isNotBlank() }
            )
        }
    }
}
