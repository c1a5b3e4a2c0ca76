/*
 * Holds one immutable snapshot of the agent's state (server link, activation, enforcement, policy,
 * tenant, seats, overlay flags, pending scan job and timing intervals); every field has a default,
 * so an empty instance describes an unactivated agent with enforcement "disabled".
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode JSON that lacks any key.
 * Updates go through copy(): for example, copy(heartbeatSeconds = 60) keeps overlayRefreshSeconds
 * at 300.
 */
@Serializable
data class AgentSnapshot(
    val serverUrl: String = "",
    val machineId: String = "",
    val activated: Boolean = false,
    val customerNameAr: String? = null,
    val enforcement: String = "disabled",
    val featureEndpointDlp: Boolean = false,
    val lastHeartbeatIso: String? = null,
    val lastPolicyVersionIso: String? = null,
    val lastError: String? = null,
    val policy: EndpointPolicy? = null,
    val tenant: TenantInfo? = null,
    val seats: SeatsInfo? = null,
    val overlayPermitted: Boolean = false,
    val overlayActive: Boolean = false,
    val hasLocalQr: Boolean = false,
    val settingsCloudUnlocked: Boolean = false,
    val pendingScanJob: PendingScanJob? = null,
    val powerSaveMode: Boolean = true,
    /** الفاصل الفعلي للـ heartbeat بالثواني */
    val heartbeatSeconds: Int = 300,
    /** الفاصل الفعلي لتحديث الـ overlay بالثواني */
    val overlayRefreshSeconds: Int = 300
)
