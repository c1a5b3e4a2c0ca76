/*
 * Serializable error payload whose fields are all nullable and default to null when missing.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: String? = null,
    val message: String? = null,
    val used: Int? = null,
    val maxMachines: Int? = null,
)
