/*
 * Keeps the app's license, device, watermark, QR and settings-unlock state in one encrypted
 * SharedPreferences file. Each value is a property whose getter reads one key and whose setter
 * writes it with apply(). The watermark context and maintenance verifier are stored as JSON
 * strings and converted through a lenient Json instance, and a decode failure yields null. The
 * settings gate accepts either the maintenance verifier or a local SHA-256 password hash, and it
 * keeps its failure count and lock time in the store, so a lockout applies to every instance that
 * opens the same file. clearLicense removes license-bound data but keeps the server URL, machine
 * id, device label, power-save flag, local password hash and lock state.
 */
package ps.extreme.utils.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import ps.extreme.utils.data.model.MaintenancePinVerifier
import ps.extreme.utils.data.model.WatermarkContext

class SecureStore(context: Context) {
    private val prefs: SharedPreferences

    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode, and
     * encodeDefaults writes default-valued fields into the saved JSON as well.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    init {
        // The master key and the preferences both take the application context, so the store does
        // not hold on to the caller's context; the key scheme is AES256_GCM.
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Preference names are encrypted with the deterministic AES256_SIV scheme, so the same key
        // name maps to the same stored entry, and values are encrypted with AES256_GCM.
        prefs = EncryptedSharedPreferences.create(
            context.applicationContext,
            "extreme_utils_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, "https://archive.example")?.trim()?.trimEnd('/')
            ?.ifBlank { "https://archive.example" }
            ?: "https://archive.example"
        set(value) {
            // A blank value is still written here, and the getter then reports the default URL.
            prefs.edit().putString(KEY_SERVER_URL, value.trim().trimEnd('/')).apply()
        }

    var licenseToken: String?
        get() = prefs.getString(KEY_LICENSE_JWT, null)?.trim()?.takeIf { it.isNotEmpty() }
        set(value) {
            val e = prefs.edit()
            // A blank token removes the key, so the getter returns null rather than an empty
            // string.
            if (value.isNullOrBlank()) {
                e.remove(KEY_LICENSE_JWT)
            } else {
                e.putString(KEY_LICENSE_JWT, value.trim())
            }
            e.apply()
        }

    /**
     * This checks only that a non-blank token is stored and does not examine its contents.
     */
    fun isActivated(): Boolean = !licenseToken.isNullOrBlank()

    var machineId: String?
        get() = prefs.getString(KEY_MACHINE_ID, null)
        set(value) = prefs.edit().putString(KEY_MACHINE_ID, value).apply()

    /** اسم العميل العربي */
    var customerNameAr: String?
        get() = prefs.getString(KEY_CUSTOMER_AR, null)
        set(value) = prefs.edit().putString(KEY_CUSTOMER_AR, value).apply()

    var deviceLabelAr: String?
        get() = prefs.getString(KEY_DEVICE_LABEL_AR, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_LABEL_AR, value).apply()

    /**
     * Storing a blank string deletes the entry, and loadWatermarkContext then returns null.
     */
    var watermarkContextJson: String?
        get() = prefs.getString(KEY_WATERMARK_CONTEXT_JSON, null)
        set(value) {
            val e = prefs.edit()
            if (value.isNullOrBlank()) {
                e.remove(KEY_WATERMARK_CONTEXT_JSON)
            } else {
                e.putString(KEY_WATERMARK_CONTEXT_JSON, value)
            }
            e.apply()
        }

    /**
     * Returns null both when nothing is stored and when the stored JSON does not match
     * WatermarkContext.
     */
    fun loadWatermarkContext(): WatermarkContext? {
        val raw = watermarkContextJson ?: return null
        return try {
            json.decodeFromString(WatermarkContext.serializer(), raw)
        } catch (_: Exception) {
            null
        }
    }

    fun saveWatermarkContext(ctx: WatermarkContext?) {
        // A null context is ignored, so this method never clears the saved context.
        if (ctx == null) return
        watermarkContextJson = json.encodeToString(WatermarkContext.serializer(), ctx)
        // A non-blank, trimmed labelAr also replaces deviceLabelAr, while a blank or null label
        // leaves the previous device label in place.
        ctx.labelAr?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { deviceLabelAr = it }
    }

    var lastHeartbeatIso: String?
        get() = prefs.getString(KEY_LAST_HEARTBEAT, null)
        set(value) = prefs.edit().putString(KEY_LAST_HEARTBEAT, value).apply()

    var lastPolicyJson: String?
        get() = prefs.getString(KEY_LAST_POLICY_JSON, null)
        set(value) = prefs.edit().putString(KEY_LAST_POLICY_JSON, value).apply()

    var lastEnforcement: String?
        get() = prefs.getString(KEY_LAST_ENFORCEMENT, null)
        set(value) = prefs.edit().putString(KEY_LAST_ENFORCEMENT, value).apply()

    var lastError: String?
        get() = prefs.getString(KEY_LAST_ERROR, null)
        set(value) = prefs.edit().putString(KEY_LAST_ERROR, value).apply()

    /** QR (PNG base64) */
    var lastQrPngBase64: String?
        get() = prefs.getString(KEY_LAST_QR_PNG, null)
        set(value) {
            val e = prefs.edit()
            if (value.isNullOrBlank()) e.remove(KEY_LAST_QR_PNG) else e.putString(KEY_LAST_QR_PNG, value)
            e.apply()
        }

    var lastQrVerifyUrl: String?
        get() = prefs.getString(KEY_LAST_QR_URL, null)
        set(value) {
            val e = prefs.edit()
            if (value.isNullOrBlank()) e.remove(KEY_LAST_QR_URL) else e.putString(KEY_LAST_QR_URL, value)
            e.apply()
        }

    var maintenanceVerifierJson: String?
        get() = prefs.getString(KEY_MAINT_VERIFIER_JSON, null)
        set(value) {
            val e = prefs.edit()
            if (value.isNullOrBlank()) e.remove(KEY_MAINT_VERIFIER_JSON) else e.putString(KEY_MAINT_VERIFIER_JSON, value)
            e.apply()
        }

    var settingsPasswordHash: String?
        get() = prefs.getString(KEY_SETTINGS_PW_HASH, null)
        set(value) {
            val e = prefs.edit()
            if (value.isNullOrBlank()) e.remove(KEY_SETTINGS_PW_HASH) else e.putString(KEY_SETTINGS_PW_HASH, value)
            e.apply()
        }

    /**
     * Either credential alone is enough to make the settings gate require a password.
     */
    fun hasUnlockCredential(): Boolean =
        !settingsPasswordHash.isNullOrBlank() || !maintenanceVerifierJson.isNullOrBlank()

    /**
     * Negative values are stored as 0.
     */
    var settingsUnlockFails: Int
        get() = prefs.getInt(KEY_SETTINGS_FAILS, 0)
        set(value) { prefs.edit().putInt(KEY_SETTINGS_FAILS, value.coerceAtLeast(0)).apply() }

    /**
     * A value of 0 or any past time means no lock is active.
     */
    var settingsLockUntilEpochMs: Long
        get() = prefs.getLong(KEY_SETTINGS_LOCK_UNTIL, 0L)
        set(value) { prefs.edit().putLong(KEY_SETTINGS_LOCK_UNTIL, value).apply() }

    /**
     * Defaults to true when the key has never been written.
     */
    var powerSaveMode: Boolean
        get() = prefs.getBoolean(KEY_POWER_SAVE, true)
        set(value) = prefs.edit().putBoolean(KEY_POWER_SAVE, value).apply()

    fun setSettingsPassword(plain: String): Boolean {
        val p = plain.trim()
        // The length is checked after trimming; for example, " abc " becomes "abc", which has
        // length 3 and is rejected.
        if (p.length < 4) return false
        settingsPasswordHash = sha256Hex(p)
        // Setting a new password clears any pending failures and any active lockout.
        settingsUnlockFails = 0
        settingsLockUntilEpochMs = 0L
        return true
    }

    fun loadMaintenanceVerifier(): MaintenancePinVerifier? {
        val raw = maintenanceVerifierJson ?: return null
        return try {
            json.decodeFromString(MaintenancePinVerifier.serializer(), raw)
        } catch (_: Exception) {
            null
        }
    }

    fun saveMaintenanceVerifier(v: MaintenancePinVerifier?) {
        // A verifier with a blank hash or salt is dropped, and any previously stored verifier
        // stays unchanged.
        if (v == null || v.hash.isBlank() || v.salt.isBlank()) return
        maintenanceVerifierJson = json.encodeToString(MaintenancePinVerifier.serializer(), v)
    }

    /** كلمة مرور الدخول للإعداد — رمز الصيانة أو كلمة مرور محلية بديلة */
    fun verifySettingsPassword(plain: String): Boolean {
        val now = System.currentTimeMillis()
        // While a lock is active, every attempt is refused without checking the password and
        // without counting another failure.
        if (settingsLockUntilEpochMs > now) return false
        val p = plain.trim()
        if (p.isEmpty()) return false
        val v = loadMaintenanceVerifier()
        // The maintenance verifier and the local hash are each tried, and either one unlocks.
        val maintOk = v != null && MaintenancePin.verify(p, v)
        // The hex digest is compared case-insensitively against the stored hash.
        val localOk = !settingsPasswordHash.isNullOrBlank() &&
            settingsPasswordHash.equals(sha256Hex(p), ignoreCase = true)
        val ok = maintOk || localOk
        if (ok) {
            settingsUnlockFails = 0
            settingsLockUntilEpochMs = 0L
        } else {
            val fails = settingsUnlockFails + 1
            settingsUnlockFails = fails
            // On the fifth consecutive failure, for example when the count goes from 4 to 5, the
            // lock is set to now + 300,000 ms and the counter restarts at 0, so five more failures
            // are needed after the lock expires.
            if (fails >= 5) {
                settingsLockUntilEpochMs = now + 5 * 60_000L
                settingsUnlockFails = 0
            }
        }
        return ok
    }

    fun clearLicense() {
        // All removals are batched into one editor and committed together by a single apply().
        prefs.edit()
            .remove(KEY_LICENSE_JWT)
            .remove(KEY_CUSTOMER_AR)
            .remove(KEY_LAST_POLICY_JSON)
            .remove(KEY_LAST_ENFORCEMENT)
            .remove(KEY_LAST_HEARTBEAT)
            .remove(KEY_LAST_ERROR)
            .remove(KEY_LAST_QR_PNG)
            .remove(KEY_LAST_QR_URL)
            .remove(KEY_MAINT_VERIFIER_JSON)
            .remove(KEY_WATERMARK_CONTEXT_JSON)
            .apply()
    }

    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_LICENSE_JWT = "license_jwt"
        private const val KEY_MACHINE_ID = "machine_id"
        private const val KEY_CUSTOMER_AR = "customer_name_ar"
        private const val KEY_DEVICE_LABEL_AR = "device_label_ar"
        private const val KEY_WATERMARK_CONTEXT_JSON = "watermark_context_json"
        private const val KEY_LAST_HEARTBEAT = "last_heartbeat"
        private const val KEY_LAST_POLICY_JSON = "last_policy_json"
        private const val KEY_LAST_ENFORCEMENT = "last_enforcement"
        private const val KEY_LAST_ERROR = "last_error"
        private const val KEY_LAST_QR_PNG = "last_qr_png"
        private const val KEY_LAST_QR_URL = "last_qr_url"
        private const val KEY_MAINT_VERIFIER_JSON = "maint_verifier_json"
        private const val KEY_SETTINGS_PW_HASH = "settings_pw_hash"
        private const val KEY_SETTINGS_FAILS = "settings_fails"
        private const val KEY_SETTINGS_LOCK_UNTIL = "settings_lock_until"
        private const val KEY_POWER_SAVE = "power_save_mode"

        /**
         * Hashes the UTF-8 bytes and formats each byte as two lowercase hex digits, which gives a
         * 64-character string.
         */
        fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
