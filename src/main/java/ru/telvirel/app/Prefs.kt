package ru.telvirel.app

import android.content.Context
import java.util.Locale

/** Хранилище настроек приложения (адрес сервера, логин, токен сессии). */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("telvirel", Context.MODE_PRIVATE)

    var server: String
        get() = sp.getString("server", "") ?: ""
        set(value) = sp.edit().putString("server", normalizeServer(value)).apply()

    var login: String
        get() = sp.getString("login", "") ?: ""
        set(value) = sp.edit().putString("login", value).apply()

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(value) = sp.edit().putString("token", value).apply()

    companion object {
        /** Убирает пробелы и слэш в конце; добавляет схему, если её нет. */
        fun normalizeServer(raw: String): String {
            // Surrounding spaces and every trailing slash go, e.g. "example.org//" becomes
            // "example.org".
            var s = raw.trim().trimEnd('/')
            if (s.isNotEmpty() && !s.contains("://")) {
                // Локальные адреса — по http://, остальные — по https://.
                val host = s.substringBefore('/').substringBefore(':').lowercase()
                val priv = host == "" || host == "localhost" || host == "::1" ||
                    host.endsWith(".local") || host.startsWith("10.") ||
                    host.startsWith("192.168.") || host.startsWith("127.") ||
                    Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(host)
                s = (if (priv) "http://" else "https://") + s
            }
            return s
        }
    }
}
