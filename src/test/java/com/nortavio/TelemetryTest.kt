package com.nortavio

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import android.telephony.TelephonyManager
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uuid = UUID.randomUUID().toString()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val keys = listOf(
        "manufacturer", "model", "timezone", "network_transport", "cellular_generation", "screen_resolution",
        "storage_total_mb", "storage_free_mb", "ram_total_mb", "ram_avail_mb",
    )

    @Before
    fun setUp() {
        TestBackend.reset()
        // Only this test's posts succeed, so syncs left over from other tests can't move lastPostedTransport.
        TestBackend.route("POST", "/api/v1/analytics/install") { TestBackend.Reply(if (uuid in it.text) 200 else 503) }
    }

    /** Full patches the backend got for this test's install UUID. */
    private fun patches() = TestBackend.requests("/api/v1/analytics/install").map { JSONObject(it.text) }
        .filter { it.optString("install_id") == uuid }

    /** How many syncs with this reason got past the throttle (TelemetryTrace's line). */
    private fun synced(reason: String) =
        ShadowLog.getLogsForTag("TelemetryTrace").count { it.msg == "syncDeviceTelemetry reason=$reason" }

    private fun Dart.telemetry(method: String, args: Map<String, Any?>? = null) =
        call("com.nortavio.device_telemetry", method, args)

    private fun Dart.diagnostics(method: String) = (telemetry(method) as Dart.Reply.Ok).value as Map<*, *>

    private fun caps(vararg transports: Int, internet: Boolean = true): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { c ->
            transports.forEach { shadowOf(c).addTransportType(it) }
            if (internet) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

    private fun setCaps(network: Network, caps: NetworkCapabilities) =
        Shadow.extract<ShadowConnectivityManager>(cm).setNetworkCapabilities(network, caps)

    @Test
    fun appStartPostsFullPatchAboutFourSecondsLater() {
        val start = System.currentTimeMillis()
        // The id as the Dart side stores it.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.jawwad_anonymous_install_id_v1", uuid).commit()
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57).putExtra("scale", 100))
        assertTrue(waitFor(8_000) { patches().isNotEmpty() })
        assertTrue(System.currentTimeMillis() - start > 2_500)
        val patch = patches().single()
        (keys + listOf("device_manufacturer", "device_model", "network_type")).forEach { assertTrue(it, patch.has(it)) }
        assertEquals("android", patch.getString("platform"))
        assertEquals(57, patch.getInt("battery_level_percent"))
        assertTrue(patch.getString("last_background_sync").matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun setInstallUuidStoresItAndLaterSyncsCarryIt() {
        val dart = Dart(startApp().get())
        assertEquals("INVALID_UUID", (dart.telemetry("setInstallUuid", mapOf("installUuid" to " ")) as Dart.Reply.Err).code)
        assertEquals("INVALID_UUID", (dart.telemetry("setInstallUuid") as Dart.Reply.Err).code)
        assertEquals(null, InstallUuidStore.INSTANCE.resolve(app))
        assertEquals(Dart.Reply.Ok(true), dart.telemetry("setInstallUuid", mapOf("installUuid" to " $uuid ")))
        assertEquals(Dart.Reply.Ok(true), dart.telemetry("triggerBackgroundTelemetrySync"))
        assertTrue(waitFor { patches().isNotEmpty() })
    }

    @Test
    fun syncBeforeAnyUuidSendsTheUuidStoredMeanwhile() {
        val dart = Dart(startApp().get())
        assertEquals(Dart.Reply.Ok(true), dart.telemetry("triggerBackgroundTelemetrySync"))
        waitFor(500) { false }
        dart.telemetry("setInstallUuid", mapOf("installUuid" to uuid))
        assertTrue(waitFor(5_000) { patches().isNotEmpty() })
    }

    @Test
    fun diagnosticsAnswerBaseMapAndAddSimValuesWithPermission() {
        val dart = Dart(startApp().get())
        val base = dart.diagnostics("getBaseDeviceDiagnostics")
        assertTrue(base.keys.containsAll(keys))
        assertTrue((base["screen_resolution"] as String).matches(Regex("\\d+x\\d+")))
        assertEquals(base.keys, dart.diagnostics("getDeviceDiagnostics").keys)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        tm.setSimOperatorName("Zain")
        tm.setSimCountryIso("jo")
        tm.setNetworkOperatorName("Zain JO")
        val full = dart.diagnostics("getDeviceDiagnostics")
        assertEquals(listOf("Zain", "jo", "Zain JO"),
            listOf(full["sim_operator_name"], full["sim_country_iso"], full["network_operator_name"]))
    }

    @Test
    fun engineReadyAndFirstResumeSyncButALaterResumeIsThrottled() {
        InstallUuidStore.INSTANCE.persist(app, uuid)
        val controller = startApp()
        assertEquals(listOf(1, 1), listOf(synced("flutter_engine_ready"), synced("activity_resume_first")))
        assertTrue(waitFor(3_000) { patches().size >= 2 })
        controller.pause().resume()
        assertEquals(0, synced("activity_resume"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, synced("flutter_engine_ready_retry_3s"))
    }

    @Test
    fun networkChangePostsNewTransportOnceAndEnqueuesPrivateSync() {
        InstallUuidStore.INSTANCE.persist(app, uuid)
        TestBackend.route("GET", "/api/v2/private-resources/pending") {
            TestBackend.Reply(200, """{"assignments":[]}""".toByteArray())
        }
        val pending = { TestBackend.requests("/api/v2/private-resources/pending").count { uuid in it.query } }
        val network = cm.activeNetwork!!
        fun change(transport: Int) {
            setCaps(network, caps(transport))
            Shadow.extract<ShadowConnectivityManager>(cm).networkCallbacks
                .forEach { it.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network)!!) }
        }
        change(TRANSPORT_WIFI)
        // Past the app's own start sync (4 s), which also posts the transport.
        waitFor(5_000) { false }
        val (posted, synced) = patches().size to pending()
        val changedAt = System.currentTimeMillis()
        change(TRANSPORT_CELLULAR)
        assertTrue(waitFor(4_000) { patches().size > posted })
        assertTrue(System.currentTimeMillis() - changedAt >= 1_400)
        assertEquals(listOf("cellular", "cellular"), patches().last().let { listOf(it["network_type"], it["network_transport"]) })
        assertTrue(waitFor(5_000) { pending() > synced })
        change(TRANSPORT_CELLULAR)
        waitFor(2_500) { false }
        assertEquals(posted + 1, patches().size)
    }

    @Test
    fun throttleHoldsOrdinaryReasonsTwelveSecondsExceptTheBypassList() {
        InstallUuidStore.INSTANCE.persist(app, uuid)
        // The time of the last accepted sync, set here so that no wait is needed.
        val lastSync = MainApplication::class.java.getDeclaredField("lastSyncAtMs").apply { isAccessible = true }
        fun accepted(agoMs: Long, reason: String): Boolean {
            val before = synced(reason)
            lastSync.setLong(null, System.currentTimeMillis() - agoMs)
            MainApplication.syncDeviceTelemetry(app, reason)
            return synced(reason) > before
        }
        assertFalse(accepted(11_900, "manual"))
        assertTrue(accepted(12_100, "manual"))
        assertFalse(accepted(0, "activity_resume"))
        listOf(
            "phone_permission_granted", "phone_permission_denied", "initial_permissions_updated", "app_start_deferred",
            "flutter_engine_ready", "flutter_install_registered", "activity_resume_first", "x_install_uuid_retry",
            "flutter_engine_ready_retry_3s",
        ).forEach { assertTrue(it, accepted(0, it)) }
    }

    @Test
    fun transportFollowsVpnToItsUnderlyingNetworkAndNamesTheCellularGeneration() {
        val dart = Dart(startApp().get())
        val active = cm.activeNetwork!!
        val other = cm.allNetworks.first { it != active }
        fun transport(activeCaps: NetworkCapabilities, otherCaps: NetworkCapabilities): List<Any?> {
            setCaps(active, activeCaps)
            setCaps(other, otherCaps)
            return dart.diagnostics("getBaseDeviceDiagnostics").let { listOf(it["network_transport"], it["cellular_generation"]) }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR)
        assertEquals(listOf("wifi", "Unknown"), transport(caps(TRANSPORT_VPN), caps(TRANSPORT_WIFI)))
        assertEquals(listOf("vpn", "Unknown"), transport(caps(TRANSPORT_VPN), caps(TRANSPORT_WIFI, internet = false)))
        assertEquals(listOf("cellular", "5G"), transport(caps(TRANSPORT_VPN), caps(TRANSPORT_CELLULAR)))
        assertEquals(listOf("wifi", "Unknown"), transport(caps(TRANSPORT_WIFI, TRANSPORT_CELLULAR), caps()))
        assertEquals(listOf("offline", "Unknown"), transport(caps(), caps()))
    }

    @Test
    fun uuidRetriesRunOnlyAtOneThreeSevenAndFifteenSeconds() {
        val retry = "initial_permissions_updated_install_uuid_retry"
        val start = System.currentTimeMillis()
        val seconds = mutableListOf<Long>()
        MainApplication.syncDeviceTelemetry(app, "initial_permissions_updated")
        waitFor(17_000) {
            if (synced(retry) > seconds.size) seconds += (System.currentTimeMillis() - start + 500) / 1_000
            false
        }
        assertEquals(listOf(1L, 3L, 7L, 15L), seconds)
        assertEquals(0, synced(retry + "_install_uuid_retry"))
    }
}
