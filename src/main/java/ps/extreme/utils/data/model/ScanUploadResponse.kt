/*
 * Models the decoded reply to a scan upload: success flag, identifiers, file details and an
 * optional error.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to false or null.
 */
@Serializable
data class ScanUploadResponse(
    val ok: Boolean = false,
    val fileId: String? = null,
    val linkId: String? = null,
    val attached: Boolean = false,
    val jobId: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    val noticeAr: String? = null,
    val correspondenceId: String? = null,
    val returnUrl: String? = null,
    val error: String? = null
)
