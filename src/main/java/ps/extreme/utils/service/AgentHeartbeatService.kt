package ps.extreme.utils.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ps.extreme.utils.ExtremeUtilsApp
import ps.extreme.utils.MainActivity
import ps.extreme.utils.R
import ps.extreme.utils.data.AgentResult

/** Foreground service that beats to the platform every heartbeatIntervalMs while licensed. */
class AgentHeartbeatService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, ongoingNotification())
        if (loop?.isActive != true) loop = scope.launch { beatWhileLicensed() }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun beatWhileLicensed() {
        val app = ExtremeUtilsApp.instance
        val repository = app.repository
        while (app.secureStore.isActivated()) {
            val beat = repository.heartbeat()
            if (beat is AgentResult.Ok) beat.value?.let { ScanRequestLauncher.launch(this, it) }
            val reported = repository.beatPolicyVersion
            if (reported != null && reported != repository.snapshot.value.policy?.policyVersion) {
                repository.fetchPolicy()
            }
            BlindSpotOverlayController.applyNow(this)
            if (!app.secureStore.isActivated()) break
            delay(repository.heartbeatIntervalMs())
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun ongoingNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, ExtremeUtilsApp.CHANNEL_AGENT)
            .setSmallIcon(R.drawable.ic_extreme_mark)
            .setContentTitle("Extreme Utils")
            .setContentText("الوكيل يعمل · نبض دوري مع المنصة")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 41

        fun start(context: Context) {
            context.startForegroundService(Intent(context, AgentHeartbeatService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AgentHeartbeatService::class.java))
        }
    }
}
