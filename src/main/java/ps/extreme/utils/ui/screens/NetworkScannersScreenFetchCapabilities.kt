package ps.extreme.utils.ui.screens

import ps.extreme.utils.scan.escl.EsclCapabilities
import ps.extreme.utils.scan.escl.EsclClient
import ps.extreme.utils.scan.escl.EsclDevice

/**
 * Any throwable from the fetch yields null instead of propagating.
 */
internal suspend fun fetchCapabilitiesOrNull(
	client: EsclClient,
	device: EsclDevice,
): EsclCapabilities? =
	try {
		client.fetchCapabilities(device, false)
	} catch (_: Throwable) {
		null
	}
