/*
 * Holds a decoded policy response: an ok flag, an optional error string, and optional tenant,
 * seat, policy, watermark, command and maintenance-verifier sections.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON key that is absent decodes as false or null instead of
 * failing.
 */
@Serializable
data class PolicyResponse(
    val ok: Boolean = false,
    val tenant: TenantInfo? = null,
    val featureEndpointDlp: Boolean = false,
    val seats: SeatsInfo? = null,
    val policy: EndpointPolicy? = null,
    val watermarkContext: WatermarkContext? = null,
    val command: AgentCommand? = null,
    /** Server-side maintenance PIN verifier; null when the response carries none. */
    val maintenanceVerifier: MaintenancePinVerifier? = null,
    val error: String? = null,
)
