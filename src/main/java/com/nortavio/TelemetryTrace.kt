package com.nortavio

import android.util.Log

/**
 * One-line trace log for the native telemetry path (permission flow, channel calls, syncs).
 */
object TelemetryTrace {
    private const val TAG = "TelemetryTrace"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    /** Records which parts a full telemetry patch carried and the backend's response code. */
    fun logSyncPayload(
        reason: String,
        hasInstallUuid: Boolean,
        hasBattery: Boolean,
        hasStorage: Boolean,
        hasRam: Boolean,
        hasNetwork: Boolean,
        responseCode: Int,
    ) {
        Log.i(
            TAG,
            "sync reason=$reason uuid=$hasInstallUuid battery=$hasBattery storage=$hasStorage " +
                "ram=$hasRam network=$hasNetwork response=$responseCode",
        )
    }
}
