package ps.extreme.utils

import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import stubs.platform.PlatformServer

/** The licence token that test code lists in its copy of the platform's data and puts into the store. */
const val TEST_LICENCE_TOKEN = "test.licence.token"

/** Test code puts a licence token into the store: the tests of later jobs begin behind the licence check. */
fun licence(serverUrl: String, customer: String = "عميل الاختبار") {
    val store = ExtremeUtilsApp.instance.secureStore
    store.serverUrl = serverUrl
    store.licenseToken = TEST_LICENCE_TOKEN
    store.customerNameAr = customer
}

/**
 * The platform stand-in over a copy of its data folder that lists [TEST_LICENCE_TOKEN], edited by
 * [edit]; [scanJobs] queues jobs.
 */
fun startPlatform(scanJobs: String? = null, edit: (String) -> String = { it }): PlatformServer {
    val dir = Files.createTempDirectory("platform").toFile()
    val data = File("stubs/platform/data/platform.json").readText()
        .replace("\"licensedTokens\": []", "\"licensedTokens\": [\"$TEST_LICENCE_TOKEN\"]")
    File(dir, "platform.json").writeText(edit(data))
    scanJobs?.let { File(dir, "scan-jobs.json").writeText(it) }
    return PlatformServer(dir).start(0)
}

/** Runs the main looper until [done] holds, letting network replies arrive in between. */
fun idleUntil(done: () -> Boolean) {
    var rounds = 0
    while (!done()) {
        check(rounds++ < 750) { "condition not met in 15 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    try {
        waitUntil(30_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("text not shown: $text", e)
    }
}

fun ComposeTestRule.click(text: String) {
    onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
}

fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasText(label) and hasSetTextAction())
