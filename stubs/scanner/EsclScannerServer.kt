// Stand-in for an eSCL (AirScan) network scanner, a device: ScannerCapabilities, ScanJobs
// create/list/delete and NextDocument on 127.0.0.1. Each page is a JPEG drawn at the job's
// resolution, colour mode and region, with its page number. The platen gives one page; the
// feeder holds `sheets` sheets and answers 503 when empty, as eSCL scanners do.
//   start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
//            -Dexec.mainClass=stubs.scanner.EsclScannerServerKt -Dexec.args="8095 3"
package stubs.scanner

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * Serves a fake eSCL scanner over the JDK HTTP server, with defaults of port 8095 and 3 feeder
 * sheets when no arguments are given. Requests are routed by method and path: a posted
 * ScanSettings body becomes a Job kept in a concurrent map, and each NextDocument call renders one
 * JPEG until that job's page count is reached.
 */
fun main(args: Array<String>) {
    val server = EsclScannerServer(feederSheets = args.getOrNull(1)?.toInt() ?: 3)
    server.start(args.getOrNull(0)?.toInt() ?: 8095)
    println("eSCL scanner stand-in on http://127.0.0.1:${server.port}/eSCL")
}

class EsclScannerServer(private val feederSheets: Int) {
    private class Job(val source: String, val dpi: Int, val colorMode: String, val width: Int, val height: Int, val pages: Int) {
        var served = 0
    }

    private lateinit var http: HttpServer
    private val jobs = ConcurrentHashMap<String, Job>()
    val port: Int get() = http.address.port

    /** Every ScanSettings document the scanner accepted, newest last. */
    val acceptedSettings = mutableListOf<String>()

    fun start(port: Int): EsclScannerServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/eSCL") { ex -> try { handle(ex) } finally { ex.close() } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/eSCL").trimEnd('/')
        val jobId = Regex("""^/ScanJobs/([^/]+)""").find(path)?.groupValues?.get(1)
        when {
            // A real eSCL scanner also serves /eSCL/ScannerStatus, but here that request falls
            // through to 404.
            ex.requestMethod == "GET" && path == "/ScannerCapabilities" -> reply(ex, 200, "text/xml", CAPABILITIES.toByteArray())
            ex.requestMethod == "GET" && path == "/ScanJobs" -> reply(
                ex, 200, "text/xml",
                jobs.keys.joinToString("", "<scan:Jobs>", "</scan:Jobs>") {
                    "<scan:JobInfo><pwg:JobUri>/eSCL/ScanJobs/$it</pwg:JobUri></scan:JobInfo>"
                }.toByteArray(),
            )
            ex.requestMethod == "POST" && path == "/ScanJobs" -> createJob(ex)
            ex.requestMethod == "DELETE" && jobId != null ->
                reply(ex, if (jobs.remove(jobId) != null) 200 else 404, "text/plain", ByteArray(0))
            ex.requestMethod == "GET" && jobId != null && path.endsWith("/NextDocument") -> nextDocument(ex, jobId)
            else -> reply(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun createJob(ex: HttpExchange) {
        val settings = ex.requestBody.readBytes().decodeToString()
        fun tag(name: String) = Regex("""<(?:\w+:)?$name>([^<]*)</(?:\w+:)?$name>""").find(settings)?.groupValues?.get(1)?.trim()
        val source = tag("InputSource") ?: "Platen"
        // Every Feeder job gets all feederSheets pages, and the sheet count never goes down, so
        // the feeder does not empty after a scan as a real document feeder does. The 503 comes
        // only when the server was started with 0 sheets.
        if (source == "Feeder" && feederSheets == 0) return reply(ex, 503, "text/plain", "ADF empty".toByteArray())
        acceptedSettings += settings
        val id = UUID.randomUUID().toString()
        // Unlike a real scanner, only XResolution is read, and it scales both axes. YResolution,
        // region offsets and the requested document format are ignored, so the output is always
        // JPEG.
        jobs[id] = Job(
            source = source,
            dpi = tag("XResolution")?.toIntOrNull() ?: 300,
            colorMode = tag("ColorMode") ?: "RGB24",
            width = tag("Width")?.toIntOrNull() ?: if (source == "Feeder") ADF_WIDTH else PLATEN_WIDTH,
            height = tag("Height")?.toIntOrNull() ?: if (source == "Feeder") ADF_HEIGHT else PLATEN_HEIGHT,
            pages = if (source == "Feeder") feederSheets else 1,
        )
        ex.responseHeaders.add("Location", "/eSCL/ScanJobs/$id")
        reply(ex, 201, "text/plain", ByteArray(0))
    }

    private fun nextDocument(ex: HttpExchange, jobId: String) {
        val job = jobs[jobId] ?: return reply(ex, 404, "text/plain", ByteArray(0))
        if (job.served >= job.pages) return reply(ex, 404, "text/plain", ByteArray(0))
        job.served++
        reply(ex, 200, "image/jpeg", renderPage(job, job.served))
    }

    /** A white sheet at the job's size (1/300 inch) and resolution, a frame and the page number. */
    private fun renderPage(job: Job, pageNumber: Int): ByteArray {
        val w = (job.width * job.dpi / 300).coerceAtLeast(16)
        val h = (job.height * job.dpi / 300).coerceAtLeast(16)
        val type = if (job.colorMode == "RGB24") BufferedImage.TYPE_INT_RGB else BufferedImage.TYPE_BYTE_GRAY
        val image = BufferedImage(w, h, type)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.color = if (job.colorMode == "RGB24") Color(0x1F, 0x3D, 0x8B) else Color.BLACK
        val stroke = (w / 60).coerceAtLeast(2)
        g.fillRect(0, 0, w, stroke); g.fillRect(0, h - stroke, w, stroke)
        g.fillRect(0, 0, stroke, h); g.fillRect(w - stroke, 0, stroke, h)
        drawNumber(g, pageNumber, w / 8, h / 8, (h / 6).coerceAtLeast(10))
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Seven-segment digits, so no font is needed. */
    private fun drawNumber(g: Graphics2D, number: Int, left: Int, top: Int, height: Int) {
        val segments = listOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)
        val w = height / 2
        val t = (height / 10).coerceAtLeast(1)
        number.toString().forEachIndexed { i, c ->
            val x = left + i * (w + 2 * t)
            val bits = segments[c - '0']
            val rects = listOf(
                intArrayOf(x, top, w, t), intArrayOf(x + w - t, top, t, height / 2), intArrayOf(x + w - t, top + height / 2, t, height / 2),
                intArrayOf(x, top + height - t, w, t), intArrayOf(x, top + height / 2, t, height / 2), intArrayOf(x, top, t, height / 2),
                intArrayOf(x, top + height / 2 - t / 2, w, t),
            )
            rects.forEachIndexed { s, r -> if (bits shr s and 1 == 1) g.fillRect(r[0], r[1], r[2], r[3]) }
        }
    }

    private fun reply(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private companion object {
        const val PLATEN_WIDTH = 2550
        const val PLATEN_HEIGHT = 3508
        const val ADF_WIDTH = 2550
        const val ADF_HEIGHT = 4200

        val CAPABILITIES = """
            <?xml version="1.0" encoding="UTF-8"?>
            <scan:ScannerCapabilities xmlns:scan="http://schemas.hp.com/imaging/escl/2011/05/03" xmlns:pwg="http://www.pwg.org/schemas/2010/12/sm">
              <pwg:Version>2.6</pwg:Version>
              <pwg:MakeAndModel>Stand-in eSCL Scanner</pwg:MakeAndModel>
              <pwg:SerialNumber>STUB-0001</pwg:SerialNumber>
              <scan:Platen><scan:PlatenInputCaps>
                <scan:MinWidth>16</scan:MinWidth><scan:MaxWidth>$PLATEN_WIDTH</scan:MaxWidth>
                <scan:MinHeight>16</scan:MinHeight><scan:MaxHeight>$PLATEN_HEIGHT</scan:MaxHeight>
                <scan:SettingProfiles><scan:SettingProfile>
                  <scan:ColorModes><scan:ColorMode>RGB24</scan:ColorMode><scan:ColorMode>Grayscale8</scan:ColorMode><scan:ColorMode>BlackAndWhite1</scan:ColorMode></scan:ColorModes>
                  <scan:DocumentFormats><pwg:DocumentFormat>image/jpeg</pwg:DocumentFormat><scan:DocumentFormatExt>image/jpeg</scan:DocumentFormatExt></scan:DocumentFormats>
                  <scan:SupportedResolutions><scan:DiscreteResolutions>
                    <scan:DiscreteResolution><scan:XResolution>75</scan:XResolution><scan:YResolution>75</scan:YResolution></scan:DiscreteResolution>
                    <scan:DiscreteResolution><scan:XResolution>150</scan:XResolution><scan:YResolution>150</scan:YResolution></scan:DiscreteResolution>
                    <scan:DiscreteResolution><scan:XResolution>300</scan:XResolution><scan:YResolution>300</scan:YResolution></scan:DiscreteResolution>
                  </scan:DiscreteResolutions></scan:SupportedResolutions>
                </scan:SettingProfile></scan:SettingProfiles>
              </scan:PlatenInputCaps></scan:Platen>
              <scan:Adf><scan:AdfSimplexInputCaps>
                <scan:MinWidth>16</scan:MinWidth><scan:MaxWidth>$ADF_WIDTH</scan:MaxWidth>
                <scan:MinHeight>16</scan:MinHeight><scan:MaxHeight>$ADF_HEIGHT</scan:MaxHeight>
              </scan:AdfSimplexInputCaps></scan:Adf>
            </scan:ScannerCapabilities>
        """.trimIndent()
    }
}
