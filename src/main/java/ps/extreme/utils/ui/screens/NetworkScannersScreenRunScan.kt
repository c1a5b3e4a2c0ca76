/*
 * Runs one scan for a selected device and mirrors it into Compose state. First it clears the
 * preview, batch and upload-name draft and sets a progress status. Then scanBatch runs on the IO
 * dispatcher, and its endpoint and batch become the selection, the preview and a merged
 * device-list entry. Errors from scanBatch propagate, so the cleared state stays as it was set.
 */
package ps.extreme.utils.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ps.extreme.utils.scan.escl.EsclClient
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclOrientation
import ps.extreme.utils.scan.escl.EsclScanBatch
import ps.extreme.utils.scan.escl.EsclScanOptions
import ps.extreme.utils.scan.escl.EsclScanResult
import ps.extreme.utils.scan.escl.EsclSourceMode
import ps.extreme.utils.scan.escl.ScannerRegistry

internal suspend fun runScan(
	registry: ScannerRegistry,
	sel: EsclDevice,
	previewState: MutableState<EsclScanResult?>,
	lastBatchState: MutableState<EsclScanBatch?>,
	uploadNameDraftState: MutableState<String>,
	optionsState: MutableState<EsclScanOptions>,
	statusState: MutableState<String?>,
	client: EsclClient,
	selectedState: MutableState<EsclDevice?>,
	devicesState: MutableState<List<EsclDevice>>,
) {
	previewState.value = null
	lastBatchState.value = null
	uploadNameDraftState.value = ""
	statusState.value =
		"جاري المسح… ${optionsState.value.paperSize.labelAr} · " +
			when (optionsState.value.orientation) {
				EsclOrientation.Auto -> "تلقائي"
				EsclOrientation.Portrait -> "طولي"
				EsclOrientation.Landscape -> "عرضي"
			}

	val (endpoint, batch) =
		withContext(Dispatchers.IO) {
			scanBatch(
				client = client,
				sel = sel,
				registry = registry,
				optionsState = optionsState,
			)
		}
	lastBatchState.value = batch
	previewState.value = batch.result
	selectedState.value = endpoint
	devicesState.value = mergeDevices(registry.list(), listOf(endpoint))

	val src =
		when (batch.resolvedSource) {
			EsclSourceMode.Feeder -> "المغذي"
			// Platen with a requested mode of Auto gets the label noting an empty feeder. Any
			// other unlisted source shows the Auto label.
			EsclSourceMode.Platen ->
				if (optionsState.value.sourceMode == EsclSourceMode.Auto) {
					"الزجاج (بعد المغذي الفارغ)"
				} else {
					"الزجاج"
				}
			else -> "تلقائي"
		}
	val portNote =
		when {
			// The eSCL port label appears only when resolution changed the port. For example,
			// selected 80 resolved to 8080 shows it with 8080.
			endpoint.port != sel.port -> " · منفذ eSCL ${endpoint.port}"
			else -> " · ${endpoint.port}"
		}
	// The format is the uppercased MIME subtype, so image/jpeg gives JPEG. The size is whole KiB
	// by integer division, so 1536000 bytes gives 1500.
	statusState.value =
		"تم · $src · ${batch.pageCount} صفحة · ${batch.result.mime.substringAfter('/').uppercase()} · ${batch.result.bytes.size / 1024} ك.ب$portNote"
}
