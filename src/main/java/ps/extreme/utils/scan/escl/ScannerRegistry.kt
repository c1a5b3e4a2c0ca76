/*
 * Stores a newest-first list of at most 40 scanner devices as a JSON array string in private
 * shared preferences, plus a separate key naming the default device. Every read reparses the
 * stored string through list(), and every change rewrites the whole array through write(). Devices
 * are matched only by deviceKey, so the stored default may name a device no longer listed;
 * defaultDevice, isDefault and ensureDefault then fall back to the first listed device.
 */
package ps.extreme.utils.scan.escl

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Persists saved ESCL devices and which of them is the default. */
class ScannerRegistry(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun list(): List<EsclDevice> {
        val raw = prefs.getString(KEY, "[]").orEmpty()
        // Malformed JSON or a non-object entry makes the whole list read as empty rather than
        // throwing.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (index in 0 until arr.length()) {
                    val item = arr.getJSONObject(index)
                    // Missing fields fall back to port 80, root /eSCL and scheme http; blank
                    // vendor or service type become null, matching the empty strings write()
                    // stores for null.
                    add(
                        EsclDevice(
                            name = item.optString("name"),
                            host = item.optString("host"),
                            port = item.optInt("port", 80),
                            esclRoot = item.optString("esclRoot", "/eSCL"),
                            vendor = item.optString("vendor").takeIf { it.isNotBlank() },
                            serviceType = item.optString("serviceType").takeIf { it.isNotBlank() },
                            scheme = item.optString("scheme", "http").ifBlank { "http" },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun deviceKey(device: EsclDevice): String =
        "${device.host}:${device.port}:${device.esclRoot}:${device.scheme}"

    fun defaultKey(): String? =
        prefs.getString(KEY_DEFAULT, null)?.takeIf { it.isNotBlank() }

    fun defaultDevice(): EsclDevice? {
        val key = defaultKey() ?: return list().firstOrNull()
        // A stored key that matches no listed device falls back to the newest device instead of
        // returning null.
        return list().firstOrNull { deviceKey(it) == key } ?: list().firstOrNull()
    }

    fun isDefault(device: EsclDevice): Boolean {
        val key = defaultKey()
        return if (key != null) {
            deviceKey(device) == key
        } else {
            list().firstOrNull()?.let { deviceKey(it) == deviceKey(device) } == true
        }
    }

    fun setDefault(device: EsclDevice) {
        prefs.edit().putString(KEY_DEFAULT, deviceKey(device)).apply()
        // Saving with asDefault also moves the device to the front of the list.
        save(device, asDefault = true)
    }

    fun clearDefault() {
        prefs.edit().remove(KEY_DEFAULT).apply()
    }

    /**
     * Adds or updates a device. Only sets default when [asDefault] is true or the current default is missing.
     */
    fun save(device: EsclDevice, asDefault: Boolean = false) {
        val current = list().toMutableList()
        val key = deviceKey(device)
        // Dropping any entry with the same key before inserting at index 0 keeps keys unique and
        // the list newest first.
        current.removeAll { deviceKey(it) == key }
        current.add(0, device)
        // With 40 stored devices, adding a new one gives 41, and take(40) drops the oldest, last
        // entry.
        val trimmed = current.take(40)
        write(trimmed)
        val previousDefault = defaultKey()
        // Checked against the trimmed list, so a default among the dropped oldest entries passes to
        // the saved device.
        val previousStillExists = previousDefault != null && trimmed.any { deviceKey(it) == previousDefault }
        when {
            asDefault -> prefs.edit().putString(KEY_DEFAULT, key).apply()
            !previousStillExists -> prefs.edit().putString(KEY_DEFAULT, key).apply()
            previousDefault.isNullOrBlank() && current.size == 1 ->
                prefs.edit().putString(KEY_DEFAULT, key).apply()
        }
    }

    fun remove(device: EsclDevice) {
        val key = deviceKey(device)
        val next = list().filterNot { deviceKey(it) == key }
        write(next)
        if (defaultKey() == key) {
            // The fallback is the newest remaining device; with none left the default key is
            // removed.
            val fallback = next.firstOrNull()
            if (fallback != null) {
                prefs.edit().putString(KEY_DEFAULT, deviceKey(fallback)).apply()
            } else {
                prefs.edit().remove(KEY_DEFAULT).apply()
            }
        }
    }

    /** Ensures a saved default exists (first device if none picked). */
    fun ensureDefault(): EsclDevice? {
        val devices = list()
        if (devices.isEmpty()) {
            clearDefault()
            return null
        }
        val key = defaultKey()
        val existing = key?.let { k -> devices.firstOrNull { deviceKey(it) == k } }
        if (existing != null) return existing
        val first = devices.first()
        // Unlike defaultDevice, this writes the fallback so later defaultKey reads agree with it.
        prefs.edit().putString(KEY_DEFAULT, deviceKey(first)).apply()
        return first
    }

    private fun write(devices: List<EsclDevice>) {
        val arr = JSONArray()
        devices.forEach { device ->
            arr.put(
                JSONObject()
                    .put("name", device.name)
                    .put("host", device.host)
                    .put("port", device.port)
                    .put("esclRoot", device.esclRoot)
                    .put("vendor", device.vendor ?: "")
                    .put("serviceType", device.serviceType ?: "")
                    .put("scheme", device.scheme),
            )
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val PREFS = "escl_scanner_registry"
        private const val KEY = "devices"
        private const val KEY_DEFAULT = "default_device_key"
    }
}
