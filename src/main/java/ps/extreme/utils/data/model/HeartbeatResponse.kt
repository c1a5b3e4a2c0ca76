/*
 * Models a decoded heartbeat reply carrying status, policy, seat, command, scan-job, watermark and
 * maintenance details, or an error.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to false or null instead of failing.
 */
@Serializable
data class HeartbeatResponse(
    val ok: Boolean = false,
    val enforcement: String? = null,
    val featureEndpointDlp: Boolean = false,
    val policyVersion: Int? = null,
    val seats: SeatsInfo? = null,
    val serverTime: String? = null,
    val noticeAr: String? = null,
    val command: AgentCommand? = null,
    val scanJob: PendingScanJob? = null,
    val watermarkContext: WatermarkContext? = null,
    val maintenanceVerifier: MaintenancePinVerifier? = null,
    val error: String? = null,
)
