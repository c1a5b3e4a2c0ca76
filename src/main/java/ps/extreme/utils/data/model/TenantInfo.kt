/*
 * Holds four optional text fields describing a tenant, all null by default.
 */
package ps.extreme.utils.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, so keys missing from input decode as null.
 */
@Serializable
data class TenantInfo(
    val slug: String? = null,
    val nameAr: String? = null,
    val planCode: String? = null,
    val endpointDlpTier: String? = null
)
