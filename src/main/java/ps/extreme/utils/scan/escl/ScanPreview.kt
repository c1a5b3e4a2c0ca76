/*
 * Makes labelled preview bitmaps for a scan result. PDF results are written to a temporary file
 * and rendered with PdfRenderer. Multi-page image batches get one thumbnail per page, and any
 * other result gets a single thumbnail. Images decode with a power-of-two sample size so the
 * longer edge fits maxEdge, and at most maxPages thumbnails are returned.
 */
package ps.extreme.utils.scan.escl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

object ScanPreview {

    data class PageThumb(
        val bitmap: Bitmap,
        val pageIndex: Int,
        val pageCount: Int,
        val label: String,
    )

    fun thumbsFromResult(
        result: EsclScanResult,
        batch: EsclScanBatch?,
        cacheDir: File,
        maxPages: Int = 6,
        maxEdge: Int = 960,
    ): List<PageThumb> {
        val mime = result.mime.lowercase()
        if (mime.contains("pdf")) {
            return renderPdfPages(result.bytes, cacheDir, maxPages, maxEdge)
        }
        val pages = batch?.pages
        if (pages != null && pages.size > 1 && !result.mime.contains("pdf", ignoreCase = true)) {
            // pageCount keeps the full batch size even when the list is cut to maxPages. A page
            // that fails to decode gets an 8x8 grey placeholder, so positions stay aligned.
            return pages.take(maxPages).mapIndexed { i, p ->
                PageThumb(
                    bitmap = decodeScaled(p.bytes, maxEdge) ?: Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).also {
                        it.eraseColor(0xFFCCCCCC.toInt())
                    },
                    pageIndex = i + 1,
                    pageCount = pages.size,
                    label = "صفحة ${i + 1}",
                )
            }
        }
        /**
         * If this decode fails, there are no thumbnails at all.
         */
        val bmp = decodeScaled(result.bytes, maxEdge) ?: return emptyList()
        val count = batch?.pageCount ?: 1
        return listOf(
            PageThumb(
                bitmap = bmp,
                pageIndex = 1,
                pageCount = count,
                label = if (count > 1) "صفحة 1 من $count" else "معاينة",
            ),
        )
    }

    private fun decodeScaled(bytes: ByteArray, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the dimensions. A width or height that is not positive means
        // the bytes are not a decodable image.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        val longer = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles the sample until the longer edge fits. For a 2480x3508 image and maxEdge 960,
        // the checks are 3508, 1754 and 877, so the sample is 4 and the result is about 620x877.
        while (longer / sample > maxEdge) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample.coerceAtLeast(1) }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    private fun renderPdfPages(
        bytes: ByteArray,
        cacheDir: File,
        maxPages: Int,
        maxEdge: Int,
    ): List<PageThumb> {
        // PdfRenderer needs a seekable file descriptor, so the bytes are first written to a cache
        // file.
        val tmp = File(cacheDir, "scan-preview-${System.currentTimeMillis()}.pdf")
        return try {
            tmp.writeBytes(bytes)
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    val total = renderer.pageCount
                    val take = total.coerceAtMost(maxPages)
                    (0 until take).map { i ->
                        renderer.openPage(i).use { page ->
                            val scale = maxEdge / maxOf(page.width, page.height).toFloat().coerceAtLeast(1f)
                            val w = (page.width * scale).toInt().coerceAtLeast(1)
                            val h = (page.height * scale).toInt().coerceAtLeast(1)
                            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            // The bitmap is filled white because rendering draws over its existing
                            // contents, which would otherwise be transparent.
                            bitmap.eraseColor(0xFFFFFFFF.toInt())
                            page.render(
                                bitmap,
                                null,
                                null,
                                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                            )
                            PageThumb(
                                bitmap = bitmap,
                                pageIndex = i + 1,
                                pageCount = total,
                                label = "صفحة ${i + 1} من $total",
                            )
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Any failure, even partway through the pages, yields an empty list.
            emptyList()
        } finally {
            runCatching { tmp.delete() }
        }
    }
}
