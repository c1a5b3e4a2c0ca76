/*
 * Holds three serializable flags, each defaulting to false when absent from decoded data.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuditToggle(
    val enabled: Boolean = false,
    val notifyUser: Boolean = false,
    val block: Boolean = false,
)
