package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Command payload for the agent client. Every field is optional.
 */
@Serializable
data class AgentCommand(
    val type: String? = null,
    val reason: String? = null,
    val clearLicense: Boolean = false
)
