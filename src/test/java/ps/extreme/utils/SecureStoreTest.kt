/*
 * Tests the maintenance PIN check and the app's secure store under Robolectric, with the rule's
 * in-memory key store installed. A scrypt verifier must accept only its own PIN and algorithm
 * name. The settings password needs four characters and locks after five misses. Clearing the
 * licence drops the token and the verifier but keeps the machine id and the password.
 */
package ps.extreme.utils

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Base64
import org.bouncycastle.crypto.generators.SCrypt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ps.extreme.utils.data.MaintenancePin
import ps.extreme.utils.data.model.MaintenancePinVerifier
import stubs.keystore.FakeAndroidKeyStore

@RunWith(AndroidJUnit4::class)
class SecureStoreTest {
    @get:Rule
    val keyStore = FakeAndroidKeyStore.Rule()

    private val app: ExtremeUtilsApp = ApplicationProvider.getApplicationContext()
    private val store get() = app.secureStore

    private fun verifier(pin: String, algo: String = "scrypt"): MaintenancePinVerifier {
        val salt = "salt-for-test".toByteArray()
        // An N of 1024 keeps the test fast; n, r and p travel in the verifier alongside the salt
        // and hash.
        val hash = SCrypt.generate(pin.toByteArray(), salt, 1024, 8, 1, 32)
        val b64 = Base64.getEncoder()
        return MaintenancePinVerifier(algo, b64.encodeToString(salt), b64.encodeToString(hash), n = 1024, r = 8, p = 1)
    }

    @Test
    fun theMaintenancePinMatchesOnlyItsScryptVerifier() {
        assertTrue(MaintenancePin.verify("2468", verifier("2468")))
        assertFalse(MaintenancePin.verify("2469", verifier("2468")))
        // A matching salt and hash under the name bcrypt are refused, so the algorithm name is
        // checked too.
        assertFalse(MaintenancePin.verify("2468", verifier("2468", algo = "bcrypt")))
    }

    @Test
    fun aShortPasswordIsRefusedAndFiveMissesLockForFiveMinutesEvenTheRightOne() {
        assertFalse(store.setSettingsPassword("abc"))
        assertTrue(store.setSettingsPassword("abcd"))
        repeat(4) { assertFalse(store.verifySettingsPassword("wrong")) }
        // Four misses do not lock, so the right password still passes here.
        assertTrue(store.verifySettingsPassword("abcd"))
        repeat(5) { store.verifySettingsPassword("wrong") }
        // After five more misses even the right password fails, and the lock has between four and
        // five minutes left.
        assertFalse(store.verifySettingsPassword("abcd"))
        assertTrue(app.repository.settingsLockRemainingMs() in 4 * 60_000L..5 * 60_000L)
    }

    @Test
    fun theMaintenancePinOpensSettingsAndClearingTheLicenceKeepsMachineIdAndPassword() {
        store.saveMaintenanceVerifier(verifier("2468"))
        assertTrue(store.hasUnlockCredential())
        // The maintenance PIN passes where the settings password is asked for.
        assertTrue(store.verifySettingsPassword("2468"))

        store.machineId = "machine-1"
        store.licenseToken = "a.b.c"
        store.setSettingsPassword("abcd")
        store.clearLicense()
        assertNull(store.licenseToken)
        assertNull(store.loadMaintenanceVerifier())
        assertEquals("machine-1", store.machineId)
        assertTrue(store.verifySettingsPassword("abcd"))
    }
}
