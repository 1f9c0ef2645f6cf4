// Stand-in for androidx.work.ForegroundInfo: the notification a worker shows while it runs in the foreground.
package androidx.work

import android.app.Notification

class ForegroundInfo @JvmOverloads constructor(
    val notificationId: Int,
    val notification: Notification,
    val foregroundServiceType: Int = 0,
)
