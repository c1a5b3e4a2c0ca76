/*
 * Gathers identifiers and build, display, storage, DRM and app-install details of the running
 * Android device into one DeviceFingerprint. collect reads each raw source once (Android ID, MAC,
 * permission-gated serial, Widevine properties, vendor market-name properties, real display
 * metrics, own package info). It passes these both into the fingerprint's typed fields and into
 * buildDeviceProfile, which flattens them with more Build values into a string map kept as extras.
 * Each probe runs inside runCatching, so a failing source yields null or an all-null WidevineInfo
 * instead of throwing, and absent values are left out of the map.
 */
package ps.extreme.utils.data

import android.app.ActivityManager
import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.net.NetworkInterface
import java.util.UUID
import ps.extreme.utils.data.model.DeviceFingerprint

/**
 * Collects a hardware fingerprint of the current Android device.
 */
object DeviceFingerprintCollector {

    /** UUID Widevine DRM (Google). */
    private val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    /** Version of the device profile layout, reported as `schemaVersion`. */
    const val SCHEMA_VERSION = 3

    fun collect(context: Context): DeviceFingerprint {
        // Null when the lookup throws, is blank, or equals "unknown" in any case; the same value
        // becomes hardwareUuid and the androidId extra.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
        }.getOrNull()
        val mac = primaryMac()
        val serial = readSerialIfPermitted(context)
        // Capped at 200 characters here, so put's later 220-character cut never shortens it.
        val buildFp = Build.FINGERPRINT.take(200)
        // Probed once; its device ID is written under two extras keys.
        val drm = widevineInfo()
        // Marketing name from vendor system properties, first one set wins.
        val marketName = systemProperty("ro.product.marketname")
            ?: systemProperty("ro.vendor.product.marketname")
            ?: systemProperty("ro.product.vendor.marketname")
        val realMetrics = displayMetrics(context)
        // Flags 0 fetch the basic package record; null on failure, in which case the app version
        // and install-time extras are skipped.
        val packageInfo = runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()

        val extra = buildDeviceProfile(
            context = context,
            androidId = androidId,
            mac = mac,
            serial = serial,
            buildFingerprintShort = buildFp,
            drm = drm,
            marketName = marketName,
            displayMetrics = realMetrics,
            packageInfo = packageInfo,
        )

        // model prefers Build.DEVICE and falls back to Build.PRODUCT only when DEVICE is null or
        // blank.
        return DeviceFingerprint(
            osName = "Android",
            osVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            model = Build.DEVICE?.takeIf { it.isNotBlank() } ?: Build.PRODUCT,
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            board = Build.BOARD,
            serialNumber = serial,
            hardwareUuid = androidId,
            macAddress = mac,
            cpuModel = buildList {
                // Hardware name plus, from API 31, the SoC model, deduplicated and joined: "qcom"
                // and "SM8450" give "qcom / SM8450", while two equal values collapse to one; an
                // empty result falls back to raw Build.HARDWARE.
                Build.HARDWARE?.takeIf { it.isNotBlank() }?.let { add(it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Build.SOC_MODEL?.takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }.distinct().joinToString(" / ").ifBlank { Build.HARDWARE },
            ramMb = ramMb(context),
            extras = extra,
        )
    }

    /** Reads the hardware serial only when the platform grants `READ_PHONE_STATE`. */
    private fun readSerialIfPermitted(context: Context): String? {
        val granted = context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        // Without READ_PHONE_STATE the serial is never requested.
        if (!granted) return null
        // getSerial can still throw even with the permission; runCatching turns that into null, as
        // it does blank or "unknown" results.
        return runCatching {
            @Suppress("DEPRECATION")
            Build.getSerial()
        }.getOrNull()?.takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
    }

    private fun buildDeviceProfile(
        context: Context,
        androidId: String?,
        mac: String?,
        serial: String?,
        buildFingerprintShort: String,
        drm: WidevineInfo,
        marketName: String?,
        displayMetrics: android.util.DisplayMetrics?,
        packageInfo: android.content.pm.PackageInfo?,
    ): Map<String, String> {
        val map = mutableMapOf<String, String>()

        // Sole writer to map: trims, drops null, empty or "unknown" values so a missing key means
        // no data, and cuts to 220 characters; a repeated key overwrites the earlier value.
        fun put(key: String, value: String?) {
            val v = value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
                ?: return
            map[key] = v.take(220)
        }

        // Uses getInstallSourceInfo from API 30 and the older getInstallerPackageName before it;
        // any exception gives null, so "installer" is omitted.
        fun installSource(): String? = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()

        put("schemaVersion", SCHEMA_VERSION.toString())
        put("platform", "android")

        // OS + build snapshot
        put("brand", Build.BRAND)
        put("product", Build.PRODUCT)
        put("device", Build.DEVICE)
        put("display", Build.DISPLAY)
        put("id", Build.ID)
        put("tags", Build.TAGS)
        put("type", Build.TYPE)
        put("host", Build.HOST)
        put("user", Build.USER)
        put("bootloader", Build.BOOTLOADER)
        put("hardware", Build.HARDWARE)
        put("buildFingerprint", buildFingerprintShort)
        put("fingerprint", buildFingerprintShort)
        // A zero or negative build time is left out rather than reported.
        put("buildTimeMs", Build.TIME.takeIf { it > 0 }?.toString())
        put("securityPatch", Build.VERSION.SECURITY_PATCH)
        put("codename", Build.VERSION.CODENAME)
        put("incremental", Build.VERSION.INCREMENTAL)
        put("sdkInt", Build.VERSION.SDK_INT.toString())
        // Comma-joined and cut to 120 characters, tighter than put's own limit.
        put("supportedAbis", Build.SUPPORTED_ABIS.joinToString(",").take(120))
        put("radioVersion", Build.getRadioVersion())
        put("locale", java.util.Locale.getDefault().toLanguageTag())
        put("timezone", java.util.TimeZone.getDefault().id)

        // App / install context (not a device ID).
        put("agentVersion", "1.0.24")
        put("packageName", context.packageName)
        put("appVersionName", packageInfo?.versionName)
        put(
            "appVersionCode",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode exists only from API 28; older releases fall back to the int
                // versionCode.
                packageInfo?.longVersionCode?.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo?.versionCode?.toString()
            },
        )
        put("firstInstallMs", packageInfo?.firstInstallTime?.takeIf { it > 0 }?.toString())
        put("installer", installSource())

        // Display + storage
        displayMetrics?.let { dm ->
            put("screenWidthPx", dm.widthPixels.toString())
            put("screenHeightPx", dm.heightPixels.toString())
            put("screenDensityDpi", dm.densityDpi.toString())
            // Locale.US keeps a dot as decimal separator whatever the device locale, so a density
            // of 3.0 becomes "3.00".
            put("screenDensity", String.format(java.util.Locale.US, "%.2f", dm.density))
        }
        put("displayRefreshHz", displayRefreshHz(context))
        put("totalStorageMb", totalStorageMb()?.toString())

        // These Build fields exist only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            put("socManufacturer", Build.SOC_MANUFACTURER)
            put("socModel", Build.SOC_MODEL)
            put("sku", Build.SKU)
            put("odmSku", Build.ODM_SKU)
        }

        // DRM + identifiers
        put("drmWidevineId", drm.deviceId)
        // Mirrors drmWidevineId, so both keys are present or both absent.
        put("widevineId", drm.deviceId)
        put("drmVendor", drm.vendor)
        put("drmVersion", drm.version)
        put("androidId", androidId)
        // Only presence flags go into extras; the MAC and serial values themselves travel in the
        // typed fields.
        put("macAvailable", if (mac == null) "false" else "true")
        put("serialAvailable", if (serial == null) "false" else "true")
        put("marketName", marketName)

        // Human-readable device name; the manufacturer is only added when no market name is known.
        val marketingName = listOfNotNull(
            marketName?.takeIf { it.isNotBlank() },
            Build.MANUFACTURER?.takeIf { it.isNotBlank() && marketName.isNullOrBlank() },
            Build.MODEL?.takeIf { it.isNotBlank() },
        ).joinToString(" ").takeIf { it.isNotBlank() }
        // With no market name, manufacturer "Google" and model "Pixel 7" give "Google Pixel 7";
        // with market name "Galaxy S22" and model "SM-S901B" the result is "Galaxy S22 SM-S901B".
        put("marketingName", marketingName)

        return map
    }

    /**
     * getRealMetrics reports the full display size, not the app window; null on failure, which
     * skips all four screen keys.
     */
    private fun displayMetrics(context: Context): android.util.DisplayMetrics? = runCatching {
        val dm = android.util.DisplayMetrics()
        @Suppress("DEPRECATION")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(dm)
        dm
    }.getOrNull()

    private fun displayRefreshHz(context: Context): String? = runCatching {
        @Suppress("DEPRECATION")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
        @Suppress("DEPRECATION")
        val hz = wm.defaultDisplay.refreshRate
        // A non-positive rate is treated as unknown; 60.0 becomes "60.00".
        if (hz > 0f) String.format(java.util.Locale.US, "%.2f", hz) else null
    }.getOrNull()

    private fun totalStorageMb(): Long? = runCatching {
        // Total capacity of the data partition in MiB by integer division: 128,000,000,000 bytes
        // gives 122070; zero is dropped.
        val stat = android.os.StatFs(Environment.getDataDirectory().absolutePath)
        (stat.totalBytes / (1024 * 1024)).takeIf { it > 0 }
    }.getOrNull()

    private fun systemProperty(key: String): String? = runCatching {
        // SystemProperties is reached by reflection; if the class or method is unavailable the
        // property is null, and an unset property returns the passed empty default, which the
        // filter also turns into null.
        val clazz = Class.forName("android.os.SystemProperties")
        val get = clazz.getMethod("get", String::class.java, String::class.java)
        (get.invoke(null, key, "") as? String)
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
    }.getOrNull()

    private data class WidevineInfo(val deviceId: String?, val vendor: String?, val version: String?)

    /**
     * MediaDrm construction or a failed unique-ID read collapses the whole result to all nulls,
     * while vendor and version failures null only their own field.
     */
    private fun widevineInfo(): WidevineInfo = runCatching {
        val md = MediaDrm(WIDEVINE_UUID)
        try {
            // Each byte becomes two lower-case hex digits, e.g. 0x0A, 0xFF gives "0aff"; the
            // 64-character cap keeps at most the first 32 bytes.
            val id = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                .joinToString("") { b -> "%02x".format(b) }.take(64)
            val vendor = runCatching { md.getPropertyString(MediaDrm.PROPERTY_VENDOR) }.getOrNull()
            val version = runCatching { md.getPropertyString(MediaDrm.PROPERTY_VERSION) }.getOrNull()
            WidevineInfo(id, vendor, version)
        } finally {
            // Released in finally so the DRM object is freed even when a property read throws.
            md.release()
        }
    }.getOrDefault(WidevineInfo(null, null, null))

    /**
     * Total RAM in MiB, truncated: 8,000,000,000 bytes gives 7629; null if the service lookup or
     * cast fails.
     */
    private fun ramMb(context: Context): Int? = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        (mi.totalMem / (1024 * 1024)).toInt()
    }.getOrNull()

    /** First non-loopback MAC address, skipping all-zero and 02:00:00:00:00:00 placeholder addresses. */
    private fun primaryMac(): String? = runCatching {
        // Interfaces are checked in the order the platform returns them and the first acceptable
        // address wins; a null enumeration gives null.
        NetworkInterface.getNetworkInterfaces()?.toList()?.asSequence()
            ?.filter { !it.isLoopback && it.hardwareAddress != null }
            ?.firstNotNullOfOrNull { ni ->
                val bytes = ni.hardwareAddress ?: return@firstNotNullOfOrNull null
                // Only six-byte hardware addresses are accepted.
                if (bytes.size != 6) return@firstNotNullOfOrNull null
                // Skip all-zero addresses.
                if (bytes.all { it == 0.toByte() }) return@firstNotNullOfOrNull null
                // Skip the 02:00:00:00:00:00 placeholder.
                if (bytes[0] == 2.toByte() && bytes.drop(1).all { it == 0.toByte() }) return@firstNotNullOfOrNull null
                // Lower-case two-digit hex pairs joined by colons.
                bytes.joinToString(":") { b -> "%02x".format(b) }
            }
    }.getOrNull()
}
