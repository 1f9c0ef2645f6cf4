package com.nortavio;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Bridges the Flutter OTA layer to native code. Calls arrive on METHOD, and state maps are pushed
 * on EVENT. OtaUpdateStore changes reach Dart only while an EventChannel sink is attached.
 */
public final class AppUpdatePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private static final String TAG = "AppUpdatePlugin";
    private static final String METHOD = "com.nortavio.app_update";
    private static final String EVENT = "com.nortavio.app_update/state";
    public static final Companion Companion = new Companion();

    private Context context;
    private MethodChannel method;
    private EventChannel events;
    private EventChannel.EventSink sink;
    /**
     * Runs on every store change. With no subscriber or after detach, sink is null and the map is
     * dropped. Errors from sink.success are swallowed so a failed delivery never propagates back
     * into the store.
     */
    private final Function1 listener = map -> {
        try {
            if (sink != null) sink.success(map);
        } catch (Exception ignored) {}
        return Unit.INSTANCE;
    };

    @Override
    public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        method = new MethodChannel(binding.getBinaryMessenger(), METHOD);
        method.setMethodCallHandler(this);
        events = new EventChannel(binding.getBinaryMessenger(), EVENT);
        events.setStreamHandler(this);
        // Forward store updates to the event sink.
        OtaUpdateStore.Companion.addListener(listener);
    }

    @Override
    public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        // The same listener instance added on attach must be removed here, or the store keeps
        // calling into a detached plugin.
        OtaUpdateStore.Companion.removeListener(listener);
        if (method != null) method.setMethodCallHandler(null);
        if (events != null) events.setStreamHandler(null);
        method = null;
        events = null;
        sink = null;
        context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Calls that arrive after detach, when context has been cleared, get NO_CONTEXT instead of
        // failing later.
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is null", null);
            return;
        }
        try {
            if (call.method == null) {
                result.notImplemented();
                return;
            }
            switch (call.method) {
                case "getState": {
                    result.success(new OtaUpdateStore(context).snapshot());
                    return;
                }
                case "enqueuePrefetch": {
                    // Both camelCase and snake_case argument names are accepted, and camelCase
                    // wins when both are sent. A missing updateId becomes "", but installUuid may
                    // stay null.
                    String updateId = call.argument("updateId");
                    if (updateId == null) updateId = call.argument("update_id");
                    if (updateId == null) updateId = "";
                    String installUuid = call.argument("installUuid");
                    if (installUuid == null) installUuid = call.argument("install_uuid");
                    // Only a real Boolean true selects the replace path. A missing value or the
                    // string "true" enqueues normally.
                    boolean replace = Boolean.TRUE.equals(call.argument("replace"));
                    if (replace) {
                        OtaUpdateWorker.Companion.enqueueReplace(context, updateId, installUuid);
                    } else {
                        OtaUpdateWorker.Companion.enqueue(context, updateId, installUuid);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "launchInstaller": {
                    result.success(launchReady(context));
                    return;
                }
                case "deleteCachedApk": {
                    OtaUpdateStore store = new OtaUpdateStore(context);
                    // The cached APK is deleted relative to the installed build. The state is then
                    // forced to FAILED/"deleted" so subscribers stop offering the old file.
                    int currentBuild = store.currentBuild();
                    store.deleteInvalidApk(currentBuild);
                    store.setState("FAILED", "deleted", "cached apk deleted");
                    result.success(Boolean.TRUE);
                    return;
                }
                case "canRequestPackageInstalls": {
                    result.success(OtaUpdateInstaller.INSTANCE.canRequestPackageInstalls(context));
                    return;
                }
                case "openInstallSettings": {
                    result.success(OtaUpdateInstaller.INSTANCE.openUnknownSourcesSettings(context));
                    return;
                }
                case "setPendingInstall": {
                    new OtaUpdateStore(context).setPendingInstall(Boolean.TRUE.equals(call.argument("value")));
                    result.success(Boolean.TRUE);
                    return;
                }
                case "reconcileCompletedUpdate": {
                    result.success(new OtaUpdateStore(context).reconcileCompletedUpdate());
                    return;
                }
                // Legacy methods: log a warning; installApk and inspectApk still answer,
                // the rest return null.
                case "startDownload":
                case "queryDownload":
                case "cancelDownload":
                case "installApk":
                case "inspectApk":
                    Log.w(TAG, "legacy method " + call.method + " — OTA now uses WorkManager prefetch");
                    // Unlike launchInstaller, which returns the whole map, installApk reduces the
                    // launch result to a single boolean.
                    if ("installApk".equals(call.method)) {
                        Map<String, Object> launch = launchReady(context);
                        result.success(Boolean.TRUE.equals(launch.get("started")));
                        return;
                    }
                    if ("inspectApk".equals(call.method)) {
                        String path = call.argument("path");
                        if (path == null || StringsKt.isBlank(path)) {
                            result.error("INVALID_ARGS", "path is required", null);
                            return;
                        }
                        OtaUpdateDownloader.Inspect inspect = OtaUpdateDownloader.INSTANCE.inspect(context, new File(path));
                        // is_newer is false when the APK version code equals the installed build.
                        result.success(MapsKt.mapOf(
                                new Pair<>("package_name", inspect.getPackageName()),
                                new Pair<>("version_code", inspect.getVersionCode()),
                                new Pair<>("version_name", inspect.getVersionName()),
                                new Pair<>("package_matches", Intrinsics.areEqual(inspect.getPackageName(), context.getPackageName())),
                                new Pair<>("signature_matches", inspect.getSigned()),
                                new Pair<>("is_newer", inspect.getVersionCode() > OtaUpdateDownloader.INSTANCE.currentInstalledBuild(context)),
                                new Pair<>("error", inspect.getError())
                        ));
                        return;
                    }
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
            }
        } catch (Exception e) {
            // Any exception becomes APP_UPDATE_ERROR, so every Dart call still gets exactly one
            // reply.
            Log.e(TAG, "method " + call.method + " failed", e);
            result.error("APP_UPDATE_ERROR", e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        // Each listen replaces the sink, so only the latest subscriber receives store events.
        sink = eventSink;
        // Send the current snapshot on subscribe; later updates arrive through the
        // OtaUpdateStore listener.
        if (context != null && eventSink != null) {
            eventSink.success(new OtaUpdateStore(context).snapshot());
        }
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }

    /**
     * If apk_path is empty, returns the snapshot plus started=false and exception=apk_path_empty.
     * Otherwise returns only the installer's launch map, not the merged one. Diagnostics store the
     * full merged map in both cases.
     */
    private Map<String, Object> launchReady(Context context) {
        OtaUpdateStore store = new OtaUpdateStore(context);
        Map<String, Object> merged = store.snapshot();
        Object apkPathRaw = merged.get("apk_path");
        // A non-String apk_path counts as missing.
        String apkPath = apkPathRaw instanceof String ? (String) apkPathRaw : null;
        if (apkPath == null) apkPath = "";
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.putAll(merged);
        out.put("CAN_REQUEST_PACKAGE_INSTALLS", OtaUpdateInstaller.INSTANCE.canRequestPackageInstalls(context));
        if (StringsKt.isBlank(apkPath)) {
            out.put("started", Boolean.FALSE);
            out.put("exception", "apk_path_empty");
            store.setDiagnostics(CollectionsKt.joinToString(out.entrySet(), "\n", "", "", -1, "...",
                    e -> e.getKey() + "=" + e.getValue()));
            return out;
        }
        Map<String, Object> launch = OtaUpdateInstaller.INSTANCE.launch(context, apkPath);
        out.putAll(launch);
        store.setDiagnostics(CollectionsKt.joinToString(out.entrySet(), "\n", "", "", -1, "...",
                e -> e.getKey() + "=" + e.getValue()));
        // Pending install is set only when the installer reports started as exactly Boolean.TRUE.
        if (Intrinsics.areEqual(launch.get("started"), Boolean.TRUE)) store.setPendingInstall(true);
        return launch;
    }

    public static final class Companion {
        private Companion() {}
    }
}
