/*
 * Serializable config holding one flag, which defaults to false when absent from decoded input.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AgentMobileConfig(
    val settingsUnlocked: Boolean = false,
)
