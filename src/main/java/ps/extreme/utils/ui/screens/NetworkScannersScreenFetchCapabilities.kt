package ps.extreme.utils.ui.screens

import kotlin.coroutines.cancellation.CancellationException
import ps.extreme.utils.scan.escl.EsclCapabilities
import ps.extreme.utils.scan.escl.EsclClient
import ps.extreme.utils.scan.escl.EsclDevice

/**
 * Any throwable from the fetch yields null instead of propagating, except cancellation.
 */
internal suspend fun fetchCapabilitiesOrNull(
	client: EsclClient,
	device: EsclDevice,
): EsclCapabilities? =
	try {
		client.fetchCapabilities(device, false)
	} catch (e: CancellationException) {
		throw e
	} catch (_: Throwable) {
		null
	}
