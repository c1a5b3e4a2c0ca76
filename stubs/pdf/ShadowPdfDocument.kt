// Stand-in for Android's native PDF writer (android.graphics.pdf.PdfDocument), which has no native
// side under Robolectric: a shadow whose pages draw into bitmaps and whose writeTo writes a real
// PDF through PDFBox, one page per finished page holding that page's pixels as an image.
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import dalvik.system.CloseGuard

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var realDocument: PdfDocument
    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        // Each page is a bitmap with one pixel per point of the page size, so text and shapes end
        // up as pixels. Android's PdfDocument records the drawing as PDF content instead.
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xFFFFFFFF.toInt())
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        val page = constructor.newInstance(Canvas(bitmap), pageInfo)
        current = page to bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        val open = current
        require(open != null && open.first === page) { "invalid page" }
        finished += page.info to open.second
        current = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = finished.map { it.first }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        PDDocument().use { doc ->
            finished.forEach { (info, bitmap) ->
                val w = info.pageWidth.toFloat()
                val h = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(w, h))
                doc.addPage(page)
                val image = LosslessFactory.createFromImage(doc, toImage(bitmap))
                PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, w, h) }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun close() {
        closed = true
        current = null
        ReflectionHelpers.getField<CloseGuard>(realDocument, "mCloseGuard").close()
    }

    private fun toImage(bitmap: Bitmap): BufferedImage {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB).apply {
            setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        }
    }
}
