/*
 * Tests the eSCL client against a MockWebServer whose dispatcher answers the capabilities path
 * with XML from caps and passes other requests to a per-test handler, 404 by default. Each request
 * is also logged as method, path and any InputSource named in its body, so tests can assert which
 * requests were made and in what order. serve must run before device is read, since the device
 * takes the server's port.
 */
package ps.extreme.utils

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ps.extreme.utils.scan.escl.EsclCapabilities
import ps.extreme.utils.scan.escl.EsclClient
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclScanOptions
import ps.extreme.utils.scan.escl.EsclSourceMode

@RunWith(AndroidJUnit4::class)
class EsclClientTest {
    private val server = MockWebServer()
    private val requests = mutableListOf<String>()

    @After
    fun stop() = server.shutdown()

    private fun serve(capabilities: String, handle: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body is cloned so reading it leaves it intact for the handler. The regex
                // takes the InputSource value, so a feeder post logs as "POST /eSCL/ScanJobs
                // Feeder", and trim drops the trailing space when no value is found.
                requests += "${request.method} ${request.path} ${request.body.clone().readUtf8().let { Regex("InputSource>(\\w+)<").find(it)?.groupValues?.get(1).orEmpty() }}".trim()
                return if (request.path == "/eSCL/ScannerCapabilities") MockResponse().setBody(capabilities) else handle(request)
            }
        }
        server.start()
    }

    private val device get() = EsclDevice(name = "scanner", host = "127.0.0.1", port = server.port)

    /**
     * The platen reports 2550 × 3300 three-hundredths of an inch and 100 and 300 dpi; extra goes
     * after the platen section, where tests add a feeder.
     */
    private fun caps(extra: String = "") = """
        <scan:ScannerCapabilities xmlns:scan="http://schemas.hp.com/imaging/escl/2011/05/03" xmlns:pwg="http://www.pwg.org/schemas/2010/12/sm">
          <pwg:MakeAndModel>Acme ScanJet 5000</pwg:MakeAndModel>
          <pwg:SerialNumber>SN-42</pwg:SerialNumber>
          <scan:Platen><scan:PlatenInputCaps>
            <scan:MaxWidth>2550</scan:MaxWidth><scan:MaxHeight>3300</scan:MaxHeight>
            <scan:DiscreteResolution><scan:XResolution>100</scan:XResolution><scan:YResolution>100</scan:YResolution></scan:DiscreteResolution>
            <scan:DiscreteResolution><scan:XResolution>300</scan:XResolution><scan:YResolution>300</scan:YResolution></scan:DiscreteResolution>
          </scan:PlatenInputCaps></scan:Platen>$extra
        </scan:ScannerCapabilities>
    """.trimIndent()

    @Test
    fun capabilitiesWithoutAFeederParseIntoTheirValues() {
        serve(caps())
        assertEquals(
            EsclCapabilities(
                makeAndModel = "Acme ScanJet 5000",
                serial = "SN-42",
                platen = true,
                adf = false,
                maxWidth300ths = 2550,
                maxHeight300ths = 3300,
                adfMaxWidth300ths = 2550,
                adfMaxHeight300ths = 3300,
                resolutions = listOf(100, 300),
            ),
            EsclClient().fetchCapabilities(device),
        )
    }

    @Test
    fun aFeederSectionReportsTheFeederAndItsOwnSizes() {
        serve(caps("<scan:Adf><scan:AdfSimplexInputCaps><scan:MaxWidth>2480</scan:MaxWidth><scan:MaxHeight>4200</scan:MaxHeight></scan:AdfSimplexInputCaps></scan:Adf>"))
        val caps = EsclClient().fetchCapabilities(device)
        assertEquals(true, caps.adf)
        assertEquals(2480 to 4200, caps.adfMaxWidth300ths to caps.adfMaxHeight300ths)
        assertEquals(2550 to 3300, caps.maxWidth300ths to caps.maxHeight300ths)
    }

    @Test
    fun probingTriesThePreferredPortFirst() {
        serve(caps())
        val found = EsclClient().probeHost("127.0.0.1", preferredPort = server.port)!!
        assertEquals(server.port, found.port)
        assertEquals("http://127.0.0.1:${server.port}/eSCL", found.baseUrl)
        assertEquals(listOf("GET /eSCL/ScannerCapabilities"), requests)
    }

    @Test
    fun autoFallsFromABusyFeederToThePlatenRetriesBusyPagesAndDeletesTheJob() {
        val page = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 50, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val documents = ArrayDeque(listOf(503, 200, 200, 404))
        serve(caps("<scan:Adf><scan:AdfSimplexInputCaps/></scan:Adf>")) { request ->
            when {
                request.method == "POST" && request.body.clone().readUtf8().contains(">Feeder<") -> MockResponse().setResponseCode(503)
                request.method == "POST" -> MockResponse().setResponseCode(201).setHeader("Location", "/eSCL/ScanJobs/j1")
                request.path == "/eSCL/ScanJobs/j1/NextDocument" -> when (val code = documents.removeFirst()) {
                    200 -> MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(page))
                    else -> MockResponse().setResponseCode(code)
                }
                request.method == "DELETE" -> MockResponse()
                else -> MockResponse().setResponseCode(404)
            }
        }

        val batch = EsclClient().scan(device, EsclScanOptions(sourceMode = EsclSourceMode.Auto))

        assertEquals(EsclSourceMode.Platen, batch.resolvedSource)
        assertEquals(2, batch.pageCount)
        assertEquals(EsclClient.FORMAT_PDF, batch.result.mime)
        val posts = requests.filter { it.startsWith("POST") }
        assertEquals(List(8) { "POST /eSCL/ScanJobs Feeder" } + "POST /eSCL/ScanJobs Platen", posts)
        assertEquals("DELETE /eSCL/ScanJobs/j1", requests.last())
    }
}
