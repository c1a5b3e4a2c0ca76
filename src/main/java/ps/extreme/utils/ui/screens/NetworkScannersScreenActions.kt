/*
 * Action helpers for a network scanner screen, each reading and writing Compose state holders that
 * the caller owns and passes in. Device, profile, option and upload actions change that shared
 * state directly; the upload runs inside runBusyAction, whose busy flag admits one action at a
 * time. The profile actions write through the UserScanProfiles store and then reload the visible
 * list from it. Pure helpers build cloud file names, parse a manually typed scanner address and
 * merge discovered device lists.
 */
package ps.extreme.utils.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ps.extreme.utils.data.AgentRepository
import ps.extreme.utils.data.model.PendingScanJob
import ps.extreme.utils.scan.escl.EsclCapabilities
import ps.extreme.utils.scan.escl.EsclColorMode
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclOrientation
import ps.extreme.utils.scan.escl.EsclPaperCatalog
import ps.extreme.utils.scan.escl.EsclPaperSize
import ps.extreme.utils.scan.escl.EsclPreset
import ps.extreme.utils.scan.escl.EsclScanBatch
import ps.extreme.utils.scan.escl.EsclScanOptions
import ps.extreme.utils.scan.escl.EsclScanResult
import ps.extreme.utils.scan.escl.EsclSourceMode
import ps.extreme.utils.scan.escl.UserScanProfile
import ps.extreme.utils.scan.escl.UserScanProfiles
import ps.extreme.utils.ui.PlatformReturn

/**
 * Run a suspending block with the standard busy/status/error/notice
 * lifecycle. Does nothing while another action is still busy.
 */
internal fun runBusyAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    uploadedNotice: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // The busy flag is a guard rather than a queue, so a second tap while a block is still running
    // is dropped.
    if (busy.value) return
    busy.value = true
    // Messages from the previous action are cleared before the new block starts, so they never
    // appear beside its results.
    error.value = null
    status.value = null
    uploadedNotice.value = null
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Any Exception thrown by the block becomes the visible error text, and a null message
            // falls back to a fixed text.
            error.value = e.message ?: "فشل غير متوقع"
        } finally {
            // This runs whether the block returns or throws, so the guard always reopens.
            busy.value = false
        }
    }
}

/**
 * Handles tapping a discovered device: tracks it as `selected`, clears the
 * previous preview and notice, and reports whether it is the default scanner.
 */
internal fun onDeviceSelected(
    device: EsclDevice,
    isDefault: Boolean,
    selected: MutableState<EsclDevice?>,
    preview: MutableState<EsclScanResult?>,
    uploadedNotice: MutableState<String?>,
    status: MutableState<String?>,
) {
    selected.value = device
    preview.value = null
    uploadedNotice.value = null
    // Only the wording depends on isDefault, and the selection itself is the same either way.
    status.value = if (isDefault) {
        "الماسح الافتراضي: ${device.displayLabel()}"
    } else {
        "تم اختيار ${device.displayLabel()} لهذه الجلسة"
    }
}

/**
 * Deletes the currently-selected saved profile from the store and the
 * visible list, and clears the editor.
 */
internal fun deleteSelectedProfile(
    profilesStore: UserScanProfiles,
    selectedProfileId: MutableState<String?>,
    savedProfiles: MutableState<List<UserScanProfile>>,
    profileNameDraft: MutableState<String>,
    status: MutableState<String?>,
) {
    // The caller must only invoke this while a profile is selected, because `!!` throws on null.
    val id = selectedProfileId.value!!
    profilesStore.delete(id)
    // The list is reloaded from the store instead of being edited in place, so the screen always
    // mirrors what is stored.
    savedProfiles.value = profilesStore.list()
    selectedProfileId.value = null
    profileNameDraft.value = ""
    status.value = "حُذف الإعداد المحفوظ"
}

/**
 * Stores the current options as a new profile and selects it, so the editor then shows the saved
 * name.
 */
internal fun saveNewProfile(
    profilesStore: UserScanProfiles,
    profileNameDraft: MutableState<String>,
    savedProfiles: MutableState<List<UserScanProfile>>,
    options: MutableState<EsclScanOptions>,
    selectedProfileId: MutableState<String?>,
    status: MutableState<String?>,
) {
    // A blank draft gets a name numbered one past the current count, so with 2 saved profiles it
    // becomes "إعداد 3".
    val trimmed = profileNameDraft.value.trim().ifBlank { "إعداد ${savedProfiles.value.size + 1}" }
    // A null existingId asks the store for a new entry, and the returned profile supplies the id
    // and name used below.
    val saved = profilesStore.save(name = trimmed, options = options.value, existingId = null)
    savedProfiles.value = profilesStore.list()
    selectedProfileId.value = saved.id
    profileNameDraft.value = saved.name
    status.value = "أُنشئ إعداد جديد «${saved.name}» · المجموع ${savedProfiles.value.size}"
}

/**
 * Overwrites the selected profile with the current options and draft name.
 */
internal fun updateSelectedProfile(
    profilesStore: UserScanProfiles,
    selectedProfileId: MutableState<String?>,
    profileNameDraft: MutableState<String>,
    savedProfiles: MutableState<List<UserScanProfile>>,
    options: MutableState<EsclScanOptions>,
    status: MutableState<String?>,
) {
    // Does nothing when no profile is selected.
    val id = selectedProfileId.value ?: return
    // A blank draft keeps the profile's current name, and "إعداد" is used only if the id is
    // missing from the list.
    val name = profileNameDraft.value.trim().ifBlank { savedProfiles.value.firstOrNull { it.id == id }?.name ?: "إعداد" }
    val updated = profilesStore.save(name = name, options = options.value, existingId = id)
    savedProfiles.value = profilesStore.list()
    selectedProfileId.value = updated.id
    profileNameDraft.value = updated.name
    status.value = "حُدّث الإعداد «${updated.name}»"
}

/**
 * A new source mode may not offer the current paper size, so the size is checked against what the
 * device supports for that mode and orientation.
 */
internal fun onScanModeSelected(
    mode: EsclSourceMode,
    options: MutableState<EsclScanOptions>,
    deviceCaps: MutableState<EsclCapabilities?>,
) {
    var next = options.value.copy(sourceMode = mode, preset = EsclPreset.Custom)
    val supported = EsclPaperCatalog.supportedFor(deviceCaps.value, mode, next.orientation)
    // The size is kept if still supported; otherwise A4 is preferred, then the first non-Auto
    // size, then Auto. Supported [Auto, Letter] gives Letter, and an empty list gives Auto.
    if (next.paperSize !in supported) {
        next = next.copy(
            paperSize = supported.takeIf { it.isNotEmpty() }?.firstOrNull { it == EsclPaperSize.A4 }
                ?: supported.firstOrNull { it != EsclPaperSize.Auto }
                ?: EsclPaperSize.Auto,
        )
    }
    options.value = next
}

/**
 * This mirrors onScanModeSelected but for orientation, with the same paper fallback order.
 */
internal fun onOrientationSelected(
    orientation: EsclOrientation,
    options: MutableState<EsclScanOptions>,
    deviceCaps: MutableState<EsclCapabilities?>,
) {
    var next = options.value.copy(preset = EsclPreset.Custom, orientation = orientation)
    val supported = EsclPaperCatalog.supportedFor(deviceCaps.value, next.sourceMode, orientation)
    if (next.paperSize !in supported) {
        next = next.copy(
            paperSize = supported.takeIf { it.isNotEmpty() }?.firstOrNull { it == EsclPaperSize.A4 }
                ?: supported.firstOrNull { it != EsclPaperSize.Auto }
                ?: EsclPaperSize.Auto,
        )
    }
    options.value = next
}

/**
 * Every single-value setter here sets preset to Custom, since the options no longer match a named
 * preset; unlike mode and orientation, none of them re-checks paper size.
 */
internal fun onPaperSizeSelected(size: EsclPaperSize, options: MutableState<EsclScanOptions>) {
    options.value = options.value.copy(preset = EsclPreset.Custom, paperSize = size)
}

internal fun onDpiSelected(dpi: Int, options: MutableState<EsclScanOptions>) {
    options.value = options.value.copy(dpi = dpi, preset = EsclPreset.Custom)
}

internal fun onColorModeSelected(color: EsclColorMode, options: MutableState<EsclScanOptions>) {
    options.value = options.value.copy(color = color, preset = EsclPreset.Custom)
}

internal fun onQualitySelected(quality: Int, options: MutableState<EsclScanOptions>) {
    options.value = options.value.copy(jpegQuality = quality, preset = EsclPreset.Custom)
}

internal fun startUpload(
    pendingJob: PendingScanJob?,
    selected: MutableState<EsclDevice?>,
    lastBatch: MutableState<EsclScanBatch?>,
    uploadNameDraft: MutableState<String>,
    repository: AgentRepository,
    scan: EsclScanResult,
    uploadProgress: MutableFloatState,
    uploadFailed: MutableState<Boolean>,
    uploadedNotice: MutableState<String?>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    options: MutableState<EsclScanOptions>,
    showDoneReturn: MutableState<Boolean>,
    returnCorrespondenceId: MutableState<String?>,
    returnPath: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
) {
    // These values are read before launching, so changing the device, batch or name while the
    // upload runs does not affect it.
    val deviceSnapshot = selected.value
    val batchSnapshot = lastBatch.value
    val jobId = pendingJob?.id
    val customBase = uploadNameDraft.value.trim()

    // If another action is busy, this call returns without uploading.
    runBusyAction(scope, busy, error, status, uploadedNotice) {
        uploadScanToCloud(
            jobId, batchSnapshot, customBase, repository, deviceSnapshot, scan, uploadProgress, uploadFailed,
            uploadedNotice, error, status, options, showDoneReturn, returnCorrespondenceId, returnPath,
        )
    }
}

internal fun openReturnPage(
    context: Context,
    serverUrl: String,
    returnCorrespondenceId: MutableState<String?>,
    returnPath: MutableState<String?>,
) {
    // The return id and path may be null when no upload has recorded them.
    PlatformReturn.open(context, serverUrl, returnCorrespondenceId.value, returnPath.value)
}

internal fun openReturnPageWithPending(
    context: Context,
    serverUrl: String,
    pendingJob: PendingScanJob?,
    returnCorrespondenceId: MutableState<String?>,
    returnPath: MutableState<String?>,
) {
    // With no recorded return id, the pending job's correspondenceId is used instead.
    PlatformReturn.open(context, serverUrl, returnCorrespondenceId.value ?: pendingJob?.correspondenceId, returnPath.value)
}

/** الاسم المقترح للملف السحابي */
fun resolveCloudFileName(custom: String, fallback: String, mime: String, pageIndex: Int? = null): String {
    // Any MIME type that mentions neither pdf nor png gets jpg, so "image/tiff" gives jpg.
    val ext = when {
        mime.contains("pdf", ignoreCase = true) -> "pdf"
        mime.contains("png", ignoreCase = true) -> "png"
        else -> "jpg"
    }
    // Path separators, reserved characters and control characters become "_", runs of whitespace
    // collapse to one space, and the result is capped at 80 characters.
    var name = custom.trim()
        .replace(Regex("""[\\/:*?"<>|\u0000-\u001F]"""), "_")
        .replace(Regex("\\s+"), " ")
        .take(80)
    // A blank name returns the fallback unchanged, with no extension or page suffix added.
    if (name.isBlank()) return fallback.ifBlank { "scan.$ext" }
    // A known trailing extension is stripped, so "Report.PDF" with a PDF type becomes
    // "Report.pdf", and a name that was only ".pdf" becomes "scan".
    name = name.replace(Regex("\\.(pdf|png|jpe?g|tiff?)$", RegexOption.IGNORE_CASE), "")
        .ifBlank { "scan" }
    // For page 2 of a PNG named "Invoice", this gives "Invoice-p2.png".
    if (pageIndex != null) name = "$name-p$pageIndex"
    return "$name.$ext"
}

/**
 * يحلّل عنوان IP أو hostname مع منفذ اختياري (مثل 10.2.45.100:8080، [::1]:8080).
 */
internal fun parseManualEsclEndpoint(hostRaw: String, portRaw: String): Pair<String, Int>? {
    val raw = hostRaw.trim()
    if (raw.isEmpty()) return null
    val host: String
    val embeddedPort: Int?
    if (raw.startsWith("[")) {
        val end = raw.indexOf(']')
        // This rejects "[]" and an opening bracket with no closing one, where indexOf returns -1.
        if (end <= 1) return null
        host = raw.substring(1, end)
        embeddedPort = raw.substring(end + 1).removePrefix(":").substringBefore('/').toIntOrNull()
    } else {
        // Anything after the first slash, such as a path, is ignored.
        val beforeSlash = raw.substringBefore('/')
        val idx = beforeSlash.lastIndexOf(':')
        // Only a single colon is treated as a host:port separator
        if (idx > 0 && beforeSlash.indexOf(':') == idx) {
            host = beforeSlash.substring(0, idx).trim()
            embeddedPort = beforeSlash.substring(idx + 1).toIntOrNull()
        } else {
            // A bare IPv6 address such as "fe80::1" has several colons, so it stays whole with no
            // embedded port.
            host = beforeSlash.trim()
            embeddedPort = null
        }
    }
    if (host.isBlank()) return null
    // A numeric port field wins over a port embedded in the host; a non-numeric field falls
    // through to the embedded port and then to 80.
    val portFromField = portRaw.trim().toIntOrNull()
    val port = portFromField?.takeIf { portRaw.isNotBlank() }
        ?: embeddedPort
        ?: 80
    // An out-of-range port such as 0 or 70000 rejects the whole input instead of falling back.
    if (port !in 1..65535) return null
    return host to port
}

fun mergeDevices(existing: List<EsclDevice>, incoming: List<EsclDevice>): List<EsclDevice> {
    // Devices are keyed by host, port and esclRoot. An incoming duplicate replaces the stored
    // device but keeps its original position, and new devices are appended in order.
    val map = LinkedHashMap<String, EsclDevice>()
    existing.forEach { map["${it.host}:${it.port}:${it.esclRoot}"] = it }
    incoming.forEach { map["${it.host}:${it.port}:${it.esclRoot}"] = it }
    return map.values.toList()
}
