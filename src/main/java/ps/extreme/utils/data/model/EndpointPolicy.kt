package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * Endpoint policy model. Every field has a default so payloads that omit keys still decode;
 * [enforcement] defaults to "disabled".
 */
@Serializable
data class EndpointPolicy(
    val policyVersion: Int = 0,
    val issuedAt: String? = null,
    val enforcement: String = "disabled",
    val tier: String = "BASIC",
    val desktopWatermark: DesktopWatermark? = null,
    val screenshotAudit: AuditToggle? = null,
    val clipboardAudit: ClipboardAudit? = null,
    val removableMediaWarn: EnabledFlag? = null,
    val heartbeatSeconds: Int = 60,
    val auditUpload: EnabledFlag? = null,
    val agentMobile: AgentMobileConfig? = null,
    val noticeAr: String? = null,
)
