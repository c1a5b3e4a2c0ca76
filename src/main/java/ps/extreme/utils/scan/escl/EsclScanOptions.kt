/*
 * Holds the settings for one scan, with a default for every field, and a factory that turns a
 * named preset into a filled-in option set. Presets override only some fields. The rest, such as
 * duplex and orientation, keep the constructor defaults.
 */
package ps.extreme.utils.scan.escl

data class EsclScanOptions(
    val sourceMode: EsclSourceMode = EsclSourceMode.Auto,
    val dpi: Int = 250,
    val color: EsclColorMode = EsclColorMode.Gray,
    val duplex: Boolean = false,
    val maxPages: Int = 50,
    val preferPdf: Boolean = true,
    val jpegQuality: Int = 78,
    val preset: EsclPreset = EsclPreset.Readable,
    val paperSize: EsclPaperSize = EsclPaperSize.A4,
    val orientation: EsclOrientation = EsclOrientation.Auto
) {
    companion object {
        /**
         * Each branch builds a fresh instance with its fields passed explicitly, so changing a
         * constructor default does not alter those presets but does alter the fields they leave
         * out.
         */
        fun fromPreset(preset: EsclPreset): EsclScanOptions = when (preset) {
            // Same as the constructor defaults except paperSize, which is Auto instead of A4.
            EsclPreset.Readable -> EsclScanOptions(
                sourceMode = EsclSourceMode.Auto,
                dpi = 250,
                color = EsclColorMode.Gray,
                preferPdf = true,
                jpegQuality = 78,
                preset = preset,
                paperSize = EsclPaperSize.Auto
            )
            EsclPreset.Archive -> EsclScanOptions(
                sourceMode = EsclSourceMode.Auto,
                dpi = 200,
                color = EsclColorMode.Gray,
                preferPdf = true,
                jpegQuality = 72,
                preset = preset,
                paperSize = EsclPaperSize.A4
            )
            EsclPreset.Balanced -> EsclScanOptions(
                sourceMode = EsclSourceMode.Auto,
                dpi = 300,
                color = EsclColorMode.Gray,
                preferPdf = true,
                jpegQuality = 82,
                preset = preset,
                paperSize = EsclPaperSize.A4
            )
            EsclPreset.High -> EsclScanOptions(
                sourceMode = EsclSourceMode.Auto,
                dpi = 400,
                color = EsclColorMode.Color,
                preferPdf = true,
                jpegQuality = 90,
                preset = preset,
                paperSize = EsclPaperSize.A4
            )
            // Only Photo forces Platen and only Adf forces Feeder; every other preset leaves the
            // source on Auto.
            EsclPreset.Photo -> EsclScanOptions(
                sourceMode = EsclSourceMode.Platen,
                dpi = 400,
                color = EsclColorMode.Color,
                preferPdf = true,
                jpegQuality = 90,
                preset = preset,
                paperSize = EsclPaperSize.Auto
            )
            // Pins maxPages to 50, equal to the current default, so this preset keeps 50 even if
            // the default changes.
            EsclPreset.Adf -> EsclScanOptions(
                sourceMode = EsclSourceMode.Feeder,
                dpi = 300,
                color = EsclColorMode.Color,
                maxPages = 50,
                preferPdf = true,
                jpegQuality = 80,
                preset = preset,
                paperSize = EsclPaperSize.A4
            )
            // Custom is just the defaults with the preset tag set: Auto source, 250 dpi, Gray,
            // quality 78, A4.
            EsclPreset.Custom -> EsclScanOptions(preset = EsclPreset.Custom)
        }
    }
}
