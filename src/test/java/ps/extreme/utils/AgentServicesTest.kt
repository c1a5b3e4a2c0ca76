/*
 * Checks the background parts under Robolectric: the heartbeat service against a platform from the
 * test stubs, the watchdog alarm and its receiver, and the watermark overlay controller. Each test
 * drives its part directly, through buildService, the watchdog's schedule and receiver, or
 * applyNow. Results are read from Robolectric shadows and the repository snapshot.
 */
package ps.extreme.utils

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import ps.extreme.utils.service.AgentHeartbeatService
import ps.extreme.utils.service.AgentWatchdog
import ps.extreme.utils.service.BlindSpotOverlayController
import stubs.keystore.FakeAndroidKeyStore

@RunWith(AndroidJUnit4::class)
class AgentServicesTest {
    @get:Rule
    val keyStore = FakeAndroidKeyStore.Rule()

    private val app: ExtremeUtilsApp = ApplicationProvider.getApplicationContext()
    private val repository get() = app.repository

    @Test
    fun theServiceBeatsAndANewScanJobIsAnnouncedOnce() {
        val platform = startPlatform(scanJobs = """[{"machineId":"*","id":"job-77","labelAr":"كتاب وارد"}]""")
        licence(platform.baseUrl)
        repository.refreshLocal(app)
        val opened = mutableListOf<String>()
        // Collected on Dispatchers.Unconfined so each emitted job id is appended at once;
        // cancelled at the end of the test.
        val collector = CoroutineScope(Dispatchers.Unconfined).apply {
            launch { repository.openNetworkScanners.collect { opened += it } }
        }
        Robolectric.buildService(AgentHeartbeatService::class.java).create().startCommand(0, 1)
        val machineId = app.secureStore.machineId!!
        // First waits for one heartbeat and one opened job. Then each check moves the main looper
        // 1 second ahead until the platform counts a second heartbeat, which meets the same job
        // list yet opens nothing more; exactly one scan-request notification is posted.
        idleUntil { (platform.heartbeats[machineId] ?: 0) >= 1 && opened.isNotEmpty() }
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            (platform.heartbeats[machineId] ?: 0) >= 2
        }

        assertEquals(listOf("job-77"), opened)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.count { it.channelId == ExtremeUtilsApp.CHANNEL_SCAN_REQUESTS })
        collector.cancel()
        platform.stop()
    }

    @Test
    fun theWatchdogRepeatsAtThePowerModesIntervalAndRestartsTheServiceWhileActivated() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        AgentWatchdog.schedule(app)
        assertEquals(30 * 60_000L, alarms.peekNextScheduledAlarm()!!.interval)
        repository.setPowerSaveMode(false)
        AgentWatchdog.cancel(app)
        AgentWatchdog.schedule(app)
        assertEquals(15 * 60_000L, alarms.peekNextScheduledAlarm()!!.interval)
        AgentWatchdog.cancel(app)
        assertNull(alarms.peekNextScheduledAlarm())

        AgentWatchdog.Receiver().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)
        licence("http://127.0.0.1:9")
        AgentWatchdog.Receiver().onReceive(app, Intent())
        assertEquals(AgentHeartbeatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun theOverlayShowsThePolicysWatermarkAndGoesWhenEnforcementIsDisabled() {
        // Overlay drawing is allowed through ShadowSettings. applyPolicy stores a policy,
        // refreshes the snapshot with the overlay permitted and applies it at once. With
        // enforcement active, one window shows the template filled with the customer name; with it
        // disabled, the window goes while the permission stays recorded.
        licence("http://127.0.0.1:9", customer = "مؤسسة الاختبار")
        ShadowSettings.setCanDrawOverlays(true)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        fun applyPolicy(enforcement: String) {
            app.secureStore.lastPolicyJson =
                """{"enforcement":"$enforcement","desktopWatermark":{"enabled":true,"template":"سري · {org}"}}"""
            repository.refreshLocal(app, overlayPermitted = true)
            BlindSpotOverlayController.applyNow(app)
        }

        applyPolicy("active")
        val overlay = wm.views.single()
        assertTrue(overlay.contentDescription.startsWith("سري · مؤسسة الاختبار"))
        assertTrue(repository.snapshot.value.overlayActive)

        applyPolicy("disabled")
        assertTrue(wm.views.isEmpty())
        assertFalse(repository.snapshot.value.overlayActive)
        assertTrue(repository.snapshot.value.overlayPermitted)
    }
}
