package ps.extreme.utils.scan.escl

/** Page orientation for the scan area. */
enum class EsclOrientation { Auto, Portrait, Landscape }
