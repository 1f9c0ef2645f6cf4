package com.nortavio;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;

/** Resolves install_uuid for native telemetry — prefs, Flutter prefs, setInstallUuid persist. */
public final class InstallUuidStore {

    private static final String PREFS = "jawwad_native_telemetry_v1";
    private static final String KEY_INSTALL_UUID = "install_uuid";

    public static final InstallUuidStore INSTANCE = new InstallUuidStore();

    private InstallUuidStore() {}

    /**
     * If the value reduces to an empty string, nothing is written, so a stored id is never
     * replaced by a blank one. The log records only the length, not the id.
     */
    public void persist(Context context, String installUuid) {
        String trimmed = StringsKt.trim(installUuid).toString();
        if (trimmed.isEmpty()) {
            return;
        }
        context
                .getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_INSTALL_UUID, trimmed)
                .apply();
        TelemetryTrace.INSTANCE.log("native setInstallUuid persisted len=" + trimmed.length());
    }

    /**
     * Lookup order is the native prefs, then Flutter prefs under the "flutter."-prefixed key, then
     * the bare key. The first non-empty value wins, and null means none was found.
     */
    public String resolve(Context context) {
        Context appContext = context.getApplicationContext();
        String nativeUuid =
                appContext
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString(KEY_INSTALL_UUID, null);
        if (nativeUuid != null) {
            String trimmed = StringsKt.trim(nativeUuid).toString();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        SharedPreferences flutterPrefs =
                appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        for (String key :
                new String[] {
                    "flutter.jawwad_anonymous_install_id_v1",
                    "jawwad_anonymous_install_id_v1",
                }) {
            String flutterUuid = flutterPrefs.getString(key, null);
            if (flutterUuid != null) {
                String trimmed = StringsKt.trim(flutterUuid).toString();
                if (trimmed.length() > 0) {
                    return trimmed;
                }
            }
        }
        return null;
    }
}
