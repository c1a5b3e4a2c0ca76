/*
 * Holds a serializable snapshot of a device's OS, hardware and network identifiers, plus free-form
 * extra key-value pairs.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any of them.
 */
@Serializable
data class DeviceFingerprint(
    val osName: String? = null,
    val osVersion: String? = null,
    val hostname: String? = null,
    val manufacturer: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val board: String? = null,
    val serialNumber: String? = null,
    val hardwareUuid: String? = null,
    val macAddress: String? = null,
    val cpuModel: String? = null,
    val ramMb: Int? = null,
    val diskSerial: String? = null,
    val extras: Map<String, String>? = null
)
