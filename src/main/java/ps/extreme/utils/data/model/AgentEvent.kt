package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Event record reported by the agent client. Only [action] is required.
 */
@Serializable
data class AgentEvent(
    val action: String,
    val at: String? = null,
    val outcome: String? = null,
    val detail: String? = null,
    val blocked: Boolean = false,
    val notified: Boolean = false,
    val processName: String? = null
)
