/*
 * Checks that a fresh launch with no licence opens on the activation screen, showing the platform
 * address field and the activate button.
 */
package ps.extreme.utils

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.FakeAndroidKeyStore

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0)
    val keyStore = FakeAndroidKeyStore.Rule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTheActivationScreen() {
        compose.onNodeWithText("عنوان المنصة").assertExists()
        compose.onNodeWithText("تفعيل").assertExists()
    }
}
