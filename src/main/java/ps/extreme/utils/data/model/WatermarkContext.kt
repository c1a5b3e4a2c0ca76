package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Serializable watermark details. Every field is nullable and defaults to null.
 */
@Serializable
data class WatermarkContext(
    val labelAr: String? = null,
    val platform: String? = null,

    val deviceTypeAr: String? = null,
    val deviceModel: String? = null,
    val manufacturer: String? = null,
    val serialNumber: String? = null,
    val electronicFingerprint: String? = null,
    val fingerprintHash: String? = null,
    val hardwareUuid: String? = null,
)
