package ru.telvirel.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network

class TelvirelApp : Application() {

    /** При появлении сети запускаем фоновую синхронизацию. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { Sync.enqueue(this@TelvirelApp) }
    }

    override fun onCreate() {
        super.onCreate()
        Sync.schedule(this)
        try {
            getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(networkCallback)
        } catch (_: Exception) {}
    }
}
