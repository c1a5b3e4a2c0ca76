/*
 * Holds a machine identifier, platform, optional device details and a scanner list as a
 * kotlinx-serializable payload.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Only machineId is required; platform defaults to "android" and scanners to an empty list.
 */
@Serializable
data class ScannerSyncRequest(
    val machineId: String,
    val platform: String = "android",
    val agentVersion: String? = null,
    val deviceModel: String? = null,
    val labelAr: String? = null,
    val scanners: List<ScannerSyncItem> = emptyList(),
)
