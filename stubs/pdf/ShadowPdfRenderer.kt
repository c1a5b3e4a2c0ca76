// Stand-in for Android's native PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which
// has no native side under Robolectric: shadows that open the descriptor's PDF with PDFBox and
// rasterise a page, scaled to the given bitmap.
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() {
        document.close()
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: PDDocument
        private var index = 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<ShadowPdfRenderer>(renderer).document
            this.index = index
        }

        @Implementation
        fun getIndex(): Int = index

        @Implementation
        fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

        @Implementation
        fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            // destClip, transform and renderMode are ignored here, and the page is scaled to the
            // bitmap's width, keeping its aspect ratio, then cut to the bitmap. Android applies
            // the given clip and transform and, when transform is null, scales the page to fill
            // the whole bitmap.
            val scale = destination.width / document.getPage(index).mediaBox.width
            val image = PDFRenderer(document).renderImage(index, scale)
            val w = minOf(image.width, destination.width)
            val h = minOf(image.height, destination.height)
            val pixels = image.getRGB(0, 0, w, h, null, 0, w)
            destination.setPixels(pixels, 0, w, 0, 0, w, h)
        }

        @Implementation
        fun close() = Unit
    }
}
