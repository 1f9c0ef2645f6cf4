/*
 * Robolectric tests that start the app and drive its device-telemetry method channel through the
 * Dart helper. They check the replies for the ping, the phone-permission check and request flow,
 * the settings shortcut and an unknown method. JUnit makes a new instance for each test, so each
 * test gets its own activity from startApp. answerDialog completes an open permission request by
 * granting or denying it on the shadow application and passing the matching result to
 * onRequestPermissionsResult; after that the asynchronous reply is expected to resolve.
 */
package com.nortavio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val channel = "com.nortavio.device_telemetry"
    private val activity = startApp().get()
    private val dart = Dart(activity)

    /** Answers the open permission dialog as the user would. */
    private fun answerDialog(grant: Boolean) {
        // The most recent permission request stands for the open dialog, and it must include
        // READ_PHONE_STATE.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_PHONE_STATE in request.requestedPermissions)
        val perms = request.requestedPermissions
        // The grant is made on the shadow as well, so later permission checks agree with the
        // result array.
        if (grant) shadowOf(activity.application).grantPermissions(*perms)
        else shadowOf(activity.application).denyPermissions(*perms)
        // 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { if (grant) 0 else -1 })
    }

    @Test
    fun appStartsWithBothPluginsAndTheTelemetryChannel() {
        assertTrue(activity.application is MainApplication)
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // App start is expected to have registered at least one network callback.
        assertTrue(shadowOf(cm).networkCallbacks.isNotEmpty())
        assertTrue(activity.flutterEngine.plugins.has(MediaStorePlugin::class.java))
        assertTrue(activity.flutterEngine.plugins.has(AppUpdatePlugin::class.java))
        assertEquals(Dart.Reply.Ok(true), dart.call(channel, "pingTelemetryChannel"))
    }

    @Test
    fun checkPhonePermissionFollowsTheGrant() {
        // With no grant yet, the check reports false.
        assertEquals(Dart.Reply.Ok(false), dart.call(channel, "checkPhonePermission"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(Dart.Reply.Ok(true), dart.call(channel, "checkPhonePermission"))
    }

    @Test
    fun requestPhonePermissionGranted() {
        val reply = dart.callAsync(channel, "requestPhonePermission")
        // The reply stays Pending until the dialog is answered.
        assertEquals(Dart.Reply.Pending, reply.get())
        answerDialog(grant = true)
        assertEquals(Dart.Reply.Ok("granted"), reply.get())
        // Once granted, a second request answers at once without a dialog.
        assertEquals(Dart.Reply.Ok("granted"), dart.call(channel, "requestPhonePermission"))
    }

    @Test
    fun requestPhonePermissionDeniedThenPermanentlyDenied() {
        val reply = dart.callAsync(channel, "requestPhonePermission")
        answerDialog(grant = false)
        assertEquals(Dart.Reply.Ok("denied"), reply.get())
        // After one denial, the next request returns permanently_denied straight away.
        assertEquals(Dart.Reply.Ok("permanently_denied"), dart.call(channel, "requestPhonePermission"))
    }

    @Test
    fun openAppSettingsStartsTheDetailsScreen() {
        assertEquals(Dart.Reply.Ok(true), dart.call(channel, "openAppSettings"))
        val intent: Intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings screen is aimed at this app's own package.
        assertEquals("package:com.nortavio", intent.dataString)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(Dart.Reply.NotImplemented, dart.call(channel, "noSuchMethod"))
    }
}
