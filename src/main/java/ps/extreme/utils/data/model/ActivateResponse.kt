package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Server response to an activation request.
 *
 * Every field is optional in the payload and falls back to its default.
 *
 * @property ok Whether the activation succeeded.
 * @property token Token issued for this activation.
 * @property certificateSerial Serial of the certificate tied to the activation.
 * @property allowedBaseUrls Base URLs the token may be used with.
 * @property expiresAt Activation expiry as sent by the server.
 * @property customerNameAr Customer display name from the activation record.
 * @property features Feature identifiers granted by the activation.
 * @property endpointDlp Whether the activation grants endpoint DLP.
 * @property seats Seat information, or `null` when not sent.
 * @property error Error code sent by the server, if any.
 */
@Serializable
data class ActivateResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val certificateSerial: String? = null,
    val allowedBaseUrls: List<String> = emptyList(),
    val expiresAt: String? = null,
    val customerNameAr: String? = null,
    val features: List<String> = emptyList(),
    val endpointDlp: Boolean = false,
    val seats: SeatsInfo? = null,
    val error: String? = null,
)
