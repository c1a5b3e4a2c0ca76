/*
 * Serializable desktop watermark settings; every field has a default, so decoding fills absent
 * keys, and qr stays null unless supplied.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DesktopWatermark(
    val enabled: Boolean = false,
    val template: String = "{org} · {label} · {platform} · {model} · {serial} · {fingerprint} · {date} {time}",
    val opacity: Double = 0.18,
    val fontSize: Int = 14,
    val tiled: Boolean = true,
    val refreshSeconds: Int = 60,
    val qr: QrConfig? = null,
)
