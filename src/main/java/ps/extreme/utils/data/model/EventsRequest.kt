package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/** Wire request carrying a machine's agent events. */
@Serializable
data class EventsRequest(
    val machineId: String,
    val events: List<AgentEvent>,
)
