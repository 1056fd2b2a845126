package ru.telvirel.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.work.Configuration

class TelvirelApp : Application(), Configuration.Provider {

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

    /** WorkManager initialises on demand with this (the manifest carries no startup provider). */
    override fun getWorkManagerConfiguration() = Configuration.Builder().build()
}
