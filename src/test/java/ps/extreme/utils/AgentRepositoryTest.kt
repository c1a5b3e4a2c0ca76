/*
 * Runs the agent repository against a MockWebServer under Robolectric. Before each test the app is
 * licensed with the server's root URL, and refreshLocal builds the snapshot from that stored
 * licence. Tests queue replies with reply, and the server hands them out in queue order, one per
 * request, so the order of reply calls must match the order of repository calls. Results are read
 * back through the secure store and the repository snapshot, and request counts show when no
 * network call is made.
 */
package ps.extreme.utils

import android.os.Build
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ps.extreme.utils.data.AgentResult
import ps.extreme.utils.data.model.PendingScanJob
import ps.extreme.utils.data.model.WatermarkContext
import stubs.keystore.FakeAndroidKeyStore

@RunWith(AndroidJUnit4::class)
class AgentRepositoryTest {
    @get:Rule
    val keyStore = FakeAndroidKeyStore.Rule()

    private val server = MockWebServer()
    /**
     * store and repository are getters, so each use reads the app's current instance.
     */
    private val app: ExtremeUtilsApp = ApplicationProvider.getApplicationContext()
    private val store get() = app.secureStore
    private val repository get() = app.repository

    /**
     * The server must be started before server.url is read; refreshLocal runs after licence so the
     * snapshot sees the stored token.
     */
    @Before
    fun licensed() {
        server.start()
        licence(server.url("/").toString())
        repository.refreshLocal(app)
    }

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun intervalsFollowThePowerModeTheClampsAndAPendingJobThatIsReportedOnce() {
        // With no policy the expected interval is 300 000 ms. With a policy of 60 heartbeat
        // seconds and power saving off, it expects 45 000 ms, 90 seconds in the snapshot, and the
        // 2000-second watermark refresh capped at 900.
        assertEquals(300_000L, repository.heartbeatIntervalMs())
        store.lastPolicyJson = """{"heartbeatSeconds":60,"desktopWatermark":{"refreshSeconds":2000}}"""
        repository.setPowerSaveMode(false)
        assertEquals(45_000L, repository.heartbeatIntervalMs())
        assertEquals(90, repository.snapshot.value.heartbeatSeconds)
        assertEquals(900, repository.overlayRefreshSeconds())
        repository.setPowerSaveMode(true)
        assertEquals(300_000L, repository.heartbeatIntervalMs())

        // Both heartbeats get job j1: the first returns it and drops the interval to 12 000 ms,
        // the second returns Ok(null), so a held job is reported once.
        repeat(2) { reply(200, """{"ok":true,"scanJob":{"id":"j1"}}""") }
        assertEquals(AgentResult.Ok(PendingScanJob("j1")), runBlocking { repository.heartbeat() })
        assertEquals(12_000L, repository.heartbeatIntervalMs())
        assertEquals(AgentResult.Ok(null), runBlocking { repository.heartbeat() })
    }

    @Test
    fun aClearLicenceCommandInHeartbeatOrPolicyClearsTheLicenceAndKeepsTheMachineId() {
        val machineId = store.machineId
        reply(200, """{"ok":true,"command":{"clearLicense":true},"noticeAr":"أُلغي المقعد"}""")
        assertEquals(AgentResult.Err("أُلغي المقعد"), runBlocking { repository.heartbeat() })
        assertNull(store.licenseToken)
        assertEquals(machineId, store.machineId)

        // Licensed again, since the first command cleared the token.
        licence(server.url("/").toString())
        reply(200, """{"ok":true,"command":{"clearLicense":true,"reason":"نقل الجهاز"},"policy":{"enforcement":"active"}}""")
        assertEquals(AgentResult.Err("نقل الجهاز"), runBlocking { repository.fetchPolicy() })
        assertNull(store.licenseToken)
        assertNull(store.lastPolicyJson)
        assertEquals(machineId, store.machineId)
    }

    @Test
    fun aFailedWatermarkTokenFallsBackToTheLastVerifyUrl() {
        reply(200, """{"ok":true,"verifyUrl":"https://verify.example/t1","qrPngBase64":"iVBORw0KGgo="}""")
        reply(500, "")
        assertEquals(AgentResult.Ok("https://verify.example/t1"), runBlocking { repository.requestWatermarkToken() })
        assertEquals(AgentResult.Ok("https://verify.example/t1"), runBlocking { repository.requestWatermarkToken() })
        assertTrue(repository.snapshot.value.hasLocalQr)
    }

    @Test
    fun watermarkTextFillsThePlaceholdersAndAppendsWhatTheTemplateLacks() {
        store.customerNameAr = "مؤسسة"
        store.deviceLabelAr = "الاستقبال"
        store.saveWatermarkContext(WatermarkContext(serialNumber = "SN1", fingerprintHash = "f".repeat(40)))
        store.lastPolicyJson = """{"desktopWatermark":{"template":"{org}|{label}|{machine}"}}"""
        assertEquals(
            "مؤسسة|الاستقبال|${store.machineId!!.takeLast(8)} · أندرويد · ${Build.MODEL} · تسلسلي: SN1 · بصمة: ${"f".repeat(32)}",
            repository.watermarkText(),
        )
    }

    @Test
    fun uploadScanRefusesEmptyFilesAndClearsTheHeldJobOnlyOnSuccess() {
        assertEquals(AgentResult.Err("الملف فارغ"), runBlocking { repository.uploadScan(ByteArray(0), "a.pdf", "application/pdf") })
        assertEquals(0, server.requestCount)

        reply(200, """{"ok":true,"scanJob":{"id":"j9"}}""")
        runBlocking { repository.heartbeat() }
        server.takeRequest()
        reply(500, "")
        assertTrue(runBlocking { repository.uploadScan(ByteArray(10), "a.pdf", "application/pdf") } is AgentResult.Err)
        assertNotNull(repository.snapshot.value.pendingScanJob)

        reply(200, """{"ok":true,"jobId":"j9"}""")
        val progress = mutableListOf<Pair<Long, Long>>()
        val bytes = ByteArray(40_000) { it.toByte() }
        runBlocking { repository.uploadScan(bytes, "a.pdf", "application/pdf") { sent, total -> progress += sent to total } }
        assertEquals(40_000L to 40_000L, progress.last())
        assertNull(repository.snapshot.value.pendingScanJob)
        server.takeRequest()
        assertTrue(server.takeRequest().body.readUtf8().contains("j9"))
    }

    @Test
    fun noEventsMakeNoRequest() {
        assertEquals(AgentResult.Ok(Unit), runBlocking { repository.uploadEvents(emptyList()) })
        assertEquals(0, server.requestCount)
    }

    @Test
    fun errorsPreferTheBodyThenTheErrorBodyThenItsTextThenTheHttpCode() {
        reply(200, """{"ok":false,"error":"خطأ الجسم"}""")
        reply(400, """{"error":"خطأ من جسم الخطأ"}""")
        reply(500, "x".repeat(300))
        reply(502, "")
        val messages = List(4) { (runBlocking { repository.syncScannersToCloud(emptyList()) } as AgentResult.Err).message }
        assertEquals(listOf("خطأ الجسم", "خطأ من جسم الخطأ", "x".repeat(200), "فشل ربط الماسحات بالمنصة (502)"), messages)
    }
}
