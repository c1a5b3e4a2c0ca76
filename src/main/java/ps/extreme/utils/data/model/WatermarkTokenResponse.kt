/*
 * Holds a token reply decoded by kotlinx.serialization; every property has a default, so keys
 * missing from the input decode as false or null.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WatermarkTokenResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val verifyUrl: String? = null,
    val expiresAt: String? = null,
    val issuedAt: String? = null,
    val sizePx: Int? = null,
    val qrPngBase64: String? = null,
    val error: String? = null
)
