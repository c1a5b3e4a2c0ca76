/*
 * Resolves the selected device to its preferred eSCL endpoint and saves that endpoint to the
 * registry when its port, root or scheme differ. It then scans with the current options and
 * returns the endpoint with the batch, so callers can adopt it.
 */
package ps.extreme.utils.ui.screens

import androidx.compose.runtime.MutableState
import ps.extreme.utils.scan.escl.EsclClient
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclScanBatch
import ps.extreme.utils.scan.escl.EsclScanOptions
import ps.extreme.utils.scan.escl.ScannerRegistry

internal suspend fun scanBatch(
	client: EsclClient,
	sel: EsclDevice,
	registry: ScannerRegistry,
	optionsState: MutableState<EsclScanOptions>,
): Pair<EsclDevice, EsclScanBatch> {
	val endpoint = client.preferEsclEndpoint(sel)
	// Remember the resolved eSCL endpoint when it differs from the selected one
	if (
		endpoint.port != sel.port ||
		endpoint.esclRoot != sel.esclRoot ||
		endpoint.scheme != sel.scheme
	) {
		registry.save(endpoint)
	}
	// The options are read once here, so later edits to optionsState do not affect this scan.
	val batch =
		client.scan(endpoint, optionsState.value) {}
	return endpoint to batch
}
