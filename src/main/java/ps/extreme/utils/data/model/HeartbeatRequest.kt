/*
 * Carries a machine heartbeat payload for kotlinx serialization; only machineId is required, and
 * platform defaults to "android".
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
    val machineId: String,
    val platform: String? = "android",
    val agentVersion: String? = null,
    val deviceModel: String? = null,
    val labelAr: String? = null,
    val fingerprint: DeviceFingerprint? = null,
)
