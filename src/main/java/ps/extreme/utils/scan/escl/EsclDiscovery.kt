/*
 * Finds eSCL scanners on the local network and returns the ones that answer a probe. While a Wi-Fi
 * multicast lock is held, one NSD discovery runs for each type in EsclProfiles.DNS_SD_TYPES. Each
 * found service is resolved into a host, a port and an optional root from its "rs" TXT entry, and
 * stored under a "host:port" key. After a fixed wait and a short drain of pending resolves,
 * discovery stops and every endpoint is probed in parallel through EsclClient. The resolveInFlight
 * counter is the only link between the resolve callbacks and that drain loop.
 */
package ps.extreme.utils.scan.escl

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EsclDiscovery(context: Context) {
    private val appContext = context.applicationContext
    private val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val client = EsclClient()
    /**
     * Counts resolves that have started but not yet finished. It belongs to the instance, so
     * overlapping discover calls on one object share it.
     */
    private val resolveInFlight = AtomicInteger(0)

    /**
     * Holds a resolved service before probing. esclRoot is the normalized "rs" TXT value, or null
     * when the service has none.
     */
    data class DiscoveredEndpoint(
        val name: String,
        val host: String,
        val port: Int,
        val serviceType: String,
        val esclRoot: String? = null,
    )

    /**
     * The listening time is clamped to 3 to 20 seconds, so 1_000 becomes 3_000 and 60_000 becomes
     * 20_000. The result is empty when no service resolves, or when no probe returns a device.
     */
    suspend fun discover(timeoutMs: Long = 10_000L): List<EsclDevice> = withContext(Dispatchers.IO) {
        val found = ConcurrentHashMap<String, DiscoveredEndpoint>()
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        // Multicast reception has to be on for mDNS replies to arrive. The lock is
        // reference-counted, so the release in finally undoes only this acquire.
        val lock: WifiManager.MulticastLock = wifi.createMulticastLock("extreme-escl-discovery").apply {
            setReferenceCounted(true)
            acquire()
        }

        try {
            EsclProfiles.DNS_SD_TYPES.forEach { type ->
                listen(found, this, listeners, type)
            }

            // Give the listeners time to collect mDNS announcements.
            delay(timeoutMs.coerceIn(3_000L, 20_000L))

            // Wait for pending NSD resolves before stopping discovery.
            var ticks = 0
            // The drain is bounded at 20 polls of 150 ms, about 3 seconds. Resolves still pending
            // after that are left behind, and their results are lost once discovery stops.
            while (resolveInFlight.get() > 0 && ticks++ < 20) {
                delay(150)
            }
        } finally {
            // The list holds only listeners whose discoverServices call did not throw. Errors from
            // stopping are swallowed so that the lock is still released.
            listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
            runCatching { if (lock.isHeld) lock.release() }
            delay(300)
        }

        // This is a snapshot. A resolve callback that finishes after this point can still write
        // into found, but it is no longer read.
        val endpoints = found.values.toList()
        if (endpoints.isEmpty()) return@withContext emptyList()

        // A probe that returns null is dropped. A probe that throws makes awaitAll fail and
        // cancels the remaining probes.
        coroutineScope {
            endpoints.map { ep ->
                async(Dispatchers.IO) {
                    client.probeHost(
                        host = ep.host,
                        preferredPort = ep.port,
                        displayName = ep.name,
                        serviceHint = ep.serviceType,
                        preferredRoot = ep.esclRoot,
                    )
                }
            }.awaitAll()
                .filterNotNull()
                .distinctBy { "${it.scheme}:${it.host}:${it.port}:${it.esclRoot}" }
        }
    }

    /**
     * The listener is added to listeners only when discoverServices succeeds, which keeps the stop
     * calls in discover to registered listeners.
     */
    private fun listen(
        out: ConcurrentHashMap<String, DiscoveredEndpoint>,
        scope: CoroutineScope,
        listeners: MutableList<NsdManager.DiscoveryListener>,
        serviceType: String,
    ): NsdManager.DiscoveryListener {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                Log.w(TAG, "start fail $serviceType code=$errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String?) = Unit
            override fun onDiscoveryStopped(serviceType: String?) = Unit
            override fun onServiceLost(serviceInfo: NsdServiceInfo?) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                if (serviceInfo == null) return
                runCatching {
                    // The counter goes up before resolveService so the wait loop in discover sees
                    // the pending resolve. Each path lowers it exactly once: onResolveFailed, a
                    // null info, the finally block, or onFailure when resolveService itself
                    // throws. Below Android 14 only one resolve runs at a time, so one refused as
                    // already active is asked again shortly, counted until it has been.
                    resolveInFlight.incrementAndGet()
                    nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(info: NsdServiceInfo?, errorCode: Int) {
                            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                                // The retry calls onServiceFound again, and that call raises the
                                // counter for its own attempt. The failed attempt's count is
                                // lowered only when the launched job completes, so the total never
                                // drops to zero during the 150 ms delay.
                                scope.launch { delay(150); onServiceFound(serviceInfo) }
                                    .invokeOnCompletion { resolveInFlight.decrementAndGet() }
                                return
                            }
                            resolveInFlight.decrementAndGet()
                        }

                        override fun onServiceResolved(info: NsdServiceInfo?) {
                            if (info == null) {
                                resolveInFlight.decrementAndGet()
                                return
                            }
                            try {
                                // A return here still passes through finally, so a service with no
                                // usable address lowers the counter like any other.
                                val host = resolvedHost(info) ?: return
                                // A port of zero or less falls back to 80.
                                val port = info.port.takeIf { it > 0 } ?: 80
                                val name = info.serviceName?.takeIf { it.isNotBlank() } ?: host
                                val root = txtRoot(info)
                                // putIfAbsent keeps the first resolve for a host and port. If one
                                // scanner advertises two service types, the endpoint records
                                // whichever type resolved first.
                                val k = "$host:$port"
                                out.putIfAbsent(k, DiscoveredEndpoint(name, host, port, serviceType, root))
                            } finally {
                                resolveInFlight.decrementAndGet()
                            }
                        }
                    })
                }.onFailure {
                    resolveInFlight.decrementAndGet()
                    Log.w(TAG, "resolve failed", it)
                }
            }
        }
        runCatching { nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onSuccess { listeners += listener }
            .onFailure { Log.w(TAG, "discoverServices $serviceType", it) }
        return listener
    }

    /**
     * The lowercase key is checked before "RS". After trimming, an empty value gives "/", "eSCL"
     * gives "/eSCL", and "/eSCL" is kept as is.
     */
    private fun txtRoot(info: NsdServiceInfo): String? {
        val map = info.attributes ?: return null
        val rs = map["rs"] ?: map["RS"] ?: return null
        return rs.toString(Charsets.UTF_8).trim().let { v ->
            when {
                v.isEmpty() -> "/"
                v.startsWith("/") -> v
                else -> "/$v"
            }
        }
    }

    private fun resolvedHost(info: NsdServiceInfo): String? {
        // On Android 14 and later, the first address without a ':' (IPv4) is preferred, and
        // otherwise the first address is used. Any zone suffix is cut off, so "fe80::1%wlan0"
        // becomes "fe80::1". An empty list falls through to the older host field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val addrs = info.hostAddresses
            val v4 = addrs.firstOrNull { it.hostAddress?.contains(':') != true }
            (v4 ?: addrs.firstOrNull())?.hostAddress?.let { return it.substringBefore('%') }
        }
        @Suppress("DEPRECATION")
        val legacy = info.host
        return legacy?.hostAddress?.substringBefore('%')
    }

    companion object {
        private const val TAG = "EsclDiscovery"
    }
}
