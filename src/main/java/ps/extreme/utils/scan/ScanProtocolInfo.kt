/*
 * Describes one scan protocol with its display names, Arabic texts and platform flags.
 */
package ps.extreme.utils.scan

data class ScanProtocolInfo(
    val kind: ScanProtocolKind,
    val name: String,
    val nameAr: String,
    val scopeAr: String,
    val onAndroid: Boolean,
    val onWindows: Boolean,
    val coversAr: String,
)
