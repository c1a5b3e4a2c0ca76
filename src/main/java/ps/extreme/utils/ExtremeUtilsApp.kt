package ps.extreme.utils

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import ps.extreme.utils.data.AgentRepository
import ps.extreme.utils.data.SecureStore

class ExtremeUtilsApp : Application() {
    /** Opened on first use, so nothing touches the keystore before a caller needs the store. */
    val secureStore: SecureStore by lazy { SecureStore(this) }

    val repository: AgentRepository by lazy { AgentRepository(secureStore) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_AGENT, "وكيل الجهاز", NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SCAN_REQUESTS, "طلبات المسح من المنصة", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    companion object {
        const val CHANNEL_AGENT = "agent_heartbeat"
        const val CHANNEL_SCAN_REQUESTS = "scan_requests"

        lateinit var instance: ExtremeUtilsApp
            private set
    }
}
