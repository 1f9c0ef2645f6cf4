// Stand-in for androidx.work.WorkManager: runs enqueued unique work for real on a small background thread pool.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

private const val TAG = "WorkManager"

/** WorkManager's default backoff: exponential from 30 s (30 s, 60 s, 120 s, ...), at most 5 hours. */
private const val BACKOFF_MILLIS = 30_000L
private const val MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L

/** How often a request that needs a connected network looks at the active network again. */
private const val NETWORK_POLL_MILLIS = 1_000L

class WorkManager private constructor(private val appContext: Context) {

    private val executor = Executors.newScheduledThreadPool(4) { runnable ->
        Thread(runnable, "WorkManager-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

    /** Unfinished unique work by name; an entry leaves when its job ends. */
    private val works = HashMap<String, Job>()

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest) {
        enqueue(uniqueWorkName, existingWorkPolicy == ExistingWorkPolicy.KEEP, work)
    }

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        work: PeriodicWorkRequest,
    ) {
        enqueue(uniqueWorkName, existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP, work)
    }

    fun cancelUniqueWork(uniqueWorkName: String) {
        synchronized(works) {
            val existing = works[uniqueWorkName] ?: return
            existing.cancel()
            Log.i(TAG, "$uniqueWorkName: cancelled")
        }
    }

    /** With [keep], unfinished work of the same name stays and [request] is dropped; otherwise it is cancelled. */
    private fun enqueue(name: String, keep: Boolean, request: WorkRequest) {
        synchronized(works) {
            val existing = works[name]
            if (existing != null && keep) {
                Log.i(TAG, "$name: kept the unfinished work")
                return
            }
            existing?.let {
                Log.i(TAG, "$name: cancelling the unfinished work to replace it")
                it.cancel()
            }
            val job = scope.launch(start = CoroutineStart.LAZY) { run(name, request) }
            works[name] = job
            job.invokeOnCompletion { synchronized(works) { works.remove(name, job) } }
            Log.i(TAG, "$name: enqueued ${request.workerClass.simpleName}")
            job.start()
        }
    }

    private suspend fun run(name: String, request: WorkRequest) {
        var attempt = 0
        while (true) {
            awaitConstraints(name, request.constraints)
            val result = runOnce(name, request, attempt)
            if (result === ListenableWorker.Result.retry()) {
                attempt++
                val backoff = minOf(BACKOFF_MILLIS shl minOf(attempt - 1, 20), MAX_BACKOFF_MILLIS)
                Log.i(TAG, "$name: retry (run attempt $attempt) in ${backoff / 1000} s")
                delay(backoff)
            } else if (request is PeriodicWorkRequest) {
                attempt = 0
                Log.i(TAG, "$name: next run in ${request.intervalMillis / 1000} s")
                delay(request.intervalMillis)
            } else {
                return
            }
        }
    }

    /** Builds the worker from its (Context, WorkerParameters) constructor and runs doWork once. */
    private suspend fun runOnce(name: String, request: WorkRequest, attempt: Int): ListenableWorker.Result {
        val params = WorkerParameters(request.inputData, attempt, request.tags)
        return try {
            val worker = request.workerClass
                .getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(appContext, params) as CoroutineWorker
            Log.i(TAG, "$name: running ${request.workerClass.simpleName} (run attempt $attempt)")
            worker.doWork().also { Log.i(TAG, "$name: $it") }
        } catch (t: Throwable) {
            // A cancelled job ends here; anything else thrown is a failed run.
            currentCoroutineContext().ensureActive()
            Log.e(TAG, "$name: ${request.workerClass.simpleName} threw, counted as failure", t)
            ListenableWorker.Result.failure()
        }
    }

    private suspend fun awaitConstraints(name: String, constraints: Constraints) {
        if (constraints.requiredNetworkType != NetworkType.CONNECTED) return
        var waiting = false
        while (!isConnected()) {
            if (!waiting) Log.i(TAG, "$name: waiting for a connected network")
            waiting = true
            delay(NETWORK_POLL_MILLIS)
        }
    }

    /** As WorkManager judges it: the active network is there and connected. */
    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    private fun shutDown() {
        scope.cancel()
        executor.shutdownNow()
    }

    companion object {
        private val threadCount = AtomicInteger()
        private var instance: WorkManager? = null

        /** One manager per application: a new application context cancels the previous manager's work. */
        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.appContext === app } ?: run {
                instance?.let {
                    Log.i(TAG, "new application: cancelling the previous application's work")
                    it.shutDown()
                }
                WorkManager(app).also { instance = it }
            }
        }
    }
}
