package ps.extreme.utils.scan.escl

/** User-defined eSCL scan settings preset. */
data class UserScanProfile(
    val id: String,
    val name: String,
    val options: EsclScanOptions,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
