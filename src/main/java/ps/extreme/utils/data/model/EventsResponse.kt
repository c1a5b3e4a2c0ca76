package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/** Wire response to an [EventsRequest]. */
@Serializable
data class EventsResponse(
    val ok: Boolean = false,
    val accepted: Int = 0,
    val skipped: Int = 0,
    val error: String? = null,
)
