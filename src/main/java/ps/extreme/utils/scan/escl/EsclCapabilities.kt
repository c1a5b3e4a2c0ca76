/*
 * Records what an eSCL scanner reports it supports, with defaults for fields the scanner leaves
 * out.
 */
package ps.extreme.utils.scan.escl

/**
 * The defaults assume a flatbed with no ADF and JPEG output. Null sizes and an empty resolution
 * list mean nothing was reported.
 */
data class EsclCapabilities(
    val makeAndModel: String? = null,
    val serial: String? = null,
    val platen: Boolean = true,
    val adf: Boolean = false,
    val duplex: Boolean = false,
    val formats: List<String> = listOf("image/jpeg"),
    val maxWidth300ths: Int? = null,
    val maxHeight300ths: Int? = null,
    val adfMaxWidth300ths: Int? = null,
    val adfMaxHeight300ths: Int? = null,
    val resolutions: List<Int> = emptyList(),
)
