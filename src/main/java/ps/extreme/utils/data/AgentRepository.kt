/*
 * Holds the agent's view of its license, policy, heartbeat and pending scan job as an observable
 * snapshot, and performs the server calls that change it: activation, policy fetch, heartbeat,
 * scanner sync, watermark token, event upload and scan upload. SecureStore is the durable copy.
 * Each call writes its results to the store first and then copies them into the snapshot. Every
 * network method except code activation first needs a stored license token and machine id, and
 * returns an Err without a request when either is missing. Failures come back as AgentResult.Err,
 * with the message taken from the reply body, then the parsed error body, then fixed text. Helpers
 * decode the cached policy JSON when the snapshot has no policy, so watermark and interval logic
 * works before any fetch succeeds.
 */
package ps.extreme.utils.data

import android.content.Context
import android.os.Build
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ps.extreme.utils.data.api.AgentApi
import ps.extreme.utils.data.api.AgentApiFactory
import ps.extreme.utils.data.model.ActivateRequest
import ps.extreme.utils.data.model.AgentEvent
import ps.extreme.utils.data.model.AgentSnapshot
import ps.extreme.utils.data.model.ApiErrorBody
import ps.extreme.utils.data.model.EndpointPolicy
import ps.extreme.utils.data.model.EventsRequest
import ps.extreme.utils.data.model.HeartbeatRequest
import ps.extreme.utils.data.model.PendingScanJob
import ps.extreme.utils.data.model.PolicyResponse
import ps.extreme.utils.data.model.ScanUploadResponse
import ps.extreme.utils.data.model.ScannerSyncItem
import ps.extreme.utils.data.model.ScannerSyncRequest
import ps.extreme.utils.data.model.WatermarkTokenRequest
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.service.ScanRequestLauncher

/**
 * The store passed in is the only persistent state; the snapshot, the last heartbeat policy
 * version and the api client are all rebuilt from it or from server replies.
 */
class AgentRepository(
    private val store: SecureStore,
) {
    /**
     * Starts as a default AgentSnapshot until refreshLocal replaces it, so collectors can see
     * empty values at first.
     */
    private val _snapshot = MutableStateFlow(AgentSnapshot())
    val snapshot: StateFlow<AgentSnapshot> = _snapshot.asStateFlow()

    /** The policy version the last successful heartbeat reported, for the service to compare. */
    var beatPolicyVersion: Int? = null
        private set

    /**
     * Replay is zero, so a request made while nobody collects is dropped. The one-slot buffer lets
     * tryEmit succeed from non-suspending code while a collector is still busy with the previous
     * value.
     */
    private val _openNetworkScanners = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val openNetworkScanners: SharedFlow<String> = _openNetworkScanners.asSharedFlow()

    fun requestOpenNetworkScanners(jobId: String = "") {
        // A blank or omitted job id is sent as the fixed word "pending", so collectors never
        // receive an empty string.
        _openNetworkScanners.tryEmit(jobId.ifBlank { "pending" })
    }

    /**
     * The lambda reads the store each time it runs, so a machine id created later is picked up
     * without rebuilding. A changed server URL needs rebuildApi, because the URL is read only
     * here.
     */
    private var api: AgentApi = AgentApiFactory.create(store.serverUrl) { store.machineId.orEmpty() }

    /**
     * Replaces the whole snapshot from the store. Tenant and seats become null and pendingScanJob
     * goes back to its default, so values learned only from the server are lost until the next
     * fetch or heartbeat.
     */
    fun refreshLocal(
        context: Context,
        overlayPermitted: Boolean = false,
        overlayActive: Boolean = false,
    ) {
        val machineId = MachineIdProvider.getOrCreate(context, store)
        // Null when no policy is cached or the cached JSON no longer decodes; every policy-derived
        // field below then falls back.
        val policy = decodePolicy(store.lastPolicyJson)
        // Enforcement prefers the stored heartbeat value, then the cached policy, then "disabled".
        // For example, a null stored value with policy enforcement "active" gives "active". In
        // this first pass, featureEndpointDlp is true only when a policy decoded and the stored
        // enforcement is "active" or "monitor-only".
        _snapshot.value = AgentSnapshot(
            serverUrl = store.serverUrl,
            machineId = machineId,
            activated = store.isActivated(),
            customerNameAr = store.customerNameAr,
            enforcement = store.lastEnforcement ?: policy?.enforcement ?: "disabled",
            featureEndpointDlp = policy != null &&
                (store.lastEnforcement == "active" || store.lastEnforcement == "monitor-only"),
            lastHeartbeatIso = store.lastHeartbeatIso,
            lastPolicyVersionIso = policy?.issuedAt,
            lastError = store.lastError,
            policy = policy,
            tenant = null,
            seats = null,
            overlayPermitted = overlayPermitted,
            overlayActive = overlayActive,
            hasLocalQr = !store.lastQrPngBase64.isNullOrBlank(),
            settingsCloudUnlocked = policy?.agentMobile?.settingsUnlocked == true,
            powerSaveMode = store.powerSaveMode,
            heartbeatSeconds = computeHeartbeatSeconds(policy),
            overlayRefreshSeconds = computeOverlayRefreshSeconds(policy),
        )
        // Second pass that can only widen the DLP flag: an enabled desktop watermark or screenshot
        // audit in the cached policy turns it on, even when enforcement alone did not.
        if (policy != null) {
            _snapshot.update { s ->
                s.copy(
                    featureEndpointDlp = s.featureEndpointDlp ||
                        policy.desktopWatermark?.enabled == true ||
                        policy.screenshotAudit?.enabled == true,
                )
            }
        }
        // Rebuilt last so that a server URL changed in the store since construction takes effect
        // for the next call.
        rebuildApi()
    }

    fun updateOverlayFlags(permitted: Boolean, active: Boolean) {
        _snapshot.update { it.copy(overlayPermitted = permitted, overlayActive = active) }
    }

    fun setServerUrl(url: String) {
        // A blank URL is replaced by a fixed default. The store is written before rebuildApi
        // because the rebuild reads the URL back from the store.
        store.serverUrl = url.ifBlank { "https://platform.example" }
        rebuildApi()
        _snapshot.update { it.copy(serverUrl = store.serverUrl) }
    }

    /**
     * Exchanges an activation code for a license token. The outcome is written both to the store
     * and the snapshot, and errors are recorded in both places too.
     */
    suspend fun activateWithCode(context: Context, code: String, labelAr: String?): AgentResult<Unit> {
        val machineId = MachineIdProvider.getOrCreate(context, store)
        // Rebuilt before the request so activation goes to whatever URL is currently stored.
        rebuildApi()
        try {
            val resp = api.activate(
                ActivateRequest(
                    code = code.trim(),
                    machineId = machineId,
                    labelAr = labelAr?.trim()?.takeIf { it.isNotEmpty() },
                    platform = "android",
                    agentVersion = "1.0.24",
                    deviceModel = Build.MODEL,
                    fingerprint = DeviceFingerprintCollector.collect(context),
                ),
            )
            val body = resp.body()
            // Success needs all three: an HTTP success code, ok == true in the body, and a
            // non-blank token. A 200 reply without a token falls through to the error path.
            if (resp.isSuccessful && body?.ok == true && !body.token.isNullOrBlank()) {
                store.licenseToken = body.token
                store.customerNameAr = body.customerNameAr
                store.deviceLabelAr = labelAr?.trim()?.takeIf { it.isNotEmpty() }
                store.lastError = null
                _snapshot.update {
                    it.copy(
                        activated = true,
                        customerNameAr = body.customerNameAr,
                        machineId = machineId,
                        lastError = null,
                        seats = body.seats,
                        featureEndpointDlp = body.endpointDlp,
                    )
                }
                // Registers the device with an empty scanner list right after activation. Its
                // result is discarded, so a sync failure never turns a successful activation into
                // an error.
                runCatching { syncScannersToCloud(emptyList()) }
                return AgentResult.Ok(Unit)
            }
            // Message precedence is the body's error, then the error body parsed by parseError,
            // then fixed text that includes the HTTP status code.
            val msg = body?.error ?: parseError(resp.errorBody()?.string()) ?: "فشل التفعيل (${resp.code()})"
            store.lastError = msg
            _snapshot.update { it.copy(lastError = msg) }
            return AgentResult.Err(msg, resp.code())
        } catch (e: Exception) {
            // Connection and parsing exceptions carry no status code, so the Err is built without
            // one.
            val msg = e.message ?: "تعذر الاتصال بالمنصة"
            store.lastError = msg
            _snapshot.update { it.copy(lastError = msg) }
            return AgentResult.Err(msg)
        }
    }

    /**
     * Only checks the shape of the token: it must contain exactly two dots after trimming, so
     * "a.b.c" passes and "a.b" is rejected. No server call is made, and seats, policy and
     * enforcement are left unchanged.
     */
    fun activateWithJwt(token: String, customerHint: String? = null): AgentResult<Unit> {
        val t = token.trim()
        if (t.count { it == '.' } != 2) {
            return AgentResult.Err("صيغة رمز الرخصة غير صالحة (يُتوقّع JWT).")
        }
        store.licenseToken = t
        // A blank hint keeps the previously stored customer name rather than clearing it.
        if (!customerHint.isNullOrBlank()) store.customerNameAr = customerHint
        store.lastError = null
        _snapshot.update {
            it.copy(activated = true, customerNameAr = store.customerNameAr, lastError = null)
        }
        return AgentResult.Ok(Unit)
    }

    /**
     * Downloads the current policy, caches it as JSON and derives the snapshot's policy fields
     * from it. A clear-license command in the reply ends the local activation.
     */
    suspend fun fetchPolicy(): AgentResult<PolicyResponse> {
        val token = store.licenseToken ?: return AgentResult.Err("الرخصة غير مفعّلة")
        val machineId = store.machineId ?: return AgentResult.Err("معرّف الجهاز غير جاهز")
        try {
            val resp = api.policy("Bearer $token", machineId, machineId)
            val body = resp.body()
            if (resp.isSuccessful && body?.ok == true) {
                // Even on a successful reply, a clear-license command wipes the local license and
                // the call reports an Err instead of the policy.
                if (body.command?.clearLicense == true) {
                    clearLicenseLocal("أمر قطع من المنصة: ${body.command.reason.orEmpty()}")
                    return AgentResult.Err(body.command.reason ?: "تم قطع الربط")
                }
                // When ok is true the policy is assumed present; if it is absent, the exception
                // thrown here ends in the catch below. The policy is re-encoded so that
                // refreshLocal and decodePolicy can restore it later.
                val json = AgentApiFactory.getJson().encodeToString(
                    EndpointPolicy.serializer(),
                    body.policy!!,
                )
                store.lastPolicyJson = json
                store.lastEnforcement = body.policy.enforcement
                store.lastError = null
                store.saveMaintenanceVerifier(body.maintenanceVerifier)
                body.watermarkContext?.let { store.saveWatermarkContext(it) }
                // Intervals are computed from the new policy plus the current power-save setting,
                // matching what refreshLocal would compute from the cache.
                _snapshot.update {
                    it.copy(
                        policy = body.policy,
                        enforcement = body.policy.enforcement,
                        seats = body.seats,
                        tenant = body.tenant,
                        featureEndpointDlp = body.featureEndpointDlp,
                        lastPolicyVersionIso = body.policy.issuedAt,
                        lastError = null,
                        settingsCloudUnlocked = body.policy.agentMobile?.settingsUnlocked == true,
                        heartbeatSeconds = computeHeartbeatSeconds(body.policy),
                        overlayRefreshSeconds = computeOverlayRefreshSeconds(body.policy),
                    )
                }
                return AgentResult.Ok(body)
            }
            val msg = body?.error ?: parseError(resp.errorBody()?.string()) ?: "فشل جلب السياسة"
            store.lastError = msg
            // A clear-license command is still honoured when the reply is not ok; in that case the
            // local license is wiped and the Err keeps the status code.
            handleCommand(body?.command?.clearLicense == true)
            return AgentResult.Err(msg, resp.code())
        } catch (e: Exception) {
            // Unlike activation, failures here update only the store's lastError; the snapshot
            // shows the error after the next refreshLocal.
            val msg = e.message ?: "تعذر جلب السياسة"
            store.lastError = msg
            return AgentResult.Err(msg)
        }
    }

    /**
     * Sends a heartbeat and returns a pending scan job only the first time its id is seen. A
     * repeat of the same job, or no job at all, returns Ok(null).
     */
    suspend fun heartbeat(): AgentResult<PendingScanJob?> {
        val token = store.licenseToken ?: return AgentResult.Err("الرخصة غير مفعّلة")
        val machineId = store.machineId ?: return AgentResult.Err("معرّف الجهاز غير جاهز")
        try {
            val resp = api.heartbeat(
                "Bearer $token",
                machineId,
                HeartbeatRequest(
                    machineId = machineId,
                    platform = "android",
                    agentVersion = "1.0.24",
                    deviceModel = Build.MODEL,
                    labelAr = store.deviceLabelAr,
                    fingerprint = DeviceFingerprintCollector.collect(ps.extreme.utils.ExtremeUtilsApp.instance),
                ),
            )
            val body = resp.body()
            if (resp.isSuccessful && body?.ok == true) {
                // A clear-license command wipes the local license and turns the beat into an Err
                // carrying the server notice or fixed text.
                if (body.command?.clearLicense == true) {
                    val msg = body.noticeAr ?: "مقعد الجهاز غير نشط"
                    clearLicenseLocal(msg)
                    return AgentResult.Err(body.noticeAr ?: "قطع الربط")
                }
                val now = Instant.now().toString()
                beatPolicyVersion = body.policyVersion
                store.lastHeartbeatIso = now
                // The store takes the reply's enforcement even when it is null. The snapshot below
                // keeps its previous value in that case, so the two can differ until refreshLocal.
                store.lastEnforcement = body.enforcement
                store.lastError = null
                store.saveMaintenanceVerifier(body.maintenanceVerifier)
                body.watermarkContext?.let { store.saveWatermarkContext(it) }
                val pendingJob = body.scanJob
                val previousJobId = _snapshot.value.pendingScanJob?.id
                // For example, with a previous job "A": a reply with "A" gives false, a reply with
                // "B" gives true, and a reply with no job gives false while the snapshot keeps
                // "A".
                val isNewJob = pendingJob != null && pendingJob.id != previousJobId
                _snapshot.update {
                    it.copy(
                        lastHeartbeatIso = now,
                        seats = body.seats ?: it.seats,
                        enforcement = body.enforcement ?: it.enforcement,
                        featureEndpointDlp = body.featureEndpointDlp,
                        lastError = null,
                        pendingScanJob = pendingJob ?: it.pendingScanJob,
                    )
                }
                return AgentResult.Ok(if (isNewJob) pendingJob else null)
            }
            val msg = body?.error ?: parseError(resp.errorBody()?.string()) ?: "فشل النبضة"
            store.lastError = msg
            return AgentResult.Err(msg, resp.code())
        } catch (e: Exception) {
            val msg = e.message ?: "تعذر إرسال النبضة"
            store.lastError = msg
            return AgentResult.Err(msg)
        }
    }

    /** رفع قائمة الماسحات المكتشفة على الشبكة إلى المنصة. */
    suspend fun syncScannersToCloud(devices: List<EsclDevice>): AgentResult<Int> {
        // Sends every discovered eSCL device as a network scanner entry; on success it returns the
        // server's upserted count.
        val token = store.licenseToken ?: return AgentResult.Err("الرخصة غير مفعّلة")
        val machineId = store.machineId ?: return AgentResult.Err("معرّف الجهاز غير جاهز")
        return try {
            val resp = api.syncScanners(
                "Bearer $token",
                machineId,
                ScannerSyncRequest(
                    machineId = machineId,
                    platform = "android",
                    agentVersion = "1.0.24",
                    deviceModel = Build.MODEL,
                    labelAr = store.deviceLabelAr,
                    scanners = devices.map {
                        // Each device becomes one item of kind "escl-network", carrying its
                        // address, port, root path, scheme and vendor.
                        ScannerSyncItem(
                            kind = "escl-network",
                            labelAr = it.displayLabel(),
                            host = it.host,
                            port = it.port,
                            esclRoot = it.esclRoot,
                            scheme = it.scheme,
                            vendor = it.vendor,
                        )
                    },
                ),
            )
            val body = resp.body()
            if (resp.isSuccessful && body?.ok == true) {
                AgentResult.Ok(body.upserted)
            } else {
                // Uses the same error precedence as activation, with the status code kept for the
                // caller.
                AgentResult.Err(
                    body?.error ?: parseError(resp.errorBody()?.string())
                        ?: "فشل ربط الماسحات بالمنصة (${resp.code()})",
                    resp.code(),
                )
            }
        } catch (e: Exception) {
            AgentResult.Err(e.message ?: "فشل ربط الماسحات بالمنصة")
        }
    }

    /**
     * Asks the server for a watermark verification URL and QR image, and falls back to the last
     * cached URL whenever the request fails.
     */
    suspend fun requestWatermarkToken(userSam: String? = null): AgentResult<String> {
        val token = store.licenseToken ?: return AgentResult.Err("الرخصة غير مفعّلة")
        val machineId = store.machineId ?: return AgentResult.Err("معرّف الجهاز غير جاهز")
        // The QR size comes from the policy or defaults to 72, clamped to 48..110. For example, 40
        // becomes 48 and 200 becomes 110.
        val size = (_snapshot.value.policy?.desktopWatermark?.qr?.sizePx ?: 72).coerceIn(48, 110)
        // The user value falls back through the device label, the customer name and finally the
        // device model; blank values are skipped.
        val sam = userSam
            ?: store.deviceLabelAr?.takeIf { it.isNotBlank() }
            ?: store.customerNameAr?.takeIf { it.isNotBlank() }
            ?: Build.MODEL
        return try {
            val resp = api.watermarkToken(
                "Bearer $token",
                machineId,
                WatermarkTokenRequest(machineId = machineId, userSam = sam, sizePx = size),
            )
            val body = resp.body()
            // A reply counts as usable only when it also carries a non-blank verify URL.
            if (resp.isSuccessful && body?.ok == true && !body.verifyUrl.isNullOrBlank()) {
                store.lastQrVerifyUrl = body.verifyUrl
                // A blank or missing PNG keeps the previously cached image, so hasLocalQr can stay
                // true.
                body.qrPngBase64?.takeIf { it.isNotBlank() }?.let { store.lastQrPngBase64 = it }
                _snapshot.update { it.copy(hasLocalQr = !store.lastQrPngBase64.isNullOrBlank()) }
                return AgentResult.Ok(body.verifyUrl)
            }
            // نُعيد آخر رابط محفوظ إن وُجد
            val keepVerify = store.lastQrVerifyUrl
            if (!keepVerify.isNullOrBlank()) {
                return AgentResult.Ok(keepVerify)
            }
            AgentResult.Err(body?.error ?: "تعذر إصدار رمز العلامة المائية")
        } catch (e: Exception) {
            // Exceptions also return the cached URL when one exists, so an Err appears only when
            // no URL has ever been stored.
            store.lastQrVerifyUrl?.takeIf { it.isNotBlank() }?.let {
                return AgentResult.Ok(it)
            }
            AgentResult.Err(e.message ?: "تعذر إصدار رمز العلامة المائية")
        }
    }

    fun cachedQrPngBase64(): String? = store.lastQrPngBase64

    /**
     * The QR is shown only while the watermark itself is shown. A policy with no QR section counts
     * as enabled.
     */
    fun shouldShowQr(): Boolean {
        if (!shouldShowWatermark()) return false
        val qr = (_snapshot.value.policy ?: decodePolicy(store.lastPolicyJson))?.desktopWatermark?.qr
        return qr == null || qr.enabled
    }

    /**
     * True if either the live policy or the snapshot flag says unlocked; the flag can be set by
     * refreshLocal from the cached policy while policy is null.
     */
    fun isSettingsUnlockedByCloud(): Boolean =
        _snapshot.value.policy?.agentMobile?.settingsUnlocked == true || _snapshot.value.settingsCloudUnlocked

    fun hasSettingsPassword(): Boolean = store.hasUnlockCredential()

    fun setSettingsPassword(plain: String): Boolean = store.setSettingsPassword(plain)

    fun verifySettingsPassword(plain: String): Boolean = store.verifySettingsPassword(plain)

    /**
     * Zero once the lock time has passed, never negative.
     */
    fun settingsLockRemainingMs(): Long =
        (store.settingsLockUntilEpochMs - System.currentTimeMillis()).coerceAtLeast(0)

    suspend fun uploadEvents(events: List<AgentEvent>): AgentResult<Unit> {
        val token = store.licenseToken ?: return AgentResult.Err("الرخصة غير مفعّلة")
        val machineId = store.machineId ?: return AgentResult.Err("معرّف الجهاز غير جاهز")
        // An empty list succeeds without a request, but only after the token and machine id
        // checks.
        if (events.isEmpty()) return AgentResult.Ok(Unit)
        return try {
            val resp = api.events("Bearer $token", machineId, EventsRequest(machineId, events))
            val body = resp.body()
            if (resp.isSuccessful && body?.ok == true) AgentResult.Ok(Unit)
            else AgentResult.Err(body?.error ?: "فشل رفع الأحداث")
        } catch (e: Exception) {
            AgentResult.Err(e.message ?: "فشل رفع الأحداث")
        }
    }

    /** رفع ملف مسح جاهز إلى المنصة. */
    suspend fun uploadScan(
        bytes: ByteArray,
        fileName: String,
        mime: String,
        deviceName: String? = null,
        source: String = "android-escl",
        jobId: String? = null,
        /** تقدّم الرفع: البايتات المرسلة والإجمالي. */
        onProgress: ((sent: Long, total: Long) -> Unit)? = null,
    ): AgentResult<ScanUploadResponse> {
        // Uploads one scanned file as multipart form data. It reports progress through the
        // optional callback and clears the pending job when the upload succeeds for a job.
        val token = store.licenseToken ?: return AgentResult.Err("الرخصة غير مفعّلة — فعّل الوكيل أولاً")
        val machineId = store.machineId ?: return AgentResult.Err("معرّف الجهاز غير جاهز")
        if (bytes.isEmpty()) return AgentResult.Err("الملف فارغ")
        return try {
            // A blank MIME type defaults to JPEG, and a blank file name defaults to scan.jpg
            // below.
            val finalMime = mime.ifBlank { "image/jpeg" }
            // The progress wrapper is used only when a callback is given; otherwise the bytes are
            // sent as a plain body.
            val fileBody = if (onProgress != null) {
                ProgressRequestBody(bytes, finalMime.toMediaType()) { sent, total -> onProgress(sent, total) }
            } else {
                bytes.toRequestBody(finalMime.toMediaType())
            }
            val filePart = MultipartBody.Part.createFormData(
                name = "file",
                filename = fileName.ifBlank { "scan.jpg" },
                body = fileBody,
            )
            val sourcePart = source.toRequestBody("text/plain".toMediaType())
            val devicePart = (deviceName ?: "").toRequestBody("text/plain".toMediaType())
            // A blank or null job id falls back to the snapshot's pending job, so an upload
            // started from a heartbeat job is tied to that job. An absent id is sent as an empty
            // text part.
            val effectiveJobId = jobId?.takeIf { it.isNotBlank() }
                ?: _snapshot.value.pendingScanJob?.id
            val jobPart = (effectiveJobId ?: "").toRequestBody("text/plain".toMediaType())
            // Reports zero bytes sent before the request starts. The total is at least 1, although
            // empty files were already rejected above.
            onProgress?.invoke(0, bytes.size.toLong().coerceAtLeast(1))
            val resp = api.scanUpload("Bearer $token", machineId, filePart, sourcePart, devicePart, jobPart)
            val body = resp.body()
            if (resp.isSuccessful && body?.ok == true) {
                // Only uploads tied to a job clear the pending job, and they also clear the job
                // from ScanRequestLauncher's notified record.
                if (!effectiveJobId.isNullOrBlank()) {
                    _snapshot.update { s -> s.copy(pendingScanJob = null) }
                    ScanRequestLauncher.clearNotifiedJob(effectiveJobId)
                }
                // The final progress value is reported only on success, as sent equal to total.
                onProgress?.invoke(bytes.size.toLong(), bytes.size.toLong().coerceAtLeast(1))
                AgentResult.Ok(body)
            } else {
                AgentResult.Err(
                    body?.error ?: parseError(resp.errorBody()?.string()) ?: "فشل رفع المسح (${resp.code()})",
                    resp.code(),
                )
            }
        } catch (e: Exception) {
            AgentResult.Err(e.message ?: "فشل رفع المسح — تحقق من الاتصال بالمنصة")
        }
    }

    fun clearPendingScanJob() {
        _snapshot.update { it.copy(pendingScanJob = null) }
    }

    /**
     * Only reads the pending job; it stays set until clearPendingScanJob or a successful job
     * upload clears it.
     */
    fun consumePendingScanJob(): PendingScanJob? = _snapshot.value.pendingScanJob

    /**
     * Resets the activation fields of the snapshot. Machine id, seats, tenant and the pending job
     * are left as they are.
     */
    fun clearLicenseLocal(reason: String? = null) {
        store.clearLicense()
        _snapshot.update {
            it.copy(
                activated = false,
                customerNameAr = null,
                enforcement = "disabled",
                featureEndpointDlp = false,
                lastError = reason,
                policy = null,
                overlayActive = false,
            )
        }
    }

    /**
     * Builds the watermark line from the policy template or a default template, filling
     * placeholders from the stored watermark context, the store and the device. For example, a
     * template "{org} · {date}" with label L, platform P and model M becomes "org · date · L · P ·
     * M".
     */
    fun watermarkText(): String {
        val p = _snapshot.value.policy ?: decodePolicy(store.lastPolicyJson)
        val tpl = p?.desktopWatermark?.template
            ?: "{org} · {label} · {platform} · {model} · {serial} · {fingerprint} · {date} {time}"
        val ctx = store.loadWatermarkContext()
        // Without a stored customer or tenant name, a fixed fallback name is used.
        val org = store.customerNameAr ?: _snapshot.value.tenant?.nameAr ?: "Acme"
        val label = ctx?.labelAr?.takeIf { it.isNotBlank() }
            ?: store.deviceLabelAr
            ?: Build.MODEL
        val machine = store.machineId.orEmpty()
        val platform = ctx?.deviceTypeAr?.takeIf { it.isNotBlank() } ?: ctx?.platform ?: "أندرويد"
        val model = ctx?.deviceModel?.takeIf { it.isNotBlank() } ?: Build.MODEL
        val serial = ctx?.serialNumber.orEmpty()
        // The electronic fingerprint is preferred over the hash and cut to its first 32
        // characters; the machine placeholder uses the last 8 characters of the machine id.
        val fingerprint = (ctx?.electronicFingerprint?.takeIf { it.isNotBlank() } ?: ctx?.fingerprintHash)
            ?.take(32)
            .orEmpty()
        val zdt = java.time.ZonedDateTime.now()
        // Each placeholder is replaced as plain text; placeholders not listed here stay in the
        // line unchanged.
        var line = tpl
            .replace("{org}", org)
            // {user} يُعرض بعلامة الجهاز
            .replace("{user}", label)
            .replace("{label}", label)
            .replace("{platform}", platform)
            .replace("{model}", model)
            .replace("{serial}", serial)
            .replace("{fingerprint}", fingerprint)
            .replace("{machine}", machine.takeLast(8))
            .replace("{date}", zdt.toLocalDate().toString())
            .replace("{time}", "%02d:%02d".format(zdt.hour, zdt.minute))
            .replace("{tz}", zdt.zone.id)
        // إلحاق العلامة والطراز والتسلسلي والبصمة عند غياب وسومها من القالب
        val extra = mutableListOf<String>()
        // The label is appended only when the template has no {label} and the label does not
        // already appear, for example through {user}.
        if (!tpl.contains("{label}") && label.isNotBlank() && !line.contains(label)) extra.add(label)
        // Platform and model are appended together only when the template has neither placeholder;
        // blank parts are dropped before they are joined.
        if (!tpl.contains("{platform}") && !tpl.contains("{model}")) {
            val combo = listOf(platform, model).filter { it.isNotBlank() }.joinToString(" · ")
            if (combo.isNotBlank() && !line.contains(combo)) extra.add(combo)
        }
        if (!tpl.contains("{serial}") && serial.isNotBlank()) extra.add("تسلسلي: $serial")
        if (!tpl.contains("{fingerprint}") && fingerprint.isNotBlank()) extra.add("بصمة: $fingerprint")
        // Extras are joined after the filled template with the same separator the default template
        // uses.
        if (extra.isNotEmpty()) line = (listOf(line) + extra).joinToString(" · ")
        return line
    }

    /**
     * Needs a policy from the snapshot or the cache; no policy or "disabled" enforcement means no
     * watermark, whatever the watermark flag says.
     */
    fun shouldShowWatermark(): Boolean {
        val p = _snapshot.value.policy ?: decodePolicy(store.lastPolicyJson) ?: return false
        if (p.enforcement == "disabled") return false
        return p.desktopWatermark?.enabled == true
    }

    fun isPowerSaveMode(): Boolean = store.powerSaveMode

    fun setPowerSaveMode(enabled: Boolean) {
        // Stored first, because the compute helpers read power-save mode from the store rather
        // than from the argument.
        store.powerSaveMode = enabled
        val p = _snapshot.value.policy ?: decodePolicy(store.lastPolicyJson)
        _snapshot.update {
            it.copy(
                powerSaveMode = enabled,
                heartbeatSeconds = computeHeartbeatSeconds(p),
                overlayRefreshSeconds = computeOverlayRefreshSeconds(p),
            )
        }
    }

    /**
     * A pending scan job forces 12 s. In power-save mode the policy interval is used, which is
     * 300..900 s. Otherwise the policy interval is at least 90 s, so the minimum with 45 s always
     * gives 45 000 ms.
     */
    fun heartbeatIntervalMs(): Long {
        if (_snapshot.value.pendingScanJob != null) return 12_000L
        val p = _snapshot.value.policy ?: decodePolicy(store.lastPolicyJson)
        val policyMs = computeHeartbeatSeconds(p) * 1000L
        if (store.powerSaveMode) return policyMs
        return minOf(policyMs, 45_000L)
    }

    fun overlayRefreshSeconds(): Int {
        val p = _snapshot.value.policy ?: decodePolicy(store.lastPolicyJson)
        return computeOverlayRefreshSeconds(p)
    }

    /**
     * Thirty minutes in power-save mode, fifteen otherwise.
     */
    fun watchdogIntervalMs(): Long =
        if (store.powerSaveMode) 30 * 60 * 1000L else 15 * 60 * 1000L

    /**
     * The policy value or a default is clamped to [min, 900]. Normal mode uses min 90 and default
     * 120, so 60 becomes 90 and 1200 becomes 900; power-save uses 300 for both.
     */
    private fun computeHeartbeatSeconds(policy: EndpointPolicy?): Int {
        val min = if (store.powerSaveMode) 300 else 90
        val base = policy?.heartbeatSeconds ?: if (store.powerSaveMode) 300 else 120
        return base.coerceIn(min, 900)
    }

    /**
     * Uses the same bounds and defaults as the heartbeat interval, but reads the watermark refresh
     * value from the policy.
     */
    private fun computeOverlayRefreshSeconds(policy: EndpointPolicy?): Int {
        val min = if (store.powerSaveMode) 300 else 90
        val base = policy?.desktopWatermark?.refreshSeconds
            ?: if (store.powerSaveMode) 300 else 120
        return base.coerceIn(min, 900)
    }

    private fun rebuildApi() {
        // The new client replaces the old one for all later calls; any request already running
        // keeps the client it started with.
        api = AgentApiFactory.create(store.serverUrl) { store.machineId.orEmpty() }
    }

    private fun handleCommand(clear: Boolean) {
        if (clear) clearLicenseLocal("أمر قطع من المنصة")
    }

    /**
     * Missing, blank or undecodable JSON all give null, so callers treat a damaged cache like no
     * policy.
     */
    private fun decodePolicy(raw: String?): EndpointPolicy? {
        if (raw.isNullOrBlank()) return null
        return try {
            AgentApiFactory.getJson().decodeFromString(EndpointPolicy.serializer(), raw)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the error field of a JSON error body. Non-JSON text is returned as its first 200
     * characters. A JSON body without an error field gives null, which lets callers fall back to
     * their fixed message.
     */
    private fun parseError(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            AgentApiFactory.getJson().decodeFromString(ApiErrorBody.serializer(), raw).error
        } catch (e: Exception) {
            raw.take(200)
        }
    }
}
