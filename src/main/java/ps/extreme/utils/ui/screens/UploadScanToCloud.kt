/*
 * Uploads a finished scan through the agent repository and mirrors progress, errors and completion
 * notices into Compose state. Multi-page image batches outside a platform job are sent page by
 * page as JPEGs. Every other case sends the single scan result, with the job ID attached when
 * there is one. Progress callbacks are posted to the main thread, and a failure sets progress to
 * -1 alongside uploadFailed.
 */
package ps.extreme.utils.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import ps.extreme.utils.data.AgentRepository
import ps.extreme.utils.data.AgentResult
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclScanBatch
import ps.extreme.utils.scan.escl.EsclScanOptions
import ps.extreme.utils.scan.escl.EsclScanResult
import ps.extreme.utils.scan.escl.ScanPdf

internal suspend fun uploadScanToCloud(
    jobId: String?,
    batch: EsclScanBatch?,
    customBase: String,
    repository: AgentRepository,
    device: EsclDevice?,
    scan: EsclScanResult,
    uploadProgress: MutableFloatState,
    uploadFailed: MutableState<Boolean>,
    uploadedNotice: MutableState<String?>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    options: MutableState<EsclScanOptions>,
    showDoneReturn: MutableState<Boolean>,
    returnCorrespondenceId: MutableState<String?>,
    returnPath: MutableState<String?>
) {
    // Reset all result state first so a retry does not show the previous run's notice or error.
    uploadProgress.floatValue = 0f
    uploadFailed.value = false
    uploadedNotice.value = null
    error.value = null
    status.value =
        if (jobId != null) {
            "جاري الرفع إلى سحابة المنصة…"
        } else {
            "جاري الرفع إلى سحابة المؤسسة…"
        }

    // Progress updates are posted to the main looper so the state writes happen on the main
    // thread, whichever thread calls onProgress.
    val mainHandler = Handler(Looper.getMainLooper())

    fun reportUploadProgress(sent: Long, total: Long) {
        // Fraction is clamped to 0..1, and a zero or unknown total gives 0; for example, 512 of
        // 2048 bytes gives 0.25, shown as 25%.
        val pctFloat = if (total > 0L) {
            (sent.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
        mainHandler.post {
            uploadProgress.floatValue = pctFloat
            status.value = "رفع إلى السحابة… ${(pctFloat * 100f).toInt()}٪"
        }
    }

    // The per-page path needs at least two pages, no PDF preference and no jobId; a single page, a
    // PDF preference or a platform job falls through to the one-file upload below.
    if (batch != null && !options.value.preferPdf && batch.pages.size > 1 && jobId == null) {
        // Pages go up one at a time. pageIndex is passed only with a custom base name, because the
        // fallback name already holds page.index and a timestamp.
        batch.pages.forEachIndexed { index, page ->
            val pageName = resolveCloudFileName(
                custom = customBase,
                fallback = "escl-scan-p${page.index}-${System.currentTimeMillis()}.jpg",
                mime = "image/jpeg",
                pageIndex = if (customBase.isNotBlank()) page.index else null
            )
            // The page is re-encoded at the chosen JPEG quality when recompressIfNeeded returns
            // bytes; otherwise the original bytes are sent.
            val uploadBytes = ScanPdf.recompressIfNeeded(page.bytes, options.value.jpegQuality) ?: page.bytes
            when (
                val res = repository.uploadScan(
                    bytes = uploadBytes,
                    fileName = pageName,
                    mime = "image/jpeg",
                    deviceName = device?.name,
                    source = "android-escl",
                    onProgress = ::reportUploadProgress
                )
            ) {
                is AgentResult.Err -> {
                    uploadFailed.value = true
                    uploadProgress.floatValue = -1f
                    // index is zero-based, so it equals the number of pages already sent. The loop
                    // stops at the first failure and leaves earlier pages as they are.
                    error.value = "فشل الرفع بعد $index صفحة — لم يكتمل الإرسال"
                    status.value = null
                    return
                }
                is AgentResult.Ok -> { /* next */ }
            }
        }
        uploadProgress.floatValue = 1f
        uploadFailed.value = false
        showDoneReturn.value = true
        uploadedNotice.value = "تم الرفع بنجاح · ${batch.pages.size} صفحة إلى سحابة المؤسسة"
        status.value = uploadedNotice.value
        return
    }

    val uploadName = resolveCloudFileName(
        custom = customBase,
        fallback = scan.fileName,
        mime = scan.mime
    )
    val res = repository.uploadScan(
        bytes = scan.bytes,
        fileName = uploadName,
        mime = scan.mime,
        deviceName = device?.name,
        source = "android-escl",
        jobId = jobId,
        onProgress = ::reportUploadProgress
    )
    when (res) {
        is AgentResult.Err -> {
            uploadFailed.value = true
            uploadProgress.floatValue = -1f
            error.value = "فشل الإرسال: ${res.message}"
            status.value = null
        }
        is AgentResult.Ok -> {
            uploadProgress.floatValue = 1f
            uploadFailed.value = false
            showDoneReturn.value = true
            val resp = res.value
            // Keep the previous return target when the response omits it.
            returnCorrespondenceId.value = resp.correspondenceId ?: returnCorrespondenceId.value
            returnPath.value = resp.returnUrl ?: returnPath.value
            // The server's noticeAr wins in every branch. Otherwise the default text depends on
            // whether the file was attached, whether a job was involved (passed in or returned),
            // or else names the file from the response or the resolved upload name.
            val notice = when {
                resp.attached -> resp.noticeAr
                    ?: "تم الرفع بنجاح وإرفاق الملف بالمعاملة"
                jobId != null || resp.jobId != null -> resp.noticeAr
                    ?: "تم الرفع بنجاح واكتمال طلب المنصة"
                else -> resp.noticeAr ?: run {
                    val finalName = resp.name ?: uploadName
                    "تم الرفع بنجاح إلى سحابة المؤسسة · $finalName"
                }
            }
            uploadedNotice.value = notice
            status.value = uploadedNotice.value
        }
    }
}
