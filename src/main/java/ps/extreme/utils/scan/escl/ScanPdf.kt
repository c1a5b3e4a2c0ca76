/*
 * Builds PDF bytes from scanned images, one image per page. The public entry points re-encode each
 * image as JPEG through recompressIfNeeded, keeping the raw bytes when that fails.
 * fromPreparedPages then decodes each image again and draws it onto a page sized to its pixels.
 * Bitmaps are recycled and the document closed in finally blocks, so native memory is freed even
 * on failure.
 */
package ps.extreme.utils.scan.escl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream

object ScanPdf {
    fun fromImageBytes(imageBytes: ByteArray, jpegQuality: Int = 78): ByteArray? {
        if (imageBytes.isEmpty()) return null
        // A null result means the bytes could not be decoded or compressed, so the original bytes
        // go on and may be skipped later.
        val recompressed = recompressIfNeeded(imageBytes, jpegQuality)
        return fromPreparedPages(listOf(recompressed ?: imageBytes))
    }

    // Each item is treated as one page.
    fun fromImagePages(pages: List<ByteArray>, jpegQuality: Int = 78): ByteArray? {
        if (pages.isEmpty()) return null
        // Empty items drop out, while undecodable ones keep their raw bytes.
        val prepared = pages.mapNotNull { page ->
            recompressIfNeeded(page, jpegQuality) ?: page.takeIf { it.isNotEmpty() }
        }
        if (prepared.isEmpty()) return null
        return fromPreparedPages(prepared)
    }

    fun recompressIfNeeded(imageBytes: ByteArray, quality: Int): ByteArray? {
        if (imageBytes.isEmpty()) return null
        // Out-of-range values are clamped: 20 becomes 40 and 100 becomes 95.
        val q = quality.coerceIn(40, 95)
        val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return null
        return try {
            val out = ByteArrayOutputStream()
            val ok = bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
            if (ok && out.size() != 0) out.toByteArray() else null
        } finally {
            if (!bmp.isRecycled) bmp.recycle()
        }
    }

    private fun fromPreparedPages(pages: List<ByteArray>): ByteArray? {
        val doc = PdfDocument()
        try {
            var written = 0
            for ((index, bytes) in pages.withIndex()) {
                // Undecodable items are skipped, but page numbers follow list position, so
                // skipping the second item leaves the third numbered 3.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                try {
                    val pageInfo = PdfDocument.PageInfo.Builder(
                        bmp.width.coerceAtLeast(1),
                        bmp.height.coerceAtLeast(1),
                        index + 1,
                    ).create()
                    val page = doc.startPage(pageInfo)
                    page.canvas.drawBitmap(bmp, 0f, 0f, null)
                    doc.finishPage(page)
                    written++
                } finally {
                    if (!bmp.isRecycled) bmp.recycle()
                }
            }
            // Returns null instead of a PDF with no pages.
            if (written == 0) return null
            val out = ByteArrayOutputStream()
            doc.writeTo(out)
            return out.toByteArray()
        } finally {
            doc.close()
        }
    }
}
