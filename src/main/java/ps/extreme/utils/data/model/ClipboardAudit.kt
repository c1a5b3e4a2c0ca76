/*
 * Holds two serializable clipboard flags, both false unless set when decoded.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClipboardAudit(
    val enabled: Boolean = false,
    val block: Boolean = false,
)
