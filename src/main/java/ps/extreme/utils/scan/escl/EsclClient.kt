/*
 * Finds a scanner's eSCL endpoint on a host and runs scan jobs against it over blocking OkHttp
 * calls. Probing walks ordered sets of ports, schemes and root paths, and accepts the first
 * candidate whose ScannerCapabilities GET succeeds. A scan first resolves the device, then reads
 * its capabilities and builds an ordered list of input sources. For each source it clears old
 * jobs, posts ScanSettings through a ladder of simpler fallbacks, pulls pages from NextDocument,
 * deletes the job and assembles a JPEG, PNG or PDF result. Four HTTP clients (normal or probe,
 * plain or LAN HTTPS) are chosen per call by httpFor. Every call blocks, and some steps sleep, so
 * callers must stay off threads that cannot block.
 */
package ps.extreme.utils.scan.escl

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * eSCL (AirScan) client: probes hosts for a scanner endpoint, reads its capabilities
 * and runs scan jobs from the platen or the document feeder.
 */
class EsclClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build(),
) {
    /**
     * Derived from the main client, so it shares OkHttp's connection pool and dispatcher but has
     * short timeouts. An unreachable port therefore costs at most the 6-second call timeout per
     * candidate.
     */
    private val probeHttp = http.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * HTTPS counterpart of the probe client; httpFor returns it only when the device base URL is
     * https and probe is true.
     */
    private val probeHttpsLan = LanSsl.trustAllClient(probeHttp)

    /**
     * HTTPS counterpart of the main client, used for non-probe calls to https base URLs.
     */
    private val httpsLan = LanSsl.trustAllClient(http)

    /**
     * With the default port 80, probeHost tries ports in the order 80, 443, 8080, 8443, 9090,
     * 9095, 9100, since the set drops repeats.
     */
    fun probe(host: String, port: Int = 80): EsclDevice? =
        probeHost(host, port)

    /**
     * Returns the first candidate that answers, trying every port, then each scheme for that port,
     * then each root. Returns null if the host is blank after normalizing or if no candidate
     * answers.
     */
    fun probeHost(
        host: String,
        preferredPort: Int? = null,
        displayName: String? = null,
        serviceHint: String? = null,
        deepPortScan: Boolean = false,
        preferredRoot: String? = null,
    ): EsclDevice? {
        val normalizedHost = normalizeHost(host) ?: return null

        // Insertion order is the probing order, and the set keeps each port once no matter how
        // many lists add it.
        val ports = LinkedHashSet<Int>()
        // The 1..65535 check applies only to pref; the branch tests below look at the raw
        // preferredPort, so an out-of-range value still selects the explicit-port branch.
        val pref = preferredPort?.takeIf { it in 1..65535 }
        val prefIsIpp = pref != null && pref in IPP_LIKE_PORTS
        // An IPP-like preferred port is not tried first; in the deep branch it is appended after
        // all known ports.
        if (pref != null && !prefIsIpp) {
            ports.add(pref)
        }
        // An IPP-like preferred port or a deep scan widens the search to every known port.
        if (!deepPortScan && !prefIsIpp) {
            // An explicit, non-IPP port comes first, followed by the fixed preferred list.
            if (preferredPort != null) {
                ESCL_PREFERRED_PORTS.forEach { ports.add(it) }
                listOf(8080, 9090, 9095).forEach { ports.add(it) }
            } else {
                // With no preferred port, the candidates come only from EsclProfiles.PROBE_PORTS.
                EsclProfiles.PROBE_PORTS.forEach { ports.add(it) }
            }
        } else {
            ESCL_PREFERRED_PORTS.forEach { ports.add(it) }
            EsclProfiles.PROBE_PORTS.forEach { ports.add(it) }
            if (pref != null) {
                ports.add(pref)
            }
        }

        // A preferred root is tried before all others and gets a leading slash, e.g. "eSCL"
        // becomes "/eSCL".
        val roots = LinkedHashSet<String>()
        preferredRoot?.takeIf { it.isNotBlank() }?.let {
            val r = if (it.startsWith("/")) it else "/$it"
            roots.add(r)
        }
        // Uses the same test as the port branch: a deep scan or an IPP-like preferred port brings
        // in EsclProfiles.ESCL_ROOTS; otherwise a short fixed list is used.
        if (!deepPortScan && (preferredPort == null || preferredPort !in IPP_LIKE_PORTS)) {
            listOf("", "").forEach { roots.add(it) }
        } else {
            EsclProfiles.ESCL_ROOTS.forEach { roots.add(it) }
        }

        for (port in ports) {
            // The first scheme comes from LanSsl.schemeFor; the second is https for 443 or 8443
            // and http otherwise. The set collapses them when they agree, so each port gets one or
            // two schemes.
            val scheme = LanSsl.schemeFor(port, serviceHint)
            val schemes = linkedSetOf(
                scheme,
                when {
                    port == 443 || port == 8443 -> "https"
                    else -> "http"
                },
            )
            for (sch in schemes) {
                for (root in roots) {
                    // The name falls back to the normalized host when no usable display name is
                    // given.
                    val device = EsclDevice(
                        name = displayName?.takeIf { it.isNotBlank() } ?: normalizedHost,
                        host = normalizedHost,
                        port = port,
                        esclRoot = root,
                        vendor = EsclProfiles.guessVendor(displayName, normalizedHost),
                        serviceType = serviceHint,
                        scheme = sch,
                    )
                    // probe = true selects the short-timeout clients. Any exception is treated as
                    // a miss: connect failure, non-2xx status, or a body without eSCL markers.
                    if (runCatching { fetchCapabilities(device, probe = true) }.isSuccess) {
                        return device
                    }
                }
            }
        }
        return null
    }

    /**
     * If the device sits on an IPP-like port, try to find an eSCL endpoint on the same host.
     */
    fun preferEsclEndpoint(device: EsclDevice): EsclDevice {
        // Non-IPP devices are returned as they are, without any network traffic.
        if (device.port !in IPP_LIKE_PORTS) return device
        // A deep probe of the same host; port 80 comes first, and the device's current root is
        // tried before the standard roots.
        val probed = probeHost(
            host = device.host,
            preferredPort = 80,
            displayName = device.name,
            serviceHint = device.serviceType,
            deepPortScan = true,
            preferredRoot = device.esclRoot,
        )
        // When nothing answers, the original IPP-port device is kept, and enrichScanError later
        // adds the port hint to any failure.
        return probed ?: device
    }

    /**
     * Throws IOException on a non-2xx status or when the body has none of the marker strings;
     * probeHost depends on these throws to reject candidates.
     */
    fun fetchCapabilities(device: EsclDevice, probe: Boolean = false): EsclCapabilities {
        val url = device.baseUrl.trimEnd(*charArrayOf()) + "/ScannerCapabilities"
        val req = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/xml,text/xml,*/*")
            .build()
        val http = httpFor(device, probe)
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Capabilities HTTP ${resp.code}")
            // A missing body becomes an empty string, which then fails the marker check and
            // throws.
            val xml = resp.body?.string().orEmpty()
            // One case-insensitive marker out of the three is enough to accept the body.
            if (!xml.contains("ScannerCapabilities", ignoreCase = true) &&
                !xml.contains("scan:", ignoreCase = true) &&
                !xml.contains("MakeAndModel", ignoreCase = true)
            ) {
                throw IOException("Not an eSCL capabilities document")
            }
            return parseCapabilities(xml)
        }
    }

    fun scan(
        device: EsclDevice,
        options: EsclScanOptions = EsclScanOptions(),
        onPage: ((Int) -> Unit)? = null,
    ): EsclScanBatch {
        // Resolving the endpoint first means the capability fetch, job creation and error messages
        // all use the same device.
        val resolvedDevice = preferEsclEndpoint(device)
        // A capabilities failure is tolerated here. With null caps, Auto tries the feeder before
        // the platen and pickDpi keeps the clamped request.
        val caps = runCatching { fetchCapabilities(resolvedDevice) }.getOrNull()

        val attempts = resolveSourceAttempts(options.sourceMode, caps)
        var lastError: Exception? = null
        var sawEmptyFeeder = false

        // Each pair is a PWG source name and the mode reported in the returned batch.
        for ((pwgSource, resolvedMode) in attempts) {
            try {
                val batch = scanWithSource(resolvedDevice, options, pwgSource, resolvedMode, onPage, caps)
                if (batch.pages.isNotEmpty()) return batch
                if (pwgSource == "Feeder") {
                    sawEmptyFeeder = true
                }
            } catch (e: Exception) {
                lastError = e
                val msg = e.message.orEmpty()
                val feederEmpty = pwgSource == "Feeder" && (msg.contains("") || msg.contains("503") ||
                    msg.contains("empty", ignoreCase = true) || msg.contains("", ignoreCase = true))
                if (feederEmpty) sawEmptyFeeder = true

                val shouldTryNext = options.sourceMode == EsclSourceMode.Auto ||
                    options.sourceMode == EsclSourceMode.Feeder ||
                    feederEmpty ||
                    msg.contains("503") ||
                    msg.contains("")
                // A failure on the last pair is always rethrown with that pair's source name, so
                // after an exception the loop never falls through on its final attempt.
                if (!shouldTryNext || attempts.last() == (pwgSource to resolvedMode)) {
                    throw enrichScanError(e, resolvedDevice, pwgSource)
                }
            }
        }

        val err = lastError ?: IOException(
            if (sawEmptyFeeder) "المغذي فارغ ولم يُرجع الزجاج صفحة — ضع ورقة على الزجاج"
            else "لم تُرجع صفحات من الماسح",
        )
        // The source is null here, so enrichScanError adds only the URL and any port hint.
        throw enrichScanError(err, resolvedDevice, null)
    }

    /**
     * Always one colour page from the platen; PDF output is chosen when the format contains "pdf",
     * e.g. "application/pdf". Page data is dropped and only the assembled result is returned.
     */
    fun scanPlaten(
        device: EsclDevice,
        dpi: Int = 200,
        format: String = FORMAT_JPEG,
    ): EsclScanResult {
        val preferPdf = format.contains("pdf", ignoreCase = true)
        return scan(
            device,
            EsclScanOptions(
                sourceMode = EsclSourceMode.Platen,
                dpi = dpi,
                color = EsclColorMode.Color,
                maxPages = 1,
                preferPdf = preferPdf,
            ),
        ).result
    }

    @Deprecated(
        message = "Use scan(...)",
        replaceWith = ReplaceWith("scan(device, EsclScanOptions(sourceMode = EsclSourceMode.Platen))"),
    )
    /**
     * Kept for older callers; it always asks for JPEG.
     */
    fun scanPlatenJpeg(device: EsclDevice, dpi: Int = 200): EsclScanResult =
        scanPlaten(device, dpi, FORMAT_JPEG)

    /**
     * Gives the ordered sources to try. Example: Auto with caps that report no ADF gives only
     * Platen; Auto with unknown caps gives Feeder, then Platen.
     */
    private fun resolveSourceAttempts(
        mode: EsclSourceMode,
        caps: EsclCapabilities?,
    ): List<Pair<String, EsclSourceMode>> {
        val feederReported = caps?.adf == true
        return when (mode) {
            EsclSourceMode.Platen -> listOf("Platen" to EsclSourceMode.Platen)
            EsclSourceMode.Feeder -> {
                // Fails early only when capabilities are known and deny an ADF; unknown caps still
                // let the feeder be tried.
                if (caps != null && !caps.adf) throw IOException("الماسح لا يدعم المغذي (ADF)")
                listOf(
                    "Feeder" to EsclSourceMode.Feeder,
                    "Platen" to EsclSourceMode.Platen,
                )
            }
            EsclSourceMode.Auto -> buildList {
                if (feederReported || caps == null) {
                    add("Feeder" to EsclSourceMode.Feeder)
                }
                add("Platen" to EsclSourceMode.Platen)
            }
        }
    }

    /**
     * Keeps the original message and appends the base URL and user hints directly after it.
     * Example: a 503 on Feeder at port 631 gets the URL, the IPP port hint and the feeder 503
     * hint.
     */
    private fun enrichScanError(e: Exception, device: EsclDevice, source: String?): IOException {
        val base = e.message ?: e.toString()
        val extra = buildString {
            append(device.baseUrl)
            if (device.port in IPP_LIKE_PORTS) {
                append(" — المنفذ ${device.port} IPP؛ احذف الماسح وأضفه بالمنفذ 80.")
            }
            // A 503 takes priority over the source hints; a null source with no 503 gets no source
            // hint.
            if (base.contains("503")) {
                if (source == "Feeder") {
                    append(" ضع ورقاً في المغذي أو اختر الزجاج، وأعد تشغيل الماسح إن لزم.")
                } else {
                    append(" أعد تشغيل الماسح/الطابعة، احذف الجهاز من القائمة وأضفه بالمنفذ 80، واختر مقاس «تلقائي» والزجاج.")
                }
            } else if (source == "Feeder") {
                append(" تأكد من وجود ورق في المغذي.")
            } else if (source == "Platen") {
                append(" ضع الورقة على الزجاج وأغلق الغطاء.")
            }
        }
        return IOException("$base$extra")
    }

    /**
     * Runs one job on one source: picks settings, creates the job, collects pages and always
     * deletes the job afterward.
     */
    private fun scanWithSource(
        device: EsclDevice,
        options: EsclScanOptions,
        pwgSource: String,
        resolvedMode: EsclSourceMode,
        onPage: ((Int) -> Unit)?,
        capsHint: EsclCapabilities? = null,
    ): EsclScanBatch {
        // Reuses the capabilities fetched in scan when present, so a second GET happens only when
        // that fetch failed.
        val caps = capsHint ?: runCatching { fetchCapabilities(device) }.getOrNull()
        val dpi = pickDpi(options.dpi, caps)
        // Maps the colour option to the ColorMode values written into ScanSettings.
        val pwgColor = when (options.color) {
            EsclColorMode.Color -> "RGB24"
            EsclColorMode.Gray -> "Grayscale8"
            EsclColorMode.Bw -> "BlackAndWhite1"
        }

        val scanJobsUrl = device.baseUrl.trimEnd(*charArrayOf()) + "/ScanJobs"
        // A per-job client whose read timeout is 240 s instead of the base 120 s; the shared
        // clients are not changed.
        val http = httpFor(device, probe = false).newBuilder()
            .readTimeout(240, TimeUnit.SECONDS)
            .build()

        // Best effort: any failure while listing or deleting old jobs is swallowed.
        clearStaleScanJobs(http, device)

        val jobUrl = postScanJobWithFallbacks(
            http = http,
            device = device,
            scanJobsUrl = scanJobsUrl,
            options = options,
            pwgSource = pwgSource,
            pwgColor = pwgColor,
            dpi = dpi,
            caps = caps,
        )

        // The finally block sends DELETE to the job URL whether collection succeeds or throws;
        // errors from that DELETE are ignored.
        try {
            val pages = fetchAllDocuments(http, jobUrl, options.maxPages, onPage)
            // An empty page list becomes an exception, so in scan() an empty source counts as a
            // failure and the next source is tried.
            if (pages.isEmpty()) {
                throw IOException(
                    if (pwgSource == "Feeder") {
                        "المغذي فارغ أو لم تُرجع صفحات"
                    } else {
                        "لم يُرجع الماسح صفحة من الزجاج"
                    },
                )
            }
            return EsclScanBatch(
                pages,
                resolvedMode,
                assembleOutput(pages, options),
            )
        } finally {
            try {
                http.newCall(Request.Builder().url(jobUrl).delete().build()).execute().close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Lists ScanJobs, then deletes up to 10 job URLs found in the listing. The URL is built from
     * scheme, host, port and root rather than baseUrl, and a non-2xx status or a network error
     * ends the method silently.
     */
    private fun clearStaleScanJobs(http: OkHttpClient, device: EsclDevice) {
        val root = device.esclRoot.trim().let { if (it.startsWith("/")) it else "/$it" }.trimEnd(*charArrayOf())
        val listUrl = "${device.scheme}://${device.host}:${device.port}$root/ScanJobs"
        val xml = try {
            http.newCall(
                Request.Builder()
                    .url(listUrl)
                    .get()
                    .header("Accept", "application/xml,text/xml,*/*")
                    .build(),
            ).execute().use { resp ->
                if (!resp.isSuccessful) return
                resp.body?.string().orEmpty()
            }
        } catch (ignored: Exception) {
            return
        }
        try {
            // Picks up absolute job URLs, then bare job ids from any /ScanJobs/ path, which also
            // match inside those absolute URLs. The ids are rebuilt against this device, and
            // identical URLs are merged before the 10-URL cap.
            val abs = Regex("""https?://[^\s<"']+/ScanJobs/[A-Za-z0-9\-_.]+""")
                .findAll(xml)
                .map { it.value.trimEnd(*charArrayOf()) }
                .distinct()
                .toList()
            val ids = Regex("""/ScanJobs/([A-Za-z0-9\-_.]+)""")
                .findAll(xml)
                .mapNotNull { it.groupValues.getOrNull(1) }
                .distinct()
                .toList()
            val fromIds = ids.map { id -> "${device.scheme}://${device.host}:${device.port}$root/ScanJobs/$id" }
            (abs + fromIds).distinct().take(10).forEach { jobUrl ->
                try {
                    http.newCall(Request.Builder().url(jobUrl).delete().build()).execute().close()
                } catch (ignored: Exception) {
                }
            }
            // Skips the pause when the listing named no jobs.
            if (abs.isEmpty() && fromIds.isEmpty()) return
            // Give the device a moment to release the deleted jobs.
            Thread.sleep(450)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Clamps the request to 75..600, then snaps to the nearest reported resolution. Example: 250
     * with [150, 300, 600] gives 300. On a tie the first, lower value wins because the list is
     * sorted ascending: 225 with [150, 300] gives 150.
     */
    private fun pickDpi(requested: Int, caps: EsclCapabilities?): Int {
        val want = requested.coerceIn(75, 600)
        val supported = caps?.resolutions.orEmpty()
        if (supported.isEmpty()) return want
        return supported.minByOrNull { kotlin.math.abs(it - want) } ?: want
    }

    /**
     * Posts ScanSettings up to eight times with simpler settings each time, and returns the first
     * job URL the device accepts.
     */
    private fun postScanJobWithFallbacks(
        http: OkHttpClient,
        device: EsclDevice,
        scanJobsUrl: String,
        options: EsclScanOptions,
        pwgSource: String,
        pwgColor: String,
        dpi: Int,
        caps: EsclCapabilities?,
    ): String {
        data class Attempt(
            val region: Boolean,
            val dpi: Int,
            val color: String,
            val duplexOn: Boolean,
            val formatExt: Boolean,
            val includeIntent: Boolean,
            val pwgVersion: String,
            val contentType: String,
        )

        val duplex = options.duplex && pwgSource == "Feeder"
        // The first three attempts keep the chosen dpi and colour: region on, then region off,
        // then duplex off too. Later attempts drop the intent and use fixed dpi and colour with
        // older versions; two of them send application/xml, and the last goes back to
        // DocumentFormatExt.
        val attempts = listOf(
            Attempt(true, dpi, pwgColor, duplex, true, true, pwgVersion = "2.6", contentType = "text/xml"),
            Attempt(false, dpi, pwgColor, duplex, true, true, pwgVersion = "2.6", contentType = "text/xml"),
            Attempt(false, dpi, pwgColor, false, true, true, pwgVersion = "2.6", contentType = "text/xml"),
            Attempt(false, 300, "RGB24", false, false, false, pwgVersion = "2.0", contentType = "text/xml"),
            Attempt(false, 200, "Grayscale8", false, false, false, pwgVersion = "2.0", contentType = "text/xml"),
            Attempt(false, 200, "RGB24", false, false, false, pwgVersion = "2.0", contentType = "application/xml"),
            Attempt(false, 150, "Grayscale8", false, false, false, pwgVersion = "2.0", contentType = "application/xml"),
            Attempt(false, 300, "RGB24", false, true, false, pwgVersion = "2.1", contentType = "text/xml"),
        )

        var lastError: Exception? = null
        for ((index, a) in attempts.withIndex()) {
            // Before every retry, old jobs are cleared again and the loop waits 350 ms, so each
            // retry can add several seconds.
            if (index > 0) {
                clearStaleScanJobs(http, device)
                Thread.sleep(350)
            }
            // JPEG is always requested; PDF output is built later by assembleOutput. A scan region
            // is written only on the first attempt and only when the paper size isn't Auto.
            val xml = buildScanSettingsXml(
                dpi = a.dpi,
                documentFormat = FORMAT_JPEG,
                pwgSource = pwgSource,
                pwgColor = a.color,
                duplex = a.duplexOn,
                paperSize = if (a.region) options.paperSize else EsclPaperSize.Auto,
                orientation = if (a.region) options.orientation else EsclOrientation.Auto,
                caps = caps,
                includeRegion = a.region && options.paperSize != EsclPaperSize.Auto,
                useFormatExt = a.formatExt,
                includeIntent = a.includeIntent,
                pwgVersion = a.pwgVersion,
            )
            try {
                return postScanJob(http, device, scanJobsUrl, xml, a.contentType)
            } catch (e: Exception) {
                lastError = e
                // Reads the status from the "HTTP nnn" text that postScanJob puts in its message.
                // Failures with no code, such as network errors or a missing Location, are
                // retried; e.g. a 405 is not in the list and is rethrown at once.
                val code = Regex("""HTTP (\d+)""").find(e.message.orEmpty())?.groupValues?.getOrNull(1)?.toIntOrNull()
                val retryable = code == null || code in listOf(400, 403, 409, 415, 500, 503)
                if (!retryable) throw e
            }
        }
        // Reached only when all eight attempts failed with retryable errors.
        throw lastError ?: IOException("فشل إنشاء مهمة المسح")
    }

    /**
     * Accepts any 2xx status and requires a Location header, which is turned into an absolute job
     * URL.
     */
    private fun postScanJob(
        http: OkHttpClient,
        device: EsclDevice,
        scanJobsUrl: String,
        settingsXml: String,
        contentType: String = "text/xml",
    ): String {
        val body = settingsXml.toRequestBody("$contentType; charset=utf-8".toMediaType())
        val createReq = Request.Builder()
            .url(scanJobsUrl)
            .post(body)
            .header("Content-Type", contentType)
            .header("Accept", "application/xml,text/xml,*/*")
            .build()
        http.newCall(createReq).execute().use { resp ->
            if (resp.code != 201 && !resp.isSuccessful) {
                // Keeps at most 200 characters of the error body, placed after the "HTTP code"
                // text that the retry logic parses.
                val detail = resp.body?.string()?.take(200).orEmpty()
                throw IOException("ScanJobs HTTP ${resp.code}: $detail")
            }
            val location = resp.header("Location")
                ?: resp.header("location")
                ?: throw IOException("لا يوجد Location لوظيفة المسح")
            return normalizeJobUrl(device, location)
        }
    }

    /**
     * Pulls pages from NextDocument until maxPages is reached, a 404 or 410 arrives, or a body is
     * empty. maxPages is clamped to 1..100, so 0 still fetches one page.
     */
    private fun fetchAllDocuments(
        http: OkHttpClient,
        jobUrl: String,
        maxPages: Int,
        onPage: ((Int) -> Unit)?,
    ): List<EsclPage> {
        val pages = mutableListOf<EsclPage>()
        val nextUrl = "$jobUrl/NextDocument"
        var consecutive503 = 0
        val maxPagesClamped = maxPages.coerceIn(1, 100)
        while (pages.size < maxPagesClamped) {
            val docReq = Request.Builder()
                .url(nextUrl)
                .get()
                .header("Accept", "image/jpeg,image/png,application/pdf,*/*")
                .build()
            val more = http.newCall(docReq).execute().use { docResp ->
                when {
                    // 404 and 410 end the job normally, and the pages collected so far are
                    // returned.
                    docResp.code == 404 || docResp.code == 410 -> return pages
                    // 503 means the next page is not ready yet; wait and ask again.
                    docResp.code == 503 -> {
                        consecutive503++
                        if (consecutive503 > 8) throw IOException("NextDocument HTTP 503")
                        Thread.sleep(700)
                        true
                    }
                    !docResp.isSuccessful -> throw IOException("NextDocument HTTP ${docResp.code}")
                    else -> {
                        consecutive503 = 0
                        // An empty body ends collection without raising an error.
                        val bytes = docResp.body?.bytes() ?: byteArrayOf()
                        if (bytes.isEmpty()) return@use false
                        // Parameters are removed from the media type, e.g. "image/jpeg; q=1" gives
                        // "image/jpeg"; a missing header defaults to JPEG.
                        val mime = docResp.header("Content-Type")?.substringBefore(';')?.trim()
                            ?: FORMAT_JPEG
                        pages.add(
                            EsclPage(
                                bytes,
                                mime,
                                pages.size + 1,
                            ),
                        )
                        onPage?.invoke(pages.size)
                        true
                    }
                }
            }
            if (!more) break
        }
        return pages
    }

    /**
     * The file name carries the current epoch milliseconds. The image path returns only the first
     * page, while the PDF path combines all pages.
     */
    private fun assembleOutput(
        pages: List<EsclPage>,
        options: EsclScanOptions,
    ): EsclScanResult {
        val ts = System.currentTimeMillis()
        if (options.preferPdf) {
            // A single page that is already a PDF is passed through unchanged.
            if (pages.size == 1 && pages[0].mime.contains("pdf", true)) {
                return EsclScanResult(pages[0].bytes, FORMAT_PDF, "escl-scan-$ts.pdf")
            }
            // Image pages are recompressed through ScanPdf, keeping the original bytes when it
            // returns null; PDF pages are passed on as they are.
            val prepared = pages.map { page ->
                if (page.mime.contains("pdf", true)) page.bytes
                else ScanPdf.recompressIfNeeded(page.bytes, options.jpegQuality) ?: page.bytes
            }
            val pdf = ScanPdf.fromImagePages(prepared, options.jpegQuality)
                ?: throw IOException("تعذّر تحويل المسح إلى PDF")
            return EsclScanResult(pdf, FORMAT_PDF, "escl-scan-$ts.pdf")
        }
        val first = pages.first()
        val shrunk = ScanPdf.recompressIfNeeded(first.bytes, options.jpegQuality) ?: first.bytes
        // PNG is kept only for a single PNG page; otherwise the result is labelled JPEG, and the
        // extension follows the chosen type.
        val mime = if (first.mime.contains("png", true) && pages.size == 1) first.mime else FORMAT_JPEG
        val ext = if (mime.contains("png", true)) "png" else "jpg"
        return EsclScanResult(shrunk, mime, "escl-scan-$ts.$ext")
    }

    private fun normalizeJobUrl(device: EsclDevice, location: String): String {
        val loc = location.trim()
        if (loc.startsWith("http://") ||
            loc.startsWith("https://")
        ) {
            return loc
        }
        val scheme = device.scheme.ifBlank { LanSsl.schemeFor(device.port, device.serviceType) }
        return when {
            loc.startsWith("/") ->
                "$scheme://${device.host}:${device.port}$loc"
            else -> device.baseUrl.trimEnd(*charArrayOf()) + "/" + loc
        }
    }

    /**
     * Builds the ScanSettings document from string templates; the optional parts are empty strings
     * or fragments that start with their own newline and indent.
     */
    private fun buildScanSettingsXml(
        dpi: Int,
        documentFormat: String,
        pwgSource: String,
        pwgColor: String = "RGB24",
        duplex: Boolean = false,
        paperSize: EsclPaperSize = EsclPaperSize.Auto,
        orientation: EsclOrientation = EsclOrientation.Auto,
        caps: EsclCapabilities? = null,
        includeRegion: Boolean = true,
        useFormatExt: Boolean = true,
        includeIntent: Boolean = true,
        pwgVersion: String = "2.6",
    ): String {
        // Clamped again here because pickDpi can return a reported value above 600, e.g. 1200.
        val safeDpi = dpi.coerceIn(75, 600)
        // The Ext element uses the scan namespace; the fallback uses the pwg DocumentFormat
        // element.
        val formatXml = if (useFormatExt) {
            "<scan:DocumentFormatExt>$documentFormat</scan:DocumentFormatExt>"
        } else {
            "<pwg:DocumentFormat>$documentFormat</pwg:DocumentFormat>"
        }
        val duplexXml = if (duplex) {
            "\n              <scan:Duplex>true</scan:Duplex>"
        } else ""
        val intentXml = if (includeIntent) {
            "\n              <scan:Intent>Document</scan:Intent>"
        } else ""
        // The size limits come from the active source's capabilities, falling back to the other
        // source's when missing.
        val (maxW, maxH) = if (pwgSource == "Feeder") {
            (caps?.adfMaxWidth300ths ?: caps?.maxWidth300ths) to (caps?.adfMaxHeight300ths ?: caps?.maxHeight300ths)
        } else {
            (caps?.maxWidth300ths ?: caps?.adfMaxWidth300ths) to (caps?.maxHeight300ths ?: caps?.adfMaxHeight300ths)
        }
        // EsclPaperSize.region gives width and height in 1/300 inch, or null, in which case the
        // ScanRegions block is left out.
        val region = if (includeRegion) paperSize.region(orientation, maxW, maxH) else null
        val regionXml = if (region != null) {
            "\n              <pwg:ScanRegions>" +
                "\n                <pwg:ScanRegion>" +
                "\n                  <pwg:ContentRegionUnits>escl:ThreeHundredthsOfInches</pwg:ContentRegionUnits>" +
                "\n                  <pwg:XOffset>0</pwg:XOffset>" +
                "\n                  <pwg:YOffset>0</pwg:YOffset>" +
                "\n                  <pwg:Width>${region.first}</pwg:Width>" +
                "\n                  <pwg:Height>${region.second}</pwg:Height>" +
                "\n                </pwg:ScanRegion>" +
                "\n              </pwg:ScanRegions>"
        } else ""
        // trimIndent removes the shared indentation, so the XML declaration starts the document at
        // column 0.
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <scan:ScanSettings xmlns:scan="http://schemas.hp.com/imaging/escl/2011/05/03"
              xmlns:pwg="http://www.pwg.org/schemas/2010/12/sm">
              <pwg:Version>$pwgVersion</pwg:Version>$intentXml
              <pwg:InputSource>$pwgSource</pwg:InputSource>$duplexXml$formatXml
              <scan:XResolution>$safeDpi</scan:XResolution>
              <scan:YResolution>$safeDpi</scan:YResolution>
              <scan:ColorMode>$pwgColor</scan:ColorMode>$regionXml
            </scan:ScanSettings>
        """.trimIndent()
    }

    /**
     * Matches the first element with this local name under any prefix, attributes allowed.
     * Elements holding nested tags don't match, and blank text becomes null.
     */
    private fun parseTag(xml: String, localName: String): String? {
        val regex = Regex("""<(?:\w+:)?$localName[^>]*>([^<]+)</(?:\w+:)?$localName>""", RegexOption.IGNORE_CASE)
        return regex.find(xml)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Non-numeric, zero or negative values become null.
     */
    private fun parseIntTag(xml: String, localName: String): Int? =
        parseTag(xml, localName)?.toIntOrNull()?.takeIf { it > 0 }

    /**
     * Returns the raw inner XML up to the first matching close tag, across lines, or null if there
     * is none.
     */
    private fun parseSection(xml: String, tagName: String): String? {
        val regex = Regex("""<(?:\w+:)?$tagName[^>]*>(.*?)</(?:\w+:)?$tagName>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        return regex.find(xml)?.groupValues?.getOrNull(1)
    }

    /**
     * A missing or blank section gives a pair of nulls, which callers replace with document-wide
     * values.
     */
    private fun parseMaxIn(sectionXml: String?): Pair<Int?, Int?> {
        if (sectionXml.isNullOrBlank()) return null to null
        val w = parseMaxInLocal(sectionXml, "MaxWidth")
        val h = parseMaxInLocal(sectionXml, "MaxHeight")
        return w to h
    }

    private fun parseMaxInLocal(sectionXml: String, tag: String): Int? {
        val regex = Regex("""<(?:\w+:)?$tag[^>]*>([^<]+)</(?:\w+:)?$tag>""", RegexOption.IGNORE_CASE)
        return regex.find(sectionXml)?.groupValues?.getOrNull(1)?.trim()?.toIntOrNull()?.takeIf { it > 0 }
    }

    /**
     * Parses the capabilities with regexes instead of an XML parser, so tag order and namespace
     * prefixes don't matter.
     */
    private fun parseCapabilities(xml: String): EsclCapabilities {
        // Collects DocumentFormat and DocumentFormatExt values, removes duplicates, and falls back
        // to JPEG when none are found.
        val formatMatches = Regex(
            """<(?:\w+:)?DocumentFormat(?:Ext)?[^>]*>([^<]+)</(?:\w+:)?DocumentFormat(?:Ext)?>""",
            RegexOption.IGNORE_CASE,
        ).findAll(xml).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.distinct().toList()

        // An ADF counts as present if there is an Adf element (followed by whitespace, / or >) or
        // either Adf input-caps name appears anywhere.
        val hasAdf = Regex("""<(?:\w+:)?Adf[\s/>]""", RegexOption.IGNORE_CASE).containsMatchIn(xml) ||
            xml.contains("AdfSimplex", ignoreCase = true) ||
            xml.contains("AdfDuplex", ignoreCase = true)

        // The first section name found wins: Platen before PlatenInputCaps, and simplex before
        // duplex before Adf.
        val platenSection = parseSection(xml, "Platen")
            ?: parseSection(xml, "PlatenInputCaps")
        val adfSection = parseSection(xml, "AdfSimplexInputCaps")
            ?: parseSection(xml, "AdfDuplexInputCaps")
            ?: parseSection(xml, "Adf")

        // Missing per-source limits fall back to the first MaxWidth or MaxHeight anywhere in the
        // document.
        val (platenW, platenH) = parseMaxIn(platenSection)
        val (adfW, adfH) = parseMaxIn(adfSection)
        val genericW = parseIntTag(xml, "MaxWidth")
        val genericH = parseIntTag(xml, "MaxHeight")

        // Collects every XResolution, YResolution or Resolution value from the whole document,
        // keeps 75..1200, removes duplicates and sorts. Example: 2400, 300, 100, 300 gives [100,
        // 300].
        val resPattern = Regex(
            """<(?:\w+:)?(?:X|Y)?Resolution[^>]*>(\d+)</(?:\w+:)?(?:X|Y)?Resolution>""",
            RegexOption.IGNORE_CASE,
        )
        val resList = resPattern.findAll(xml)
            .mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }
            .filter { it in 75..1200 }
            .distinct()
            .sorted()
            .toList()

        // Positional arguments: the platen and duplex flags are just case-insensitive substring
        // checks on the whole document.
        return EsclCapabilities(
            parseTag(xml, "MakeAndModel") ?: parseTag(xml, "Manufacturer"),
            parseTag(xml, "SerialNumber"),
            xml.contains("Platen", ignoreCase = true),
            hasAdf,
            xml.contains("Duplex", ignoreCase = true),
            formatMatches.ifEmpty { listOf(FORMAT_JPEG) },
            platenW ?: genericW,
            platenH ?: genericH,
            adfW ?: genericW,
            adfH ?: genericH,
            resList,
        )
    }

    /**
     * The scheme is read from baseUrl, not device.scheme.
     */
    private fun httpFor(device: EsclDevice, probe: Boolean): OkHttpClient {
        val secure = device.baseUrl.startsWith("https://", ignoreCase = true)
        if (!secure) return if (probe) probeHttp else http
        return if (probe) probeHttpsLan else httpsLan
    }

    private fun normalizeHost(host: String): String? =
        host.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
            .substringBefore('%')
            .trim()
            .takeIf { it.isNotBlank() }

    companion object {
        const val FORMAT_JPEG = "image/jpeg"
        const val FORMAT_PDF = "application/pdf"

        /**
         * 631 is the well-known IPP port and 515 the LPD port; devices on these ports trigger a
         * deep endpoint search and a port hint in errors.
         */
        val IPP_LIKE_PORTS: Set<Int> = setOf(631, 515)

        /**
         * The order here is the probing order whenever this array leads the port set.
         */
        val ESCL_PREFERRED_PORTS: IntArray = intArrayOf(80, 443, 8080, 8443, 9090, 9095, 9100)
    }
}
