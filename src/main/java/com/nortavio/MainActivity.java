package com.nortavio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {
    public static final Companion Companion = new Companion();
    private final String MEDIA_CHANNEL = "com.nortavio.media_store";
    private final String TELEMETRY_CHANNEL = "com.nortavio.device_telemetry";
    private final String phonePermissionPrefsName = "jawwad_phone_permission_v1";
    /**
     * The two request codes must differ because onRequestPermissionsResult routes results by code.
     */
    private int PERMISSION_REQUEST_CODE = 1001;
    private int PHONE_PERMISSION_REQUEST_CODE = 1002;
    /**
     * Distinguishes the first onResume of this activity instance from later ones so the first sync
     * carries its own reason.
     */
    private volatile boolean firstResumeBaseSyncDone;
    private MethodChannel.Result pendingPhonePermissionResult;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Same guard as for the OTA plugin, so a repeated configure adds no second
        // MediaStorePlugin.
        if (!flutterEngine.getPlugins().has(MediaStorePlugin.class)) {
            flutterEngine.getPlugins().add(new MediaStorePlugin());
        }
        // Guarded so a second configure does not register the OTA plugin twice.
        if (!flutterEngine.getPlugins().has(AppUpdatePlugin.class)) {
            flutterEngine.getPlugins().add(new AppUpdatePlugin());
        }

        // Device telemetry channel.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), TELEMETRY_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method == null) {
                        result.notImplemented();
                        return;
                    }
                    switch (call.method) {
                        case "pingTelemetryChannel":
                            result.success(Boolean.TRUE);
                            return;
                        case "getDeviceDiagnostics":
                            try {
                                TelemetryTrace.INSTANCE.log("getDeviceDiagnostics MethodChannel");
                                result.success(Companion.collectDeviceDiagnostics(this));
                            } catch (Exception e) {
                                result.error("DIAGNOSTICS_ERROR", e.getLocalizedMessage(), null);
                            }
                            return;
                        case "getBaseDeviceDiagnostics":
                            try {
                                TelemetryTrace.INSTANCE.log("getBaseDeviceDiagnostics MethodChannel");
                                result.success(DeviceTelemetryCollector.INSTANCE
                                        .collectBaseDeviceTelemetry(this));
                            } catch (Exception e) {
                                result.error("DIAGNOSTICS_ERROR", e.getLocalizedMessage(), null);
                            }
                            return;
                        case "requestPhonePermission":
                            try {
                                // The early answer checks READ_PHONE_STATE only, so "granted" is
                                // returned even when READ_PHONE_NUMBERS is still missing.
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) 
                                        == PackageManager.PERMISSION_GRANTED) {
                                    result.success("granted");
                                    return;
                                }
                                
                                // Check if we've asked before
                                SharedPreferences prefs = getSharedPreferences(phonePermissionPrefsName, MODE_PRIVATE);
                                // had_result turns true only after a denial in
                                // onRequestPermissionsResult and is reset to false on a grant.
                                boolean hasAskedBefore = prefs.getBoolean("had_result", false);
                                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
                                
                                // If permanently denied (asked before and no rationale should be shown)
                                if (hasAskedBefore && !shouldShowRationale) {
                                    result.success("permanently_denied");
                                    return;
                                }
                                
                                // Build list of phone permissions to request
                                java.util.List<String> permissionsToRequest = new ArrayList<>();
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) 
                                        != PackageManager.PERMISSION_GRANTED) {
                                    permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) 
                                            != PackageManager.PERMISSION_GRANTED) {
                                        permissionsToRequest.add(Manifest.permission.READ_PHONE_NUMBERS);
                                    }
                                }
                                
                                if (permissionsToRequest.isEmpty()) {
                                    result.success("granted");
                                    return;
                                }
                                
                                // Store the result for callback
                                if (pendingPhonePermissionResult != null) {
                                    // Already waiting for a result, cancel the old one
                                    pendingPhonePermissionResult.success("denied");
                                    pendingPhonePermissionResult = null;
                                }
                                pendingPhonePermissionResult = result;
                                
                                TelemetryTrace.INSTANCE.log("READ_PHONE_STATE request started dialog shown");
                                
                                // Request phone permissions
                                ActivityCompat.requestPermissions(
                                        this,
                                        permissionsToRequest.toArray(new String[0]),
                                        PHONE_PERMISSION_REQUEST_CODE
                                );
                            } catch (Exception e) {
                                // Failures are reported to Dart as "denied", not as an error.
                                result.success("denied");
                            }
                            return;
                        case "checkPhonePermission":
                            try {
                                boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) 
                                        == PackageManager.PERMISSION_GRANTED;
                                result.success(granted);
                            } catch (Exception e) {
                                result.success(false);
                            }
                            return;
                        case "openAppSettings":
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                result.success(Boolean.TRUE);
                            } catch (Exception e) {
                                result.error("SETTINGS_ERROR", e.getLocalizedMessage(), null);
                            }
                            return;
                        case "triggerBackgroundTelemetrySync":
                            try {
                                MainApplication.Companion.syncDeviceTelemetry(this, "flutter_install_registered");
                                result.success(Boolean.TRUE);
                            } catch (Exception e) {
                                result.error("SYNC_ERROR", e.getLocalizedMessage(), null);
                            }
                            return;
                        case "setInstallUuid":
                            try {
                                String installUuid = call.argument("installUuid");
                                // A missing value or a blank one is rejected before anything
                                // is persisted.
                                if (installUuid == null || StringsKt.isBlank(installUuid)) {
                                    result.error("INVALID_UUID", "installUuid required", null);
                                    return;
                                }
                                InstallUuidStore.INSTANCE.persist(this, installUuid);
                                result.success(Boolean.TRUE);
                            } catch (Exception e) {
                                result.error("UUID_ERROR", e.getLocalizedMessage(), null);
                            }
                            return;
                        default:
                            result.notImplemented();
                    }
                });
        TelemetryTrace.INSTANCE.log("configureFlutterEngine MethodChannel registered");

        // Sync telemetry once the engine is ready and again after 3 s.
        new Handler(Looper.getMainLooper()).post(() -> {
            MainApplication.Companion.syncDeviceTelemetry(this, "flutter_engine_ready");
        });
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            MainApplication.Companion.syncDeviceTelemetry(this, "flutter_engine_ready_retry_3s");
        }, 3000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the phone request with a waiting Dart call is handled here. The outcome is judged
        // by READ_PHONE_STATE alone, whatever happened to READ_PHONE_NUMBERS.
        if (requestCode == PHONE_PERMISSION_REQUEST_CODE && pendingPhonePermissionResult != null) {
            boolean granted = ContextCompat.checkSelfPermission(this, 
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            TelemetryTrace.INSTANCE.log("onRequestPermissionsResult READ_PHONE_STATE result=" + (granted ? "GRANTED" : "DENIED"));
            
            // Take the pending result
            MethodChannel.Result result = pendingPhonePermissionResult;
            pendingPhonePermissionResult = null;

            if (granted) {
                // Reset the asked flag - permission granted, don't need to track this anymore
                SharedPreferences prefs = getSharedPreferences(phonePermissionPrefsName, MODE_PRIVATE);
                prefs.edit().putBoolean("had_result", false).apply();

                // Trigger telemetry sync on granted phone permission.
                MainApplication.Companion.syncDeviceTelemetry(this, "phone_permission_granted");
                if (result != null) {
                    result.success("granted");
                }
            } else {
                // Mark that user has been asked (not permanently denied yet, but denied)
                SharedPreferences prefs = getSharedPreferences(phonePermissionPrefsName, MODE_PRIVATE);
                prefs.edit().putBoolean("had_result", true).apply();
                
                // Sync telemetry on denial too
                MainApplication.Companion.syncDeviceTelemetry(this, "phone_permission_denied");
                if (result != null) {
                    result.success("denied");
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean granted = false;
            // One granted entry is enough to resync. An empty grantResults, as on a cancelled
            // request, triggers no sync.
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
            if (granted) {
                // Permissions changed — refresh telemetry
                MainApplication.Companion.syncDeviceTelemetry(getApplicationContext(), "initial_permissions_updated");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume is reported with its own reason.
        String reason = firstResumeBaseSyncDone ? "activity_resume" : "activity_resume_first";
        // Set after the reason is chosen, so only the very first resume reports
        // activity_resume_first.
        firstResumeBaseSyncDone = true;
        TelemetryTrace.INSTANCE.log("onResume reason=" + reason);
        MainApplication.Companion.syncDeviceTelemetry(this, reason);
    }

    public static final class Companion {
        private Companion() {}

        public final Map<String, Object> collectDeviceDiagnostics(
                Context context)
                throws IOException {
            return DeviceTelemetryCollector.INSTANCE.collectDeviceDiagnostics(context);
        }
    }
}
