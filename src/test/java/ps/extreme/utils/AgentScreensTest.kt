/*
 * Drives MainActivity end to end under Robolectric against a platform server from the test stubs,
 * one per test. The activity is launched by hand with ActivityScenario, so each test can start the
 * platform and write the store first; the After method closes the activity and stops the platform.
 * openLicensedHome licenses the device, passes the splash with continue and waits for the home
 * screen's first sync. Tests then click through activation, settings, policy and scanner screens
 * and check both the UI and the secure store.
 */
package ps.extreme.utils

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.FakeAndroidKeyStore
import stubs.platform.PlatformServer

@RunWith(AndroidJUnit4::class)
class AgentScreensTest {
    @get:Rule(order = 0)
    val keyStore = FakeAndroidKeyStore.Rule()

    /**
     * An empty rule, because each test launches the activity itself; the key-store rule at order 0
     * wraps it and is in place first.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Nullable so the After method skips whatever a failing test never started.
     */
    private var platform: PlatformServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeTheActivityAndStopThePlatform() {
        scenario?.close()
        platform?.stop()
    }

    /**
     * edit rewrites the platform's data text before the server starts; the default leaves it
     * unchanged. Afterwards the function waits for a timestamp from the platform's data, then up
     * to 30 s for an enabled refresh button.
     */
    private fun openLicensedHome(edit: (String) -> String = { it }) {
        platform = startPlatform(edit = edit).also { licence(it.baseUrl) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.click("متابعة")
        compose.waitForText("2026-12-01T08:00:00Z")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("تحديث الآن") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun activationByCodeSendsTheDeviceAndShowsThePlatformsRefusal() {
        val server = startPlatform().also { platform = it }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.field("عنوان المنصة").performTextReplacement(server.baseUrl)
        compose.click("حفظ العنوان")
        compose.field("رمز التفعيل").performTextInput("ACT-2026")
        compose.field("اسم الجهاز (اختياري)").performTextInput("جهاز الاستقبال")
        compose.click("تفعيل")
        compose.waitForText("هذه المنصة البديلة لا تصدر رخصاً", substring = true)
        val sent = server.activationAttempts.single()
        assertEquals("ACT-2026", sent.getValue("code").jsonPrimitive.content)
        assertEquals(ExtremeUtilsApp.instance.secureStore.machineId, sent.getValue("machineId").jsonPrimitive.content)
        assertEquals("جهاز الاستقبال", sent.getValue("labelAr").jsonPrimitive.content)
        assertNull(ExtremeUtilsApp.instance.secureStore.licenseToken)
    }

    @Test
    fun activationByJwtChecksTheShapeAndThePlatformRefusesAnUnknownToken() {
        val server = startPlatform().also { platform = it }
        ExtremeUtilsApp.instance.secureStore.serverUrl = server.baseUrl
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.click("JWT")
        compose.field("رمز الرخصة (JWT)").performTextInput("abc.def")
        compose.click("تفعيل")
        compose.waitForText("صيغة رمز الرخصة غير صالحة (يُتوقّع JWT).")
        assertNull(ExtremeUtilsApp.instance.secureStore.licenseToken)

        compose.field("رمز الرخصة (JWT)").performTextReplacement("a.b.c")
        compose.click("تفعيل")
        compose.waitForText("متابعة")
        compose.click("متابعة")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("تحديث الآن") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.click("تحديث الآن")
        compose.waitForText("رمز الرخصة غير معروف لدى المنصة")
        assertEquals("a.b.c", ExtremeUtilsApp.instance.secureStore.licenseToken)
        assertNull(ExtremeUtilsApp.instance.repository.snapshot.value.policy)
        assertNull(ExtremeUtilsApp.instance.secureStore.lastPolicyJson)
    }

    @Test
    fun homeShowsTheSyncAndThePolicyAndSettingsNeedAPasswordThenLockAfterFiveMisses() {
        openLicensedHome { it.replace("\"maintenancePin\": \"2468\",", "") }
        compose.onAllNodes(hasText("عميل الاختبار")).fetchSemanticsNodes().let { check(it.isNotEmpty()) }
        compose.click("السياسة")
        compose.waitForText("{org} · {label} · {date} {time}")
        compose.click("رجوع")

        compose.click("الإعدادات")
        compose.field("كلمة مرور جديدة (4 أحرف على الأقل)").performTextInput("12")
        compose.click("تأكيد")
        compose.waitForText("كلمة المرور قصيرة — 4 أحرف على الأقل")
        compose.field("كلمة مرور جديدة (4 أحرف على الأقل)").performTextInput("1234")
        compose.click("تأكيد")
        compose.waitForText("قطع الربط ومسح الرخصة")
        compose.click("رجوع")

        compose.click("الإعدادات")
        repeat(5) {
            compose.field("كلمة المرور أو رمز الصيانة").performTextInput("0000")
            compose.click("تأكيد")
        }
        compose.waitForText("الإعدادات مقفلة بعد محاولات خاطئة — حاول بعد 5 دقيقة")
    }

    @Test
    fun theMaintenancePinOpensSettingsAndDisconnectReturnsToActivation() {
        openLicensedHome()
        compose.click("الإعدادات")
        compose.field("كلمة المرور أو رمز الصيانة").performTextInput("2468")
        compose.click("تأكيد")
        compose.click("قطع الربط ومسح الرخصة")
        compose.waitForText("حفظ العنوان")
        assertNull(ExtremeUtilsApp.instance.secureStore.licenseToken)
    }

    @Test
    fun settingsOpenedUnderTheCloudUnlockCloseWhenThePlatformWithdrawsIt() {
        openLicensedHome { it.replace("\"settingsUnlocked\": false", "\"settingsUnlocked\": true") }
        compose.click("الإعدادات")
        compose.waitForText("قطع الربط ومسح الرخصة")
        File(platform!!.dataDir, "platform.json").apply { writeText(readText().replace("\"settingsUnlocked\": true", "\"settingsUnlocked\": false")) }
        compose.click("مزامنة الآن")
        compose.waitForText("الماسحات الشبكية")
    }

    @Test
    fun aScanJobArrivingOnThePolicyScreenOpensTheScannersAboveIt() {
        openLicensedHome()
        compose.click("السياسة")
        File(platform!!.dataDir, "scan-jobs.json").writeText("""[{"machineId":"*","id":"job-9","labelAr":"طلب job-9"}]""")
        runBlocking { ExtremeUtilsApp.instance.repository.heartbeat() }
        compose.waitForText("طلب job-9")
        compose.click("رجوع")
        compose.waitForText("{org} · {label} · {date} {time}")
    }
}
