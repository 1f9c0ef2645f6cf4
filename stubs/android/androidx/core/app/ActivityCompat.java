// Stand-in for androidx.core.app.ActivityCompat (androidx.core is not served by any registry we reach).
package androidx.core.app;

import android.app.Activity;

/** The runtime-permission calls the app makes, passed to the platform Activity. */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
