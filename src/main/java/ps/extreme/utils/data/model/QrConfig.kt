/*
 * Serializable settings pairing an on/off flag with a pixel size, defaulting to enabled and 72.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills in the defaults when decoded input leaves a field out.
 */
@Serializable
data class QrConfig(
    val enabled: Boolean = true,
    val sizePx: Int = 72
)
