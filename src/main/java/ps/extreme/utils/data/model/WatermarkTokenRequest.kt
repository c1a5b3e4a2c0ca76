package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/** Asks the platform for a watermark verify token and its QR image at [sizePx]. */
@Serializable
data class WatermarkTokenRequest(
    val machineId: String,
    val userSam: String? = null,
    val sizePx: Int = 72,
)
