/*
 * Decoded seat counts; a missing used reads zero, and absent max fields null.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SeatsInfo(
    val used: Int = 0,
    val max: Int? = null,
    val maxMachines: Int? = null,
    val planMaxUsers: Int? = null,
)
