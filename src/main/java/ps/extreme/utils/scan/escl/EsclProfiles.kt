/*
 * Holds fixed discovery data for eSCL scanners and a keyword heuristic that maps a device name and
 * host to a vendor label. The data is DNS-SD service types, port numbers and URL root paths.
 * Everything sits on one stateless object, so callers read the lists directly and call guessVendor
 * without setup.
 */
package ps.extreme.utils.scan.escl

import java.util.Locale

object EsclProfiles {
    val DNS_SD_TYPES: List<String> = listOf(
        "_uscan._tcp.",
        "_uscans._tcp.",
        "_scanner._tcp.",
        "_ipp._tcp.",
        "_ipps._tcp.",
        "_pdl-datastream._tcp."
    )

    val PROBE_PORTS: IntArray = intArrayOf(80, 443, 8080, 8443, 8000, 8008, 8888, 9000, 9090, 9095, 9100, 50000, 50001, 631)

    /**
     * Root paths differ only in letter case and a trailing slash on /eSCL, and each spelling is a
     * separate entry.
     */
    val ESCL_ROOTS: List<String> = listOf(
        "/eSCL", "/eSCL/",
        "/EscL",
        "/scan", "/Scan",
        "/airscan", "/AirScan"
    )

    fun guessVendor(name: String?, host: String?): String {
        // Joins name and host with a space, treating null as empty, and lowercases with
        // Locale.ROOT so matching does not depend on the device locale; e.g. name "EPSON ET-2850"
        // with a null host gives "epson et-2850 ".
        val blob = ((name ?: "") + " " + (host ?: "")).lowercase(Locale.ROOT)
        // Branches are tested top to bottom and the first substring hit wins, so a blob containing
        // both "xerox" and "fuji" returns Xerox; with no hit the result is "Generic / Mopria".
        return when {
            "hp" in blob || "hewlett" in blob || "officejet" in blob || "laserjet" in blob -> "HP"
            "canon" in blob || "pixma" in blob || "imageclass" in blob -> "Canon"
            "brother" in blob || "brw" in blob -> "Brother"
            "epson" in blob || "workforce" in blob || "ecotank" in blob -> "Epson"
            "kyocera" in blob || "ecosys" in blob -> "Kyocera"
            "xerox" in blob || "versalink" in blob || "workcentre" in blob -> "Xerox"
            "ricoh" in blob || "imagio" in blob -> "Ricoh"
            "lexmark" in blob -> "Lexmark"
            "sharp" in blob -> "Sharp"
            "konica" in blob || "minolta" in blob || "bizhub" in blob -> "Konica Minolta"
            "fuji" in blob || ("xerox" in blob && "fuji" in blob) -> "Fuji"
            "pantum" in blob -> "Pantum"
            "samsung" in blob || "xpress" in blob -> "Samsung"
            "dell" in blob -> "Dell"
            "oki" in blob -> "OKI"
            "toshiba" in blob || "e-studio" in blob -> "Toshiba"
            "panasonic" in blob -> "Panasonic"
            "kodak" in blob || "alaris" in blob -> "Kodak Alaris"
            "fujitsu" in blob || "pfu" in blob || "scansnap" in blob -> "Fujitsu"
            "plustek" in blob -> "Plustek"
            "avision" in blob -> "Avision"
            else -> "Generic / Mopria"
        }
    }
}
