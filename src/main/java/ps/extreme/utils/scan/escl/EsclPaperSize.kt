package ps.extreme.utils.scan.escl

import kotlin.math.roundToInt

/**
 * Paper/size choice for the scan region.
 *
 * [widthMm] × [heightMm] are the *portrait* (upright) dimensions of the fixed sheet.
 * [Auto] is the sentinel "no size chosen" and has no region.
 *
 * Millimetres are converted to 1/300-th-inch integer dimensions via [mmToThreeHundredths]
 * (`mm / 25.4 * 300`).
 */
enum class EsclPaperSize(val id: String, val labelAr: String, val widthMm: Double, val heightMm: Double) {
    /**
     * The zero dimensions make region() return null and the 300ths values 0.
     */
    Auto("auto", "تلقائي", 0.0, 0.0),
    A5("a5", "A5", 148.0, 210.0),
    A4("a4", "A4", 210.0, 297.0),
    A3("a3", "A3", 297.0, 420.0),
    A2("a2", "A2", 420.0, 594.0),
    A1("a1", "A1", 594.0, 841.0),
    A0("a0", "A0", 841.0, 1189.0),
    B5("b5", "B5", 176.0, 250.0),
    B4("b4", "B4", 250.0, 353.0),
    Letter("letter", "Letter", 215.9, 279.4),
    Legal("legal", "Legal", 215.9, 355.6),
    Tabloid("tabloid", "Tabloid 11×17", 279.4, 431.8),
    /**
     * entries order sets allFixed order, so reordering here reorders the picker.
     */
    Executive("executive", "Executive", 184.15, 266.7);

    /** Portrait width in 1/300-th inch (the eSCL region unit). */
    fun width300ths(): Int = mmToThreeHundredths(widthMm)

    /** Portrait height in 1/300-th inch. */
    fun height300ths(): Int = mmToThreeHundredths(heightMm)

    /**
     * The (width, height) region in 1/300-th inch for this size at [orientation],
     * optionally clamped per axis to the device [maxW]×[maxH].
     *
     * Returns null for [Auto], for any size whose portrait dimensions are zero, and when
     * the resulting region is smaller than 100 on either axis.
     *
     * For [EsclOrientation.Landscape] the natural width/height is swapped *before*
     * clamping.
     */
    fun region(orientation: EsclOrientation, maxW: Int?, maxH: Int?): Pair<Int, Int>? {
        if (this == Auto || widthMm <= 0.0 || heightMm <= 0.0) return null
        var w = width300ths()
        var h = height300ths()
        // Transpose to the requested paper orientation first (w,h are the portrait box).
        when (orientation) {
            // Swapping before clamping makes maxW limit the long edge in landscape.
            EsclOrientation.Landscape -> { val t = w; w = h; h = t }
            // Auto keeps the portrait box unchanged.
            EsclOrientation.Portrait, EsclOrientation.Auto -> Unit
        }
        // Then clamp each axis to the device window.
        if (maxW != null && maxW > 0) {
            // Per-axis clamping can change the aspect ratio. For example, A3 width 3508 on a
            // 2550-wide window becomes 2550 while the height stays 4961.
            w = w.coerceAtMost(maxW)
        }
        if (maxH != null && maxH > 0) {
            h = h.coerceAtMost(maxH)
        }
        // 100 is a third of an inch. Anything narrower is rejected instead of being sent as a
        // region.
        if (w < 100 || h < 100) return null
        return w to h
    }

    companion object {
        /**
         * For example, A4 gives 210 mm → 2480.3 → 2480 and 297 mm → 3507.9 → 3508. Negative input
         * yields 0.
         */
        fun mmToThreeHundredths(mm: Double): Int = (mm / 25.4 * 300.0).roundToInt().coerceAtLeast(0)

        /** Sizes worth offering when we have no device capabilities to filter against. */
        val FALLBACK: List<EsclPaperSize> = listOf(
            Auto, A5, A4, A3, B5, B4, Letter, Legal, Tabloid,
        )

        /** All fixed sizes in declaration order. */
        fun allFixed(): List<EsclPaperSize> = entries.filter { it != Auto }
    }
}
