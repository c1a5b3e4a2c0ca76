package ps.extreme.utils

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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

    private val scanner = EsclScannerServer(feederSheets = 3).start(0)
    private lateinit var platform: PlatformServer

    @After
    fun stopServers() {
        scanner.stop()
        platform.stop()
    }

    /** Licensed, the scanners screen opened on request, then a heartbeat brings the platform's scan job. */
    private fun openScannersForJob(jobId: String) {
        platform = startPlatform(scanJobs = """[{"machineId":"*","id":"$jobId","labelAr":"طلب $jobId"}]""")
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
        compose.click("الزجاج")
        compose.click("مسح")
        compose.waitForText("صفحة 1 من 1")

        compose.click("المغذي")
        compose.click("مسح")
        compose.waitForText("صفحة 3 من 3")

        compose.click("رفع إلى المنصة")
        compose.waitForText("استُلم المسح وأُكمل طلب المنصة job-500")
        val upload = platform.uploads.single()
        assertEquals("job-500", upload.getValue("jobId").jsonPrimitive.content)
        assertEquals("application/pdf", upload.getValue("mime").jsonPrimitive.content)
        compose.waitForText("العودة إلى المنصة")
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
