/*
 * Drives the network scanners screen under Robolectric against two servers from the test stubs: an
 * eSCL scanner that feeds 3 sheets and a platform holding one scan job. openScannersForJob must
 * run first in each test: it licenses the device, opens the scanners screen through the
 * repository, and runs one heartbeat so the job's label shows. Tests then add scanners, scan,
 * upload and manage profiles through the UI. They check what the platform stored and which
 * activities were started.
 */
package ps.extreme.utils

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.apache.pdfbox.Loader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ps.extreme.utils.scan.escl.UserScanProfiles
import stubs.keystore.FakeAndroidKeyStore
import stubs.platform.PlatformServer
import stubs.scanner.EsclScannerServer

@RunWith(AndroidJUnit4::class)
class NetworkScannersScreenTest {
    @get:Rule(order = 0)
    val keyStore = FakeAndroidKeyStore.Rule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * start(0) takes a free port; each test instance builds its own scanner, stopped in
     * stopServers along with the platform.
     */
    private val scanner = EsclScannerServer(feederSheets = 3).start(0)
    private lateinit var platform: PlatformServer

    @After
    fun stopServers() {
        scanner.stop()
        platform.stop()
    }

    /** Licensed, the scanners screen opened on request, then a heartbeat brings the platform's scan job. */
    private fun openScannersForJob(jobId: String) {
        // The job is offered to any machine; its correspondence id, c- plus the job id, is what
        // the return link later opens.
        platform = startPlatform(
            scanJobs = """[{"machineId":"*","id":"$jobId","labelAr":"طلب $jobId","correspondenceId":"c-$jobId"}]""",
        )
        licence(platform.baseUrl)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        ExtremeUtilsApp.instance.repository.requestOpenNetworkScanners()
        compose.waitForText("بحث تلقائي في الشبكة")
        runBlocking { ExtremeUtilsApp.instance.repository.heartbeat() }
        compose.waitForText("طلب $jobId")
    }

    @Test
    fun addScanFromPlatenAndFeederThenUploadForThePendingJob() {
        openScannersForJob("job-500")
        compose.click("إضافة الماسح")
        compose.waitForText("عنوان غير صالح", substring = true)
        compose.field("عنوان الماسح (IP أو IP:منفذ)").performTextInput("127.0.0.1:70000")
        compose.click("إضافة الماسح")
        // An accepted address would have started a probe, which clears the error first.
        compose.waitForText("عنوان غير صالح", substring = true)
        compose.waitForText("لا توجد ماسحات محفوظة بعد")

        compose.field("عنوان الماسح (IP أو IP:منفذ)").performTextReplacement("127.0.0.1:${scanner.port}")
        compose.click("إضافة الماسح")
        compose.waitForText("◉ 127.0.0.1 · Generic / Mopria · افتراضي · 127.0.0.1:${scanner.port}")
        compose.waitForText("رُبط 1 ماسح بالمنصة", substring = true)
        assertTrue(platform.scanners.values.single().toString().contains("127.0.0.1"))

        compose.waitForText("75 dpi")
        compose.click("75 dpi")
        compose.click("المغذي")
        compose.click("مسح")
        compose.waitForText("صفحة 3 من 3")

        // A5 landscape is 2480 × 1748 three-hundredths of an inch: 620 × 437 pixels at 75 dpi.
        compose.click("الزجاج")
        compose.click("عرضي")
        compose.click("A5")
        compose.click("مسح")
        compose.waitForText("صفحة 1 من 1")

        compose.click("رفع إلى المنصة")
        compose.waitForText("استُلم المسح وأُكمل طلب المنصة job-500")
        val upload = platform.uploads.single()
        assertEquals("job-500", upload.getValue("jobId").jsonPrimitive.content)
        assertEquals("application/pdf", upload.getValue("mime").jsonPrimitive.content)
        val stored = File(platform.dataDir, "uploads").listFiles()!!.single()
        Loader.loadPDF(stored).use { pdf ->
            val box = pdf.pages.single().mediaBox
            assertEquals(620 to 437, box.width.toInt() to box.height.toInt())
        }

        compose.click("العودة إلى المنصة")
        // Drains started activities until none is left and keeps the last VIEW intent, the link
        // back to the job's correspondence.
        val opened = generateSequence { shadowOf(ExtremeUtilsApp.instance).nextStartedActivity }
            .last { it.action == Intent.ACTION_VIEW }
        assertEquals("${platform.baseUrl}/correspondence/c-job-500", opened.dataString)
    }

    @Test
    fun theDefaultMarkFollowsTheStoredDefaultAndARemovalReachesThePlatform() {
        val second = EsclScannerServer(feederSheets = 1).start(0)
        try {
            openScannersForJob("job-502")
            for ((index, port) in listOf(scanner.port, second.port).withIndex()) {
                compose.field("عنوان الماسح (IP أو IP:منفذ)").performTextReplacement("127.0.0.1:$port")
                compose.click("إضافة الماسح")
                compose.waitForText("رُبط ${index + 1} ماسح بالمنصة", substring = true)
            }
            // The newest scanner stands first; the first one added stays the default.
            compose.waitForText("○ 127.0.0.1 · Generic / Mopria · افتراضي · 127.0.0.1:${scanner.port}")
            compose.onAllNodesWithText("تعيين افتراضي")[0].performScrollTo().performClick()
            compose.waitForText("◉ 127.0.0.1 · Generic / Mopria · افتراضي · 127.0.0.1:${second.port}")
            compose.waitForText("○ 127.0.0.1 · Generic / Mopria · 127.0.0.1:${scanner.port}")

            compose.onAllNodesWithText("حذف")[1].performScrollTo().performClick()
            // Read again on each check, so the wait ends once the platform's stored list no longer
            // names the removed port.
            val synced = { platform.scanners.values.single().jsonPrimitive.content }
            idleUntil { !synced().contains("\"port\":${scanner.port}") }
            assertTrue(synced().contains("\"port\":${second.port}"))
        } finally {
            second.stop()
        }
    }

    @Test
    fun scanProfilesAreSavedPickedAndDeleted() {
        openScannersForJob("job-501")
        compose.click("150 dpi")
        compose.field("اسم الإعداد").performTextInput("أرشيف سريع")
        compose.click("حفظ جديد")
        compose.waitForText("أُنشئ إعداد جديد «أرشيف سريع» · المجموع 1")
        compose.click("Photo")
        compose.onNode(hasText("أرشيف سريع") and !hasSetTextAction()).performScrollTo().performClick()
        assertEquals(150, UserScanProfiles(ExtremeUtilsApp.instance).list().single().options.dpi)
        compose.onNode(hasText("150 dpi")).assertIsSelected()
        compose.click("حذف الإعداد")
        compose.waitForText("حُذف الإعداد المحفوظ")
        assertTrue(compose.onAllNodes(hasText("أرشيف سريع")).fetchSemanticsNodes().isEmpty())
    }
}
