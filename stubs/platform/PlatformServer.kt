// Stand-in for the organisation's archive platform: the server side of the seven AgentApi
// endpoints, on 127.0.0.1, with state in memory and in its data folder. The platform's activation
// is a licence server, so this stand-in refuses every activation and issues no licence token; the
// other endpoints serve only a Bearer token listed under "licensedTokens" in the data folder's
// platform.json (the shipped data lists none), with an X-Machine-Id.
//   start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
//            -Dexec.mainClass=stubs.platform.PlatformServerKt -Dexec.args="8090 stubs/platform/data"
package stubs.platform

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okio.Buffer
import org.bouncycastle.crypto.generators.SCrypt

fun main(args: Array<String>) {
    val server = PlatformServer(File(args.getOrElse(1) { "stubs/platform/data" }))
    server.start(args.getOrNull(0)?.toInt() ?: 8090)
    println("Platform stand-in on ${server.baseUrl}")
}

/**
 * [dataDir] holds platform.json (licensed tokens, tenant, seat limit, policy, maintenance PIN,
 * revoked machines) and, optionally, scan-jobs.json: the queue of scan jobs, each with the
 * machineId it is for ("*" for any machine). Both are read on every request, so editing them takes effect at once.
 * Uploads are stored under dataDir/uploads.
 */
class PlatformServer(val dataDir: File) {
    private lateinit var http: HttpServer
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    val activationAttempts = CopyOnWriteArrayList<JsonObject>()
    val heartbeats = ConcurrentHashMap<String, Int>()
    val events = CopyOnWriteArrayList<JsonElement>()
    val scanners = ConcurrentHashMap<String, JsonElement>()
    val uploads = CopyOnWriteArrayList<JsonObject>()
    private val machinesSeen = ConcurrentHashMap.newKeySet<String>()
    private val completedJobs = ConcurrentHashMap.newKeySet<String>()
    private val salt = ByteArray(16).also(SecureRandom()::nextBytes)
    private val json = Json { prettyPrint = false }

    fun start(port: Int): PlatformServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val route = ex.requestMethod + " " + ex.requestURI.path.trimEnd('/')
        if (route == "POST /api/agent/activate") {
            activationAttempts += Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            return reply(ex, 403, error("التفعيل يتم عبر خادم الترخيص للمؤسسة؛ هذه المنصة البديلة لا تصدر رخصاً"))
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (bearer.isNullOrEmpty() || ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return reply(ex, 401, error("رمز الرخصة مفقود"))
        }
        val config = Json.parseToJsonElement(File(dataDir, "platform.json").readText()).jsonObject
        if (config["licensedTokens"]?.jsonArray?.none { it.jsonPrimitive.content == bearer } != false) {
            return reply(ex, 401, error("رمز الرخصة غير معروف لدى المنصة"))
        }
        val machineId = ex.requestHeaders.getFirst("X-Machine-Id")?.takeIf { it.isNotBlank() }
            ?: return reply(ex, 400, error("X-Machine-Id مفقود"))
        machinesSeen += machineId
        val revoked = config["revokedMachines"]?.jsonArray?.any { it.jsonPrimitive.content == machineId } == true
        when (route) {
            "GET /api/agent/policy" -> reply(ex, 200, policy(config, revoked))
            "POST /api/agent/heartbeat" -> reply(ex, 200, heartbeat(config, machineId, revoked, body(ex)))
            "POST /api/agent/events" -> {
                val list = body(ex)["events"]?.jsonArray.orEmpty()
                events += list
                reply(ex, 200, buildJsonObject { put("ok", true); put("accepted", list.size); put("skipped", 0) })
            }
            "POST /api/agent/watermark-token" -> reply(ex, 200, watermarkToken(body(ex)))
            "POST /api/agent/scan-upload" -> reply(ex, 200, scanUpload(ex, machineId))
            "POST /api/agent/scanners/sync" -> {
                val list = body(ex)["scanners"]?.jsonArray.orEmpty()
                scanners[machineId] = JsonPrimitive(list.toString())
                reply(ex, 200, buildJsonObject { put("ok", true); put("upserted", list.size) })
            }
            else -> reply(ex, 404, error("لا يوجد مسار $route"))
        }
    }

    private fun policy(config: JsonObject, revoked: Boolean): JsonObject = buildJsonObject {
        put("ok", true)
        if (revoked) {
            put("command", clearLicense())
            return@buildJsonObject
        }
        val policy = config.getValue("policy").jsonObject
        put("tenant", config.getValue("tenant"))
        put("featureEndpointDlp", policy["enforcement"]?.jsonPrimitive?.content.let { it != null && it != "disabled" })
        put("seats", seats(config))
        put("policy", policy)
        put("maintenanceVerifier", maintenanceVerifier(config))
    }

    private fun heartbeat(config: JsonObject, machineId: String, revoked: Boolean, beat: JsonObject): JsonObject =
        buildJsonObject {
            put("ok", true)
            if (revoked) {
                put("noticeAr", "أُلغي مقعد هذا الجهاز من المنصة")
                put("command", clearLicense())
                return@buildJsonObject
            }
            heartbeats.merge(machineId, 1, Int::plus)
            val policy = config.getValue("policy").jsonObject
            put("enforcement", policy["enforcement"] ?: JsonPrimitive("disabled"))
            put("policyVersion", policy["policyVersion"] ?: JsonPrimitive(0))
            put("seats", seats(config))
            put("serverTime", Instant.now().toString())
            put("scanJob", nextScanJob(machineId) ?: JsonNull)
            put("maintenanceVerifier", maintenanceVerifier(config))
            put("watermarkContext", buildJsonObject {
                put("labelAr", beat["labelAr"] ?: JsonNull)
                put("platform", "android")
                put("deviceModel", beat["deviceModel"] ?: JsonNull)
                put("fingerprintHash", sha256(beat["fingerprint"].toString()))
            })
        }

    /** The queue in scan-jobs.json, empty when the file is absent. */
    private fun scanJobs(): List<JsonObject> {
        val queue = File(dataDir, "scan-jobs.json").takeIf { it.exists() } ?: return emptyList()
        return Json.parseToJsonElement(queue.readText()).jsonArray.map { it.jsonObject }
    }

    private fun nextScanJob(machineId: String): JsonObject? =
        scanJobs().firstOrNull { job ->
            val forMachine = job["machineId"]?.jsonPrimitive?.content
            (forMachine == "*" || forMachine == machineId) && job.getValue("id").jsonPrimitive.content !in completedJobs
        }?.let { JsonObject(it - "machineId") }

    /** The correspondence that a queued scan job belongs to, sent back with the job's upload. */
    private fun correspondenceOf(jobId: String): String? =
        scanJobs().firstOrNull { it["id"]?.jsonPrimitive?.content == jobId }
            ?.get("correspondenceId")?.jsonPrimitive?.content

    private fun watermarkToken(request: JsonObject): JsonObject {
        val token = UUID.randomUUID().toString()
        val verifyUrl = "$baseUrl/verify/$token"
        val size = request["sizePx"]?.jsonPrimitive?.intOrNull ?: 72
        val matrix = QRCodeWriter().encode(verifyUrl, BarcodeFormat.QR_CODE, size, size)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return buildJsonObject {
            put("ok", true)
            put("token", token)
            put("verifyUrl", verifyUrl)
            put("issuedAt", Instant.now().toString())
            put("sizePx", size)
            put("qrPngBase64", Base64.getEncoder().encodeToString(png))
        }
    }

    private fun scanUpload(ex: HttpExchange, machineId: String): JsonObject {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val fields = mutableMapOf<String, String>()
        var file: Triple<String, String, ByteArray>? = null
        MultipartReader(Buffer().write(ex.requestBody.readBytes()), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (fileName != null) {
                    file = Triple(fileName, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
                } else {
                    fields[name] = bytes.decodeToString()
                }
            }
        }
        val (name, mime, bytes) = file ?: return error("لا يوجد ملف في الطلب")
        val fileId = UUID.randomUUID().toString()
        File(dataDir, "uploads").apply { mkdirs() }.resolve("$fileId-${name.replace('/', '_')}").writeBytes(bytes)
        val jobId = fields["jobId"]?.takeIf { it.isNotBlank() }
        jobId?.let { completedJobs += it }
        val record = buildJsonObject {
            put("ok", true)
            put("fileId", fileId)
            put("name", name)
            put("size", bytes.size)
            put("mime", mime)
            put("jobId", jobId)
            put("correspondenceId", jobId?.let(::correspondenceOf))
            put("machineId", machineId)
            put("source", fields["source"])
            put("deviceName", fields["deviceName"])
            put("noticeAr", if (jobId != null) "استُلم المسح وأُكمل طلب المنصة $jobId" else "استُلم الملف $name في سحابة المؤسسة")
        }
        uploads += record
        return record
    }

    private fun seats(config: JsonObject) = buildJsonObject {
        val max = config["seats"]?.jsonObject?.get("maxMachines")?.jsonPrimitive?.int
        put("used", machinesSeen.size)
        put("max", max)
        put("maxMachines", max)
    }

    /** scrypt of the data file's maintenance PIN, in the form the agent's MaintenancePin verifies. */
    private fun maintenanceVerifier(config: JsonObject): JsonElement {
        val pin = config["maintenancePin"]?.jsonPrimitive?.content ?: return JsonNull
        val hash = SCrypt.generate(pin.toByteArray(), salt, 16384, 8, 1, 32)
        return buildJsonObject {
            put("algo", "scrypt")
            put("salt", Base64.getEncoder().encodeToString(salt))
            put("hash", Base64.getEncoder().encodeToString(hash))
            put("n", 16384)
            put("r", 8)
            put("p", 1)
        }
    }

    private fun clearLicense() = buildJsonObject {
        put("type", "clear-license")
        put("reason", "أُلغي مقعد الجهاز")
        put("clearLicense", true)
    }

    private fun body(ex: HttpExchange): JsonObject =
        Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject

    private fun error(message: String) = buildJsonObject { put("ok", false); put("error", message) }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun reply(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = json.encodeToString(JsonObject.serializer(), body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
