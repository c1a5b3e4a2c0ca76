/*
 * Holds one serializable scanner entry with a required kind and label, and optional host, port and
 * related fields.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Each nullable field defaults to null, so decoding accepts input that leaves it out.
 */
@Serializable
data class ScannerSyncItem(
    val kind: String,
    val labelAr: String,
    val host: String? = null,
    val port: Int? = null,
    val esclRoot: String? = null,
    val scheme: String? = null,
    val vendor: String? = null
)
