/*
 * Describes one queued scan job, serializable with kotlinx.serialization; only id is required,
 * others default.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingScanJob(
    val id: String,
    val preferPdf: Boolean = true,
    val sourceMode: String = "auto",
    val labelAr: String? = null,
    val correspondenceId: String? = null,
)
