// The start: ExtremeUtilsApp and MainActivity launched under Robolectric (the Android host here),
// printing the texts the first screen shows. -Dserver.url=URL types that platform address into the
// activation screen's server field and saves it; -Dactivation.code=CODE then activates by code.
//   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dserver.url=...]
package ps.extreme.utils

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.FakeAndroidKeyStore

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule(order = 0)
    val keyStore = FakeAndroidKeyStore.Rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("server.url")?.let { url ->
            compose.onNode(hasText("عنوان المنصة") and hasSetTextAction()).performTextReplacement(url)
            compose.onNodeWithText("حفظ العنوان").performScrollTo().performClick()
        }
        System.getProperty("activation.code")?.let { code ->
            compose.onNode(hasText("رمز التفعيل") and hasSetTextAction()).performTextInput(code)
            compose.onNodeWithText("تفعيل").performScrollTo().performClick()
            idleUntil { ExtremeUtilsApp.instance.repository.snapshot.value.lastError != null }
        }
        compose.waitForIdle()
        println("== Extreme Utils: the first screen ==")
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
