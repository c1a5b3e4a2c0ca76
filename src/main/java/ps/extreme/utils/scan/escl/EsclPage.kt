package ps.extreme.utils.scan.escl

/** One scanned page. */
data class EsclPage(
    val bytes: ByteArray,
    val mime: String,
    val index: Int,
)
