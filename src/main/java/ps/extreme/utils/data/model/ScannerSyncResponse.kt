/*
 * Decoded sync reply; missing keys fall back to false, zero and null.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScannerSyncResponse(
    val ok: Boolean = false,
    val upserted: Int = 0,
    val noticeAr: String? = null,
    val error: String? = null,
)
