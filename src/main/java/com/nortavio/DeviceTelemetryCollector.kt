package com.nortavio

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.TimeZone

/**
 * Collects the device values sent with the full telemetry patch and answered to
 * getDeviceDiagnostics / getBaseDeviceDiagnostics.
 */
object DeviceTelemetryCollector {
    private const val TAG = "DeviceTelemetryCollector"
    private const val MB = 1024L * 1024L

    /** Values that need no runtime permission. A value that can't be read is left out. */
    fun collectBaseDeviceTelemetry(context: Context): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        out["manufacturer"] = Build.MANUFACTURER
        out["model"] = Build.MODEL
        out["timezone"] = TimeZone.getDefault().id

        val (transport, cellGen) = MainApplication.getActiveTransport(context)
        out["network_transport"] = transport
        out["cellular_generation"] = cellGen

        try {
            // The sticky battery broadcast; no receiver is registered.
            val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            if (level >= 0 && scale > 0) out["battery_level_percent"] = level * 100 / scale
        } catch (e: Exception) {
            Log.w(TAG, "battery not read: ${e.message}")
        }

        try {
            val metrics = context.resources.displayMetrics
            out["screen_resolution"] = "${metrics.widthPixels}x${metrics.heightPixels}"
        } catch (e: Exception) {
            Log.w(TAG, "screen not read: ${e.message}")
        }

        try {
            val stat = StatFs(Environment.getDataDirectory().path)
            out["storage_total_mb"] = stat.totalBytes / MB
            out["storage_free_mb"] = stat.availableBytes / MB
        } catch (e: Exception) {
            Log.w(TAG, "storage not read: ${e.message}")
        }

        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memory = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memory)
            out["ram_total_mb"] = memory.totalMem / MB
            out["ram_avail_mb"] = memory.availMem / MB
        } catch (e: Exception) {
            Log.w(TAG, "memory not read: ${e.message}")
        }
        return out
    }

    /** SIM and operator values, read only with READ_PHONE_STATE; empty without it. Never throws. */
    fun collectRestrictedTelephonyTelemetry(context: Context): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return out
            }
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return out
            out["sim_operator_name"] = tm.simOperatorName
            out["sim_country_iso"] = tm.simCountryIso
            out["network_operator_name"] = tm.networkOperatorName
        } catch (e: Exception) {
            Log.w(TAG, "telephony not read: ${e.message}")
        }
        return out
    }

    /** The base values with the restricted ones added on top, as the full patch merges them. */
    fun collectDeviceDiagnostics(context: Context): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        out.putAll(collectBaseDeviceTelemetry(context))
        out.putAll(collectRestrictedTelephonyTelemetry(context))
        return out
    }
}
