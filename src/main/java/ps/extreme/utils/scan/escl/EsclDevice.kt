package ps.extreme.utils.scan.escl

/**
 * One eSCL scanner discovered on the LAN.
 *
 * [scheme] is `"http"` or `"https"`; when it is blank the scheme is derived from [port]
 * and [serviceType].
 */
data class EsclDevice(
    val name: String,
    val host: String,
    val port: Int = 80,
    val esclRoot: String = "/eSCL",
    val vendor: String? = null,
    val serviceType: String? = null,
    val scheme: String = "http",
) {
    /**
     * `scheme://host:port<root>`, so endpoints can append their path. A blank root
     * becomes `/eSCL`, and a root without a leading slash gets one.
     */
    val baseUrl: String
        get() {
            // Trimming first means a whitespace-only root also falls back to /eSCL. A root of
            // "scan" becomes "/scan".
            val root = esclRoot.trim().ifBlank { "/eSCL" }
            val path = if (root.startsWith("/")) root else "/$root"
            // Only a blank scheme is derived from port and serviceType. Any non-blank value is
            // used as given.
            val sch = scheme.ifBlank { LanSsl.schemeFor(port, serviceType) }
            return "$sch://$host:$port$path"
        }

    /** Human label for the picker: `Name · vendor` when a vendor is known. */
    fun displayLabel(): String =
        if (vendor.isNullOrBlank()) name else "$name · $vendor"
}
