/*
 * Looks for the PC service on the local network through Android NSD and reports each usable IPv4
 * endpoint to a callback on the main thread. start() takes a Wi-Fi multicast lock and registers a
 * discovery listener. Each found service is queued and resolved one at a time by pumpResolve(),
 * guarded by an atomic flag, and every resolve outcome triggers the next one. handleResolved()
 * filters by address family and TXT "app" value and builds the server record. stop() unregisters
 * the listener, drops queued work and releases the lock, and start() may be called again
 * afterwards.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Finds the PC's `_zer0steam._tcp` mDNS/DNS-SD service via NsdManager.
 *
 * [start] begins discovery, resolves every found service to host+port one at a
 * time, and posts a [Discovery.Server] per IPv4 hit to [onFound] on the main
 * thread. [stop] tears it all down and is safe to call in any state.
 */
class NsdDiscovery(
    context: Context,
    private val onFound: (Discovery.Server) -> Unit,
) {
    /** ApplicationContext only — never an Activity (avoids leaking one for the scan window). */
    private val appContext: Context = context.applicationContext
    /**
     * Null when the system service is missing, in which case start() does nothing at all.
     */
    private val nsd: NsdManager? =
        appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    /**
     * Callbacks from NsdManager arrive off the main thread, so results are posted through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())

    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Plain field, not synchronized, so start() and stop() are expected to be called from one
     * thread.
     */
    private var started = false

    // Resolve queue: resolves are serialized through this queue, guarded with a
    // compare-and-set flag.
    private val resolveQueue = ConcurrentLinkedQueue<NsdServiceInfo>()
    /**
     * True while one resolveService() call is outstanding, which keeps at most one resolve in
     * flight at a time.
     */
    private val resolving = AtomicBoolean(false)

    // Held for the whole discovery window.
    private var multicastLock: WifiManager.MulticastLock? = null

    /** Begin discovery. No-op if NsdManager is unavailable or already started. */
    fun start() {
        val mgr = nsd ?: return
        if (started) return
        started = true

        // On Wi-Fi, multicast packets such as mDNS replies are commonly filtered out unless a
        // multicast lock is held.
        acquireMulticast()

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String?) {
                // started — nothing to do
            }

            override fun onServiceFound(info: NsdServiceInfo) {
                // no type filter: every found service is resolved
                resolveQueue.add(info)
                // The queue is drained from here, so a service found while another resolve is in
                // progress just waits its turn.
                pumpResolve()
            }

            override fun onServiceLost(info: NsdServiceInfo?) {
                // ignore
            }

            override fun onDiscoveryStopped(serviceType: String?) {
                // stopped
            }

            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                // not started, as when discoverServices() throws
                started = false
                releaseMulticast()
            }

            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
                // ignore
            }
        }
        discoveryListener = listener
        try {
            mgr.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            // discoverServices() threw — treat as not started
            started = false
            releaseMulticast()
        }
    }

    /**
     * Resolve the next queued service. Every resolve callback (success or
     * failure) re-calls pumpResolve() to drain the next queued service.
     */
    private fun pumpResolve() {
        val mgr = nsd ?: return
        // Only the caller that flips the flag from false to true proceeds. Others return, and
        // their queued item is picked up when the current resolve finishes.
        if (!resolving.compareAndSet(false, true)) return
        val next = resolveQueue.poll()
        if (next == null) {
            // nothing queued — release the gate
            resolving.set(false)
            return
        }
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                // failed — drop it and keep draining the queue
                resolving.set(false)
                pumpResolve()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                handleResolved(serviceInfo)
                // free the resolver, then drain the next queued service
                resolving.set(false)
                pumpResolve()
            }
        }
        try {
            mgr.resolveService(next, listener)
        } catch (_: Exception) {
            // resolveService() threw — release gate and move on
            resolving.set(false)
            // Recurses to skip the item that threw. Each recursion removes one queue entry, so the
            // depth is bounded by the queue length.
            pumpResolve()
        }
    }

    /** Build a Discovery.Server from a resolved service and hand it to the caller. */
    private fun handleResolved(info: NsdServiceInfo) {
        val host = info.host ?: return
        val address = host.hostAddress ?: return

        // IPv4 only: drop IPv6 and IPv6 link-local addrs
        if (address.contains(":")) return

        // Verify the TXT "app" matches when present. If the TXT can't be read at
        // all, proceed.
        val attrs: Map<String, ByteArray>? = try {
            @Suppress("DEPRECATION")
            info.attributes
        } catch (_: Exception) {
            null
        }
        val app = txtValue(attrs, "app")
        // A service with no readable "app" TXT value is still accepted. Only an explicit different
        // value rejects it.
        if (app != null && app != "zer0-steam") return

        val name = info.serviceName ?: "zer0-steam"
        val version = txtValue(attrs, "version") ?: ""
        val tokenRaw = txtValue(attrs, "token")
        // Only the exact strings "1" or "true" enable the token flag; anything else, including
        // missing, leaves it false.
        val tokenEnabled = tokenRaw == "1" || tokenRaw == "true"

        val server = Discovery.Server(
            address,
            info.port,
            false,
            name,
            version,
            tokenEnabled,
        )
        // deliver on the main thread
        main.post { onFound(server) }
    }

    /** Safe TXT read — never let a buggy map crash discovery. */
    private fun txtValue(attrs: Map<String, ByteArray>?, key: String): String? {
        return try {
            attrs?.get(key)?.let { String(it, Charsets.UTF_8) }
        } catch (_: Exception) {
            null
        }
    }

    /** Stop discovery and release ALL resources. Idempotent/safe in every state. */
    fun stop() {
        discoveryListener?.let { listener ->
            try {
                // Called only if a listener was registered, so stop() before start() makes no
                // NsdManager call.
                nsd?.stopServiceDiscovery(listener)
            } catch (_: Exception) {
                // ignore — stop is best-effort and must never throw
            }
        }
        discoveryListener = null
        started = false
        // Dropping pending items and clearing the gate lets a fresh start() begin resolving from
        // an empty state.
        resolveQueue.clear()
        resolving.set(false)
        releaseMulticast()
    }

    private fun acquireMulticast() {
        try {
            val wm = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            multicastLock = wm?.createMulticastLock("zer0steam-nsd")?.apply {
                // Reference-counted, so each acquire needs a matching release. This class acquires
                // once per start() and releases once.
                setReferenceCounted(true)
                acquire()
            }
        } catch (_: Exception) {
            // continue without a lock
        }
    }

    private fun releaseMulticast() {
        try {
            // The isHeld check keeps a repeated stop(), or a stop() after a failed acquire, from
            // releasing a lock that is not held.
            multicastLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {
            // ignore — releasing must never throw
        }
        multicastLock = null
    }

    companion object {
        private const val SERVICE_TYPE = "_zer0steam._tcp."
    }
}
