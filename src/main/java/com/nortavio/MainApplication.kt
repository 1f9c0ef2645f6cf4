/*
 * Starts background work when the app process starts and sends device telemetry to the backend.
 * onCreate schedules two periodic workers, registers a default-network callback, and queues a sync
 * after 4 seconds. syncDeviceTelemetry applies a throttle, then looks up the install UUID on a
 * single-thread executor and calls sendFullTelemetryPatch, which merges the collector maps into
 * one JSON POST. If the UUID is missing, it schedules a fixed set of delayed retries. Network
 * changes are debounced on a single scheduler thread and posted only when the transport differs
 * from the last one the backend accepted.
 */
package com.nortavio

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.util.Log
import io.flutter.app.FlutterApplication
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The companion holds all telemetry state and helpers, so other code can call syncDeviceTelemetry
 * and getActiveTransport without an instance. Only onCreate and the network callback use the
 * Application itself.
 */
class MainApplication : FlutterApplication() {

    companion object {
        private const val TAG = "MainApplication"
        /** The backend; the JVM system property `backend.base_url` points it elsewhere. */
        internal val BASE_URL: String = System.getProperty("backend.base_url") ?: "https://admin.videohub.example"

        /** Single-thread executor for telemetry network I/O. */
        private val networkExecutor = Executors.newSingleThreadExecutor()

        /** Delayed install-UUID retries + debounced network-change telemetry. */
        private val telemetryScheduler = Executors.newSingleThreadScheduledExecutor()

        /** Debounce / skip duplicate full telemetry patches. */
        @Volatile private var lastSyncAtMs: Long = 0L
        /**
         * Written only after a 2xx response, and read by handleNetworkChange to skip events that
         * leave the transport unchanged. It starts as null and getActiveTransport never returns a
         * null transport, so the first debounced network change always posts.
         */
        @Volatile private var lastPostedTransport: String? = null
        /**
         * Holds the latest debounced network task, so the next callback can cancel it and only the
         * last event in a 1.5 s burst is evaluated.
         */
        @Volatile private var pendingNetworkSync: ScheduledFuture<*>? = null

        /**
         * Active network transport on the device, evaluated centrally from
         * ConnectivityManager.activeNetwork + NetworkCapabilities.
         *
         * Values: "wifi", "cellular", "ethernet", "offline", or "vpn".
         */
        @Volatile var currentNetworkTransport: String = "offline"
            /**
             * Only getActiveTransport writes these, and only when an evaluation succeeds. Early
             * offline returns and exceptions leave the previous values cached.
             */
            private set

        /**
         * Mobile network generation (2G/3G/4G/5G/Unknown), only when transport=cellular.
         */
        @Volatile var currentCellularGen: String = "Unknown"
            private set

        /**
         * Returns the active transport and, for cellular, its generation.
         * Behind a VPN, the transport of the underlying internet-capable network is reported.
         */
        fun getActiveTransport(context: Context): Pair<String, String> {
            // The checks run in order, so a network with several of these transports is reported
            // as the first match, with wifi before cellular before ethernet. A VPN-only capability
            // set returns null.
            fun transportOf(capabilities: NetworkCapabilities): String? {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi"
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular"
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet"
                return null
            }

            // If the service is unavailable, this returns offline without updating the cached
            // fields.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return Pair("offline", "Unknown")
            // May be null. readCellularGeneration treats null as Unknown.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            return try {
                val activeNetwork = cm.activeNetwork ?: return Pair("offline", "Unknown")
                val capabilities = cm.getNetworkCapabilities(activeNetwork)
                    ?: return Pair("offline", "Unknown")
                var transport = transportOf(capabilities)
                // The scan runs only when the active network has none of the three checked
                // transports but is a VPN. It looks through the other networks for an
                // internet-capable one, and the first known transport in allNetworks order wins.
                // For a VPN over wifi, the active network has only TRANSPORT_VPN, the loop finds
                // the wifi network, and the result is wifi.
                if (transport == null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    for (network in cm.allNetworks) {
                        if (network == activeNetwork) continue
                        val underlying = cm.getNetworkCapabilities(network)
                        if (underlying != null &&
                            underlying.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        ) {
                            val underlyingTransport = transportOf(underlying)
                            if (underlyingTransport != null) {
                                transport = underlyingTransport
                                break
                            }
                        }
                    }
                    // A VPN with no internet-capable underlying network of a known transport is
                    // reported as vpn.
                    if (transport == null) transport = "vpn"
                }
                // An active network with none of the checked transports and no VPN transport
                // resolves to offline. The cached fields are still updated in that case.
                val resolved = transport ?: "offline"
                // Telephony is queried only for cellular, so other transports never touch
                // TelephonyManager.
                val cellGen = if (resolved == "cellular") readCellularGeneration(tm) else "Unknown"
                currentNetworkTransport = resolved
                currentCellularGen = cellGen
                Pair(resolved, cellGen)
            } catch (e: Exception) {
                Log.w(TAG, "Error evaluating active transport: ${e.message}")
                Pair("offline", "Unknown")
            }
        }

        private fun readCellularGeneration(tm: TelephonyManager?): String {
            if (tm == null) return "Unknown"
            return try {
                // Any exception from reading the data network type falls through to Unknown in the
                // catch below.
                when (tm.dataNetworkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
                    // 19 = LTE carrier aggregation (hidden constant)
                    TelephonyManager.NETWORK_TYPE_LTE, 19 -> "4G"
                    TelephonyManager.NETWORK_TYPE_NR -> "5G"
                    else -> "Unknown"
                }
            } catch (e: Exception) {
                "Unknown"
            }
        }

        private fun scheduleInstallUuidRetries(context: Context, reason: String) {
            // All four tasks are scheduled at once, not chained, so they fire 1, 3, 7 and 15 s
            // after this call. Their reason ends in install_uuid_retry, which bypasses the
            // throttle and stops them from scheduling further retries.
            listOf(1L, 3L, 7L, 15L).forEach { delaySec ->
                telemetryScheduler.schedule(Runnable {
                    syncDeviceTelemetry(context, reason + "_install_uuid_retry")
                }, delaySec, TimeUnit.SECONDS)
            }
        }

        // -------------------------------------------------------------------------
        // Telemetry: full patch
        // -------------------------------------------------------------------------

        fun sendFullTelemetryPatch(context: Context, installUuid: String, reason: String = "manual") {
            try {
                // The base map goes in first and the telephony map second, so a key present in
                // both takes the telephony value.
                val baseTelemetry = DeviceTelemetryCollector.collectBaseDeviceTelemetry(context)
                val telemetry = LinkedHashMap<String, Any?>()
                telemetry.putAll(baseTelemetry)
                val simTelemetry = DeviceTelemetryCollector.collectRestrictedTelephonyTelemetry(context)
                telemetry.putAll(simTelemetry)
                // A new formatter is made on each call. The stamp uses the device's default time
                // zone and carries no zone marker.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val backgroundSyncStr = sdf.format(Date())

                val url = URL("$BASE_URL/api/v1/analytics/install")
                // The request runs on the calling thread. Callers here use the network executor or
                // the scheduler thread, so it never blocks the thread that calls
                // syncDeviceTelemetry.
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                // Connect and read each allow 10 s, so one call can hold its single-threaded
                // executor for about 20 s and delay every queued sync or retry behind it.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.doOutput = true

                val json = JSONObject().apply {
                    put("install_id", installUuid)
                    put("platform", "android")

                    // Null values are skipped because JSONObject.put with null would remove the
                    // key.
                    for ((key, value) in telemetry) {
                        if (value != null) {
                            put(key, value)
                        }
                    }

                    // Present, non-blank values were already written by the loop. These lines add
                    // the aliases device_manufacturer, device_model and network_type, and
                    // otherwise rewrite the same values.
                    telemetry["manufacturer"]?.toString()?.takeIf { it.isNotBlank() }?.let { put("device_manufacturer", it) }
                    telemetry["model"]?.toString()?.takeIf { it.isNotBlank() }?.let { put("device_model", it) }
                    telemetry["timezone"]?.toString()?.takeIf { it.isNotBlank() }?.let { put("timezone", it) }
                    telemetry["network_transport"]?.toString()?.takeIf { it.isNotBlank() }?.let {
                        put("network_transport", it)
                        put("network_type", it)
                    }
                    telemetry["battery_level_percent"]?.let { put("battery_level_percent", it) }
                    telemetry["screen_resolution"]?.toString()?.takeIf { it.isNotBlank() }?.let { put("screen_resolution", it) }
                    telemetry["storage_total_mb"]?.let { put("storage_total_mb", it) }
                    telemetry["storage_free_mb"]?.let { put("storage_free_mb", it) }
                    telemetry["ram_total_mb"]?.let { put("ram_total_mb", it) }
                    telemetry["ram_avail_mb"]?.let { put("ram_avail_mb", it) }
                    // Written after the loop, so it overrides any collector key of the same name.
                    put("last_background_sync", backgroundSyncStr)
                }

                conn.outputStream.use { os ->
                    os.write(json.toString().toByteArray(Charsets.UTF_8))
                    os.flush()
                }

                // Reading the code waits for the response. A non-2xx code does not throw, but it
                // leaves lastPostedTransport unchanged, so the next network change with the same
                // transport still posts.
                val responseCode = conn.responseCode
                if (responseCode in 200..299) {
                    lastPostedTransport = telemetry["network_transport"]?.toString()
                }
                // Skipped when an earlier step throws, since the catch only logs.
                conn.disconnect()
                // The flags record whether each key exists in the merged map, not whether its
                // value is non-null.
                TelemetryTrace.logSyncPayload(
                    reason,
                    true,
                    telemetry.containsKey("battery_level_percent"),
                    telemetry.containsKey("storage_total_mb"),
                    telemetry.containsKey("ram_total_mb"),
                    telemetry.containsKey("network_transport"),
                    responseCode,
                )
                Log.d(TAG, "Dispatched background full telemetry sync: Response=$responseCode")
            } catch (e: Exception) {
                // All failures are swallowed. Callers get no signal, and lastPostedTransport keeps
                // its old value.
                Log.w(TAG, "Failed to dispatch background telemetry sync: ${e.message}")
            }
        }

        // -------------------------------------------------------------------------
        // Install register + telemetry
        // -------------------------------------------------------------------------

        /**
         * Triggers a full background telemetry sync once the install UUID is known.
         * Calls within 12 seconds of the previous one are throttled, except for the listed reasons.
         */
        fun syncDeviceTelemetry(context: Context, reason: String = "manual") {
            val now = System.currentTimeMillis()
            // These are startup, permission and retry triggers that must always reach the backend,
            // including any reason ending in install_uuid_retry.
            val bypassThrottle = reason == "phone_permission_granted" ||
                reason == "phone_permission_denied" ||
                reason == "initial_permissions_updated" ||
                reason == "app_start_deferred" ||
                reason == "flutter_engine_ready" ||
                reason == "flutter_install_registered" ||
                reason == "activity_resume_first" ||
                reason.endsWith("install_uuid_retry") ||
                reason == "flutter_engine_ready_retry_3s"
            // Example: a manual call at t=0 passes, a manual call at t=5 s is dropped, and one at
            // t=12 s passes. Bypassing calls also update the timestamp, so a manual call 8 s after
            // flutter_engine_ready is dropped.
            if (!bypassThrottle && now - lastSyncAtMs < 12000L) {
                Log.d(TAG, "syncDeviceTelemetry throttled (reason=$reason)")
                return
            }
            // Set on the caller's thread before any work, so a sync that later fails still starts
            // the 12 s window.
            lastSyncAtMs = now
            TelemetryTrace.log("syncDeviceTelemetry reason=$reason")
            // A single thread, so UUID lookups and posts from this path run one at a time in
            // submission order.
            networkExecutor.execute {
                try {
                    val installUuid = InstallUuidStore.INSTANCE.resolve(context)
                    if (installUuid != null && !installUuid.isBlank()) {
                        Log.d(TAG, "syncDeviceTelemetry triggered (reason=$reason) for installUuid=$installUuid")
                        sendFullTelemetryPatch(context, installUuid, reason)
                    } else {
                        Log.d(TAG, "syncDeviceTelemetry waiting for install UUID (reason=$reason)")
                        // Retries do not schedule further retries, keeping the backoff bounded
                        if (!reason.endsWith("install_uuid_retry")) {
                            // Each non-retry call that finds no UUID adds its own four retries, so
                            // two such calls schedule eight.
                            scheduleInstallUuidRetries(context, reason)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error during syncDeviceTelemetry: ${e.message}")
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Schedule PrivateResourcesWorker V2
        try {
            // Throwable is caught so a failure here cannot abort onCreate or the steps below.
            PrivateResourcesWorker.schedulePeriodicSync(this)
            Log.d(TAG, "PrivateResourcesWorker V2 periodic sync scheduled.")
        } catch (t: Throwable) {
            Log.e(TAG, "PrivateResourcesWorker V2 periodic sync error: ${t.message}", t)
        }

        // Legacy worker: kept for legacy assignments only.
        try {
            // A separate try block, so either worker can fail to schedule without affecting the
            // other.
            PrivateResourceDownloadWorker.schedulePeriodicSync(this)
            Log.d(TAG, "Legacy PrivateResourceDownloadWorker periodic sync scheduled (legacy assignments only).")
        } catch (t: Throwable) {
            Log.e(TAG, "Legacy worker periodic sync error: ${t.message}", t)
        }

        // Listen to network connectivity changes with debounce (os may fire callbacks rapidly)
        setupNetworkCallback()

        // Register/refresh device telemetry, delayed by 4 seconds after start
        telemetryScheduler.schedule(Runnable {
            // Runs on the scheduler thread, and its reason bypasses the throttle.
            syncDeviceTelemetry(applicationContext, "app_start_deferred")
        }, 4L, TimeUnit.SECONDS)
    }

    private fun setupNetworkCallback() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            // All three events feed the same debounce, so a burst of callbacks for one switch
            // produces at most one evaluation.
            cm.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        handleNetworkChange("onAvailable")
                    }

                    override fun onLost(network: Network) {
                        handleNetworkChange("onLost")
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities,
                    ) {
                        handleNetworkChange("onCapabilitiesChanged")
                    }
                },
            )
            Log.d(TAG, "DefaultNetworkCallback registered successfully.")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register network callback: ${e.message}")
        }
    }

    private fun handleNetworkChange(reason: String) {
        try {
            // cancel(false) does not interrupt a task that is already running. That task finishes,
            // and the new one is scheduled after it on the same thread.
            pendingNetworkSync?.cancel(false)
        } catch (_: Exception) {}
        pendingNetworkSync = telemetryScheduler.schedule(Runnable {
            try {
                val (transport, cellGen) = getActiveTransport(applicationContext)
                // Only the state 1.5 s after the last event counts. Going wifi to cellular to wifi
                // inside one window compares wifi with the last posted wifi and is ignored.
                if (transport == lastPostedTransport) {
                    Log.d(TAG, "Network $reason ignored; transport unchanged ($transport)")
                    return@Runnable
                }
                Log.i(TAG, "Live Network Change ($reason): Transport=$transport, CellGen=$cellGen")
                val installUuid = InstallUuidStore.INSTANCE.resolve(applicationContext)
                // Returning here, or on an unchanged transport, also skips the worker enqueue
                // below.
                if (installUuid.isNullOrBlank()) return@Runnable
                // Called directly on the scheduler thread with the default reason. It skips the 12
                // s throttle and does not update lastSyncAtMs, and while it runs it delays any
                // pending install-UUID retries.
                sendFullTelemetryPatch(applicationContext, installUuid)
            } catch (e: Exception) {
                Log.w(TAG, "Error handling network change: ${e.message}")
                return@Runnable
            }
            try {
                // Reached only after a post attempt. Failures are ignored because the telemetry
                // step has already completed or logged its own error.
                PrivateResourcesWorker.enqueuePendingSync(applicationContext)
            } catch (_: Exception) {}
        }, 1500L, TimeUnit.MILLISECONDS)
    }
}
