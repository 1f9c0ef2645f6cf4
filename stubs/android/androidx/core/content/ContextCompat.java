// Stand-in for androidx.core.content.ContextCompat (androidx.core is not served by any registry we reach).
package androidx.core.content;

import android.content.Context;
import android.os.Process;

/** The permission check the app makes, passed to the platform Context. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
