package ps.extreme.utils.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import ps.extreme.utils.ExtremeUtilsApp

/** A repeating alarm that restarts the heartbeat service while the device is activated. */
object AgentWatchdog {
    fun schedule(context: Context) {
        val interval = ExtremeUtilsApp.instance.repository.watchdogIntervalMs()
        context.getSystemService(AlarmManager::class.java).setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + interval,
            interval,
            alarmIntent(context),
        )
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context))
    }

    private fun alarmIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, Receiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ExtremeUtilsApp.instance.secureStore.isActivated()) AgentHeartbeatService.start(context)
        }
    }
}
