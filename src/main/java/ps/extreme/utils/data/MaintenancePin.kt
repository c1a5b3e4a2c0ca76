package ps.extreme.utils.data

import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.generators.SCrypt
import ps.extreme.utils.data.model.MaintenancePinVerifier

/** Checks a maintenance PIN against the platform's scrypt verifier (base64 salt and hash). */
object MaintenancePin {
    fun verify(pin: String, verifier: MaintenancePinVerifier): Boolean {
        if (!verifier.algo.equals("scrypt", ignoreCase = true)) return false
        return runCatching {
            val salt = Base64.getDecoder().decode(verifier.salt)
            val expected = Base64.getDecoder().decode(verifier.hash)
            if (expected.isEmpty()) return false
            val actual = SCrypt.generate(pin.toByteArray(Charsets.UTF_8), salt, verifier.n, verifier.r, verifier.p, expected.size)
            MessageDigest.isEqual(actual, expected)
        }.getOrDefault(false)
    }
}
