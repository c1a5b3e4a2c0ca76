/*
 * Serializable on/off switch; an absent enabled key decodes as false.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EnabledFlag(val enabled: Boolean = false)
