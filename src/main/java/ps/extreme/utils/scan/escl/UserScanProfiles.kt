/*
 * Keeps named scan-option profiles as one JSON array string in a private SharedPreferences file,
 * and the id of the last-used profile under a separate key. Every read goes through list(), which
 * parses the whole array and sorts it newest updatedAtMs first. save and delete each rebuild that
 * list and rewrite it whole through write. The companion's helpers turn EsclScanOptions into
 * stored JSON and back, clamping numbers and falling back to defaults for unknown enum names.
 */
package ps.extreme.utils.scan.escl

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** إدارة ملفات الإعداد محلياً (SharedPreferences) */
class UserScanProfiles(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun list(): List<UserScanProfile> {
        // A missing key reads as "[]", so a store that was never written yields an empty list.
        val raw = prefs.getString(KEY, "[]").orEmpty()
        // Any failure inside, such as one entry lacking an "options" object, discards the entire
        // list rather than skipping that entry.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                UserScanProfile(
                    id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                    name = obj.optString("name").ifBlank { "إعداد" },
                    options = optionsFromJson(obj.getJSONObject("options")),
                    updatedAtMs = obj.optLong("updatedAtMs", 0L)
                )
            }.sortedByDescending { it.updatedAtMs }
        }.getOrDefault(emptyList())
    }

    fun save(name: String, options: EsclScanOptions, existingId: String? = null): UserScanProfile {
        // A blank name becomes the default label plus the count plus one, so three stored profiles
        // give "إعداد 4". Names are trimmed and cut to 48 characters.
        val profile = UserScanProfile(
            id = existingId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            name = name.trim().ifBlank { "إعداد ${list().size + 1}" }.take(48),
            options = options
        )
        // Removing any entry with the same id first turns save into a replace when existingId
        // matches.
        val next = list().filterNot { it.id == profile.id }.toMutableList()
        next.add(0, profile)
        // The new profile goes first and only 24 are kept. With 24 stored, the last entry in the
        // date-sorted list is dropped.
        write(next.take(24))
        prefs.edit().putString(KEY_LAST_ID, profile.id).apply()
        return profile
    }

    fun delete(id: String) {
        write(list().filterNot { it.id == id })
        // The last-used pointer is cleared only when it named the deleted profile.
        if (prefs.getString(KEY_LAST_ID, null) == id) {
            prefs.edit().remove(KEY_LAST_ID).apply()
        }
    }

    fun lastUsedId(): String? = prefs.getString(KEY_LAST_ID, null)

    fun markUsed(id: String) {
        prefs.edit().putString(KEY_LAST_ID, id).apply()
    }

    private fun write(profiles: List<UserScanProfile>) {
        val arr = JSONArray()
        profiles.forEach { profile ->
            arr.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("updatedAtMs", profile.updatedAtMs)
                    .put("options", optionsToJson(profile.options))
            )
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val PREFS = "extreme_utils_scan_profiles"
        private const val KEY = "profiles_v1"
        private const val KEY_LAST_ID = "last_profile_id"

        fun optionsToJson(o: EsclScanOptions): JSONObject =
            JSONObject()
                .put("sourceMode", o.sourceMode.name)
                .put("dpi", o.dpi)
                .put("color", o.color.name)
                .put("duplex", o.duplex)
                .put("maxPages", o.maxPages)
                .put("preferPdf", o.preferPdf)
                .put("jpegQuality", o.jpegQuality)
                .put("preset", o.preset.name)
                .put("paperSize", o.paperSize.id)
                .put("orientation", o.orientation.name)

        fun optionsFromJson(o: JSONObject): EsclScanOptions = EsclScanOptions(
            sourceMode = runCatching {
                // valueOf throws on an unknown name; runCatching turns that into the default.
                EsclSourceMode.valueOf(o.optString("sourceMode", "Auto"))
            }.getOrDefault(EsclSourceMode.Auto),
            dpi = o.optInt("dpi", 250).coerceIn(75, 600),
            color = runCatching {
                EsclColorMode.valueOf(o.optString("color", "Gray"))
            }.getOrDefault(EsclColorMode.Gray),
            duplex = o.optBoolean("duplex", false),
            maxPages = o.optInt("maxPages", 50).coerceIn(1, 100),
            preferPdf = o.optBoolean("preferPdf", true),
            jpegQuality = o.optInt("jpegQuality", 78).coerceIn(40, 95),
            // The stored preset is not read back; loaded profiles are always Custom.
            preset = EsclPreset.Custom,
            paperSize = EsclPaperSize.entries.firstOrNull { it.id == o.optString("paperSize") }
                ?: EsclPaperSize.A4,
            orientation = runCatching {
                EsclOrientation.valueOf(o.optString("orientation", "Auto"))
            }.getOrDefault(EsclOrientation.Auto)
        )
    }
}
