package ps.extreme.utils.scan.escl

/**
 * The paper sizes worth showing for a given scanner, filtered against the
 * [EsclCapabilities] of the device.
 */
object EsclPaperCatalog {

    /**
     * Sizes to render as choices, honouring the physical [sourceMode].
     *
     * The bounding box is chosen per source — Feeder → ADF extent (falling back to the
     * flatbed one), Platen → flatbed extent (falling back to the ADF one), Auto → the
     * larger of both on each axis.
     *
     * Always [EsclPaperSize.Auto]-first. When capabilities are unknown (null, or the device
     * reports no usable ceiling), returns [EsclPaperSize.FALLBACK] so the picker is never
     * empty.
     */
    fun supportedFor(
        caps: EsclCapabilities?,
        sourceMode: EsclSourceMode,
        orientation: EsclOrientation,
    ): List<EsclPaperSize> {
        // Each axis falls back on its own, so Feeder can pair an ADF width with a flatbed height.
        val (maxW, maxH) = when (sourceMode) {
            EsclSourceMode.Feeder ->
                (caps?.adfMaxWidth300ths ?: caps?.maxWidth300ths) to
                    (caps?.adfMaxHeight300ths ?: caps?.maxHeight300ths)
            EsclSourceMode.Platen ->
                (caps?.maxWidth300ths ?: caps?.adfMaxWidth300ths) to
                    (caps?.maxHeight300ths ?: caps?.adfMaxHeight300ths)
            // Auto takes the larger reported value per axis. If only one source reports an axis,
            // that value is used.
            EsclSourceMode.Auto ->
                listOfNotNull(caps?.maxWidth300ths, caps?.adfMaxWidth300ths).maxOrNull() to
                    listOfNotNull(caps?.maxHeight300ths, caps?.adfMaxHeight300ths).maxOrNull()
        }
        // A ceiling under 200 (two thirds of an inch) is treated as unusable, the same as unknown.
        if (maxW == null || maxH == null || maxW < 200 || maxH < 200) return EsclPaperSize.FALLBACK

        val fits = EsclPaperSize.allFixed().filter { size ->
            val p = size.width300ths() <= maxW && size.height300ths() <= maxH
            // This tests the sheet turned sideways: its portrait height must fit the bed width.
            val l = size.height300ths() <= maxW && size.width300ths() <= maxH
            when (orientation) {
                EsclOrientation.Portrait -> p
                EsclOrientation.Landscape -> l
                EsclOrientation.Auto -> p || l
            }
        }
        // If nothing fits (a tiny scan bed), still offer the fallback list.
        val rest = if (fits.isEmpty()) EsclPaperSize.FALLBACK.filter { it != EsclPaperSize.Auto } else fits
        // Auto is prepended exactly once, because allFixed and the filtered fallback both exclude
        // it.
        return listOf(EsclPaperSize.Auto) + rest
    }
}
