/*
 * Activation body; because the factory's Json encodes defaults, platform goes out as "android" and
 * unset optional fields as explicit nulls.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivateRequest(
    val code: String,
    val machineId: String,
    val labelAr: String? = null,
    val platform: String? = "android",
    val agentVersion: String? = null,
    val deviceModel: String? = null,
    val fingerprint: DeviceFingerprint? = null,
)
