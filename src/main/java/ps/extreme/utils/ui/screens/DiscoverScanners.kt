/*
 * Runs one scanner discovery pass and writes its outcome into Compose state holders. It probes the
 * network with a 12-second timeout and saves each found device to the registry. It then publishes
 * the registry list merged with this pass's results, keeps or replaces the current selection with
 * the registry default, and sets a status line.
 */
package ps.extreme.utils.ui.screens

import androidx.compose.runtime.MutableState
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclDiscovery
import ps.extreme.utils.scan.escl.ScannerRegistry

internal suspend fun discoverScanners(
    discovery: EsclDiscovery,
    registry: ScannerRegistry,
    status: MutableState<String?>,
    devices: MutableState<List<EsclDevice>>,
    selected: MutableState<EsclDevice?>
) {
    status.value = "بحث شامل: eSCL + IPP لكل أنواع الماسحات الشبكية…"
    val found = discovery.discover(timeoutMs = 12_000)
    found.forEach { registry.save(it) }
    devices.value = mergeDevices(registry.list(), found)
    val def = registry.ensureDefault()
    if (selected.value == null) {
        selected.value = def
    } else {
        // إذا اختفى الماسح المختار من القائمة، أعِد اختيار الافتراضي
        val stillThere = devices.value.any {
            // A device counts as the selected one only when host, port and esclRoot all match, not
            // by object equality.
            it.host == selected.value?.host &&
                it.port == selected.value?.port &&
                it.esclRoot == selected.value?.esclRoot
        }
        if (!stillThere) selected.value = def
    }
    status.value =
        if (found.isEmpty()) {
            "لم يُعثر تلقائياً — أدخل IP والمنفذ أو فعّل الفحص العميق · للماسح USB استخدم ويندوز"
        } else {
            "عُثر على ${found.size} ماسح شبكي (eSCL/IPP)" +
                (def?.displayLabel()?.let { " · الافتراضي: $it" } ?: "")
        }
}
