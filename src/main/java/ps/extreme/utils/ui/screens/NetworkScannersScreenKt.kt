package ps.extreme.utils.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ps.extreme.utils.data.model.AgentSnapshot
import ps.extreme.utils.scan.escl.EsclCapabilities
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclScanBatch
import ps.extreme.utils.scan.escl.EsclScanOptions
import ps.extreme.utils.scan.escl.EsclScanResult
import ps.extreme.utils.scan.escl.UserScanProfile
import ps.extreme.utils.scan.escl.UserScanProfiles

/**
 * These accessors only read or write the state's value. Writing notifies Compose readers of that
 * state so they recompose.
 */
internal fun getDevices(devices: MutableState<List<EsclDevice>>): List<EsclDevice> = devices.value
internal fun setDevices(devices: MutableState<List<EsclDevice>>, value: List<EsclDevice>) { devices.value = value }

internal fun getSelected(selected: MutableState<EsclDevice?>): EsclDevice? = selected.value
internal fun setSelected(selected: MutableState<EsclDevice?>, value: EsclDevice?) { selected.value = value }

internal fun getManualHost(manualHost: MutableState<String?>): String? = manualHost.value
internal fun setManualHost(manualHost: MutableState<String?>, value: String?) { manualHost.value = value }

internal fun getManualPort(manualPort: MutableState<String?>): String? = manualPort.value
internal fun setManualPort(manualPort: MutableState<String?>, value: String?) { manualPort.value = value }

internal fun getDeepScan(deepScan: MutableState<Boolean>): Boolean = deepScan.value
internal fun setDeepScan(deepScan: MutableState<Boolean>, value: Boolean) { deepScan.value = value }

internal fun getStatus(status: MutableState<String?>): String? = status.value
internal fun setStatus(status: MutableState<String?>, value: String?) { status.value = value }

internal fun getError(error: MutableState<String?>): String? = error.value
internal fun setError(error: MutableState<String?>, value: String?) { error.value = value }

internal fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun getPreview(preview: MutableState<EsclScanResult?>): EsclScanResult? = preview.value
internal fun setPreview(preview: MutableState<EsclScanResult?>, value: EsclScanResult?) { preview.value = value }

internal fun getLastBatch(lastBatch: MutableState<EsclScanBatch?>): EsclScanBatch? = lastBatch.value
internal fun setLastBatch(lastBatch: MutableState<EsclScanBatch?>, value: EsclScanBatch?) { lastBatch.value = value }

internal fun getUploadedNotice(uploadedNotice: MutableState<String?>): String? = uploadedNotice.value
internal fun setUploadedNotice(uploadedNotice: MutableState<String?>, value: String?) { uploadedNotice.value = value }

internal fun getOptions(options: MutableState<EsclScanOptions>): EsclScanOptions = options.value
internal fun setOptions(options: MutableState<EsclScanOptions>, value: EsclScanOptions) { options.value = value }

/**
 * The float is read and written through floatValue, which keeps it unboxed.
 */
internal fun getUploadProgress(uploadProgress: MutableFloatState): Float = uploadProgress.floatValue
internal fun setUploadProgress(uploadProgress: MutableFloatState, value: Float) { uploadProgress.floatValue = value }

internal fun getUploadFailed(uploadFailed: MutableState<Boolean>): Boolean = uploadFailed.value
internal fun setUploadFailed(uploadFailed: MutableState<Boolean>, value: Boolean) { uploadFailed.value = value }

internal fun getDeviceCaps(deviceCaps: MutableState<EsclCapabilities?>): EsclCapabilities? = deviceCaps.value
internal fun setDeviceCaps(deviceCaps: MutableState<EsclCapabilities?>, value: EsclCapabilities?) { deviceCaps.value = value }

internal fun getSavedProfiles(savedProfiles: MutableState<List<UserScanProfile>>): List<UserScanProfile> = savedProfiles.value
internal fun setSavedProfiles(savedProfiles: MutableState<List<UserScanProfile>>, value: List<UserScanProfile>) { savedProfiles.value = value }

internal fun getProfileNameDraft(profileNameDraft: MutableState<String?>): String? = profileNameDraft.value
internal fun setProfileNameDraft(profileNameDraft: MutableState<String?>, value: String?) { profileNameDraft.value = value }

internal fun getSelectedProfileId(selectedProfileId: MutableState<String?>): String? = selectedProfileId.value
internal fun setSelectedProfileId(selectedProfileId: MutableState<String?>, value: String?) { selectedProfileId.value = value }

internal fun getUploadNameDraft(uploadNameDraft: MutableState<String?>): String? = uploadNameDraft.value
internal fun setUploadNameDraft(uploadNameDraft: MutableState<String?>, value: String?) { uploadNameDraft.value = value }

internal fun getReturnCorrespondenceId(returnCorrespondenceId: MutableState<String?>): String? = returnCorrespondenceId.value
internal fun setReturnCorrespondenceId(returnCorrespondenceId: MutableState<String?>, value: String?) { returnCorrespondenceId.value = value }

internal fun getReturnPath(returnPath: MutableState<String?>): String? = returnPath.value
internal fun setReturnPath(returnPath: MutableState<String?>, value: String?) { returnPath.value = value }

internal fun getShowDoneReturn(showDoneReturn: MutableState<Boolean>): Boolean = showDoneReturn.value
internal fun setShowDoneReturn(showDoneReturn: MutableState<Boolean>, value: Boolean) { showDoneReturn.value = value }

private fun getSnapshot(snapshot: State<AgentSnapshot>): AgentSnapshot = snapshot.value

/**
 * Run a suspending block with the standard busy/status/error/notice
 * lifecycle. Does nothing while another action is still busy.
 */
private fun runScan(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    uploadedNotice: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // The check and the set below happen before launching, so a second tap that arrives before the
    // coroutine starts already sees busy and is ignored. Busy must always be set true before
    // launch.
    if (getBusy(busy)) return
    busy.value = true
    // Earlier error, status and notice messages are cleared up front so a new run never shows a
    // stale message next to its own result.
    error.value = null
    status.value = null
    uploadedNotice.value = null
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            // An exception without a message still produces a visible error, using the fixed
            // fallback text.
            error.value = e.message ?: "فشل غير متوقع"
        } finally {
            // Busy is released on success and on failure alike. Without this, one thrown error
            // would leave every later action blocked by the guard above.
            busy.value = false
        }
    }
}

/**
 * Handles tapping a discovered device: tracks it as `selected`, clears the
 * previous preview and notice, and reports whether it is the default scanner.
 */
private fun onDeviceSelected(
    device: EsclDevice,
    isDefault: Boolean,
    selected: MutableState<EsclDevice?>,
    preview: MutableState<EsclScanResult?>,
    uploadedNotice: MutableState<String?>,
    status: MutableState<String?>,
) {
    selected.value = device
    // A preview and notice from the previously selected device would be misleading for the new
    // one, so both are dropped.
    preview.value = null
    uploadedNotice.value = null
    // The status text differs only in whether the device is the default scanner. In both cases the
    // device is held as the selection.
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
private fun deleteSelectedProfile(
    profilesStore: UserScanProfiles,
    selectedProfileId: MutableState<String?>,
    savedProfiles: MutableState<List<UserScanProfile>>,
    profileNameDraft: MutableState<String?>,
    status: MutableState<String?>,
) {
    // The precondition is that a profile is selected. A null id throws here, before the store is
    // touched.
    val id = selectedProfileId.value!!
    profilesStore.delete(id)
    // The visible list is re-read from the store rather than filtered locally, so it shows exactly
    // what the store kept after the delete.
    savedProfiles.value = profilesStore.list()
    // The selection is cleared after the delete so no later action uses an id that no longer
    // exists.
    selectedProfileId.value = null
    profileNameDraft.value = ""
    status.value = "حُذف الإعداد المحفوظ"
}
