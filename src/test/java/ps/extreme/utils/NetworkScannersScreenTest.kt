package ps.extreme.utils

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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

    private fun waitForText(text: String, substring: Boolean = false) {
        try {
            compose.waitUntil(30_000) {
                compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("text not shown: $text", e)
        }
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /** Licensed, the scanners screen opened on request, then a heartbeat brings the platform's scan job. */
    private fun openScannersForJob(jobId: String) {
        platform = startPlatform(scanJobs = """[{"machineId":"*","id":"$jobId","labelAr":"طلب $jobId"}]""")
        licence(platform.baseUrl)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        ExtremeUtilsApp.instance.repository.requestOpenNetworkScanners()
        waitForText("بحث تلقائي في الشبكة")
        runBlocking { ExtremeUtilsApp.instance.repository.heartbeat() }
        waitForText("طلب $jobId")
    }

    @Test
    fun addScanFromPlatenAndFeederThenUploadForThePendingJob() {
        openScannersForJob("job-500")
        click("إضافة الماسح")
        waitForText("عنوان غير صالح", substring = true)
        field("عنوان الماسح (IP أو IP:منفذ)").performTextInput("127.0.0.1:70000")
        click("إضافة الماسح")
        waitForText("عنوان غير صالح", substring = true)

        field("عنوان الماسح (IP أو IP:منفذ)").performTextReplacement("127.0.0.1:${scanner.port}")
        click("إضافة الماسح")
        waitForText("◉ 127.0.0.1 · Generic / Mopria · افتراضي · 127.0.0.1:${scanner.port}")
        waitForText("رُبط 1 ماسح بالمنصة", substring = true)
        assertTrue(platform.scanners.values.single().toString().contains("127.0.0.1"))

        waitForText("75 dpi")
        click("75 dpi")
        click("الزجاج")
        click("مسح")
        waitForText("صفحة 1 من 1")

        click("المغذي")
        click("مسح")
        waitForText("صفحة 3 من 3")

        click("رفع إلى المنصة")
        waitForText("استُلم المسح وأُكمل طلب المنصة job-500")
        val upload = platform.uploads.single()
        assertEquals("job-500", upload.getValue("jobId").jsonPrimitive.content)
        assertEquals("application/pdf", upload.getValue("mime").jsonPrimitive.content)
        waitForText("العودة إلى المنصة")
    }

    @Test
    fun scanProfilesAreSavedPickedAndDeleted() {
        openScannersForJob("job-501")
        click("150 dpi")
        field("اسم الإعداد").performTextInput("أرشيف سريع")
        click("حفظ جديد")
        waitForText("أُنشئ إعداد جديد «أرشيف سريع» · المجموع 1")
        click("Photo")
        compose.onNode(hasText("أرشيف سريع") and !hasSetTextAction()).performScrollTo().performClick()
        assertEquals(150, UserScanProfiles(ExtremeUtilsApp.instance).list().single().options.dpi)
        compose.onNode(hasText("150 dpi")).assertIsSelected()
        click("حذف الإعداد")
        waitForText("حُذف الإعداد المحفوظ")
        assertTrue(compose.onAllNodes(hasText("أرشيف سريع")).fetchSemanticsNodes().isEmpty())
    }
}
