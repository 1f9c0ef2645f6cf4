// Stand-in for androidx.work.CoroutineWorker: a worker whose work is a suspend function.
package androidx.work

import android.app.NotificationManager
import android.content.Context
import android.util.Log

private const val TAG = "WorkManager"

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    abstract suspend fun doWork(): Result

    /** Shows the notification as the foreground service would, through NotificationManager. */
    suspend fun setForeground(foregroundInfo: ForegroundInfo) {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(foregroundInfo.notificationId, foregroundInfo.notification)
        Log.i(TAG, "${javaClass.simpleName} in foreground: notification ${foregroundInfo.notificationId}, " +
            "service type ${foregroundInfo.foregroundServiceType}")
    }
}
