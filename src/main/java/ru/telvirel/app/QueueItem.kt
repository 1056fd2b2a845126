package ru.telvirel.app

/** Одна запись офлайн-очереди (только то, что ещё не отправлено). */
data class QueueItem(
    val id: String,
    val type: String,        // photo | manual
    val createdAt: Long,
    val path: String?,       // фото — путь к файлу в очереди
    val name: String,        // имя для списка (или файла)
    val store: String?,      // для manual
    val totalCents: Long?,   // для manual
    val status: String,      // pending | error
    val error: String?
)
