/*
 * Groups the scanned pages, the source actually used and the output file.
 */
package ps.extreme.utils.scan.escl

data class EsclScanBatch(
    val pages: List<EsclPage>,
    val resolvedSource: EsclSourceMode,
    val result: EsclScanResult
) {
    /**
     * Computed from pages on each read, never stored.
     */
    val pageCount: Int
        get() = pages.size
}
