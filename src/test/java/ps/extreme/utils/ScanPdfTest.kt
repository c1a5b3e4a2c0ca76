/*
 * Builds a PDF from three generated JPEG pages and uses PDFBox to check that page i takes the size
 * of image i. It then checks that ScanPreview makes one thumbnail per PDF page, labelled with the
 * page number and the total.
 */
package ps.extreme.utils

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ps.extreme.utils.scan.escl.EsclClient
import ps.extreme.utils.scan.escl.EsclScanResult
import ps.extreme.utils.scan.escl.ScanPdf
import ps.extreme.utils.scan.escl.ScanPreview

@RunWith(AndroidJUnit4::class)
class ScanPdfTest {
    /**
     * Encodes a blank, all-black RGB image of the given pixel size as JPEG bytes, so the test
     * needs no image files.
     */
    private fun jpeg(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            .toByteArray()

    @Test
    fun threeJpegPagesMakeAThreePagePdfWithLabelledThumbnails() {
        val sizes = listOf(120 to 160, 200 to 100, 90 to 90)
        val pdf = ScanPdf.fromImagePages(sizes.map { (w, h) -> jpeg(w, h) })!!

        // Media boxes are read in PDF points, so equality means each page measures its image's
        // pixels one to one, in input order.
        Loader.loadPDF(pdf).use { doc ->
            assertEquals(sizes, doc.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() })
        }
        val thumbs = ScanPreview.thumbsFromResult(
            EsclScanResult(pdf, EsclClient.FORMAT_PDF, "scan.pdf"),
            null,
            ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir,
        )
        assertEquals(listOf("صفحة 1 من 3", "صفحة 2 من 3", "صفحة 3 من 3"), thumbs.map { it.label })
    }
}
