package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/** Scrypt salt, hash and cost parameters used to verify the maintenance PIN. */
@Serializable
data class MaintenancePinVerifier(
    val algo: String = "scrypt",
    val salt: String = "",
    val hash: String = "",
    val n: Int = 16384,
    val r: Int = 8,
    val p: Int = 1,
    val updatedAt: String? = null,
    val tenantId: String? = null,
)
