// Stand-in for androidx.work.WorkRequest, OneTimeWorkRequest, PeriodicWorkRequest and their Kotlin builder functions.
package androidx.work

import java.util.concurrent.TimeUnit

abstract class WorkRequest internal constructor(builder: Builder<*, *>) {

    internal val workerClass: Class<out ListenableWorker> = builder.workerClass
    internal val constraints: Constraints = builder.constraints
    internal val inputData: Data = builder.inputData
    internal val tags: Set<String> = builder.tags.toSet()

    abstract class Builder<B : Builder<B, W>, W : WorkRequest> internal constructor(
        internal val workerClass: Class<out ListenableWorker>,
    ) {
        internal var constraints = Constraints(NetworkType.NOT_REQUIRED)
        internal var inputData = Data(emptyMap())
        // As in WorkManager, the worker's class name is always one of the tags.
        internal val tags = mutableSetOf(workerClass.name)

        fun setConstraints(constraints: Constraints): B {
            this.constraints = constraints
            return self()
        }

        fun setInputData(inputData: Data): B {
            this.inputData = inputData
            return self()
        }

        fun addTag(tag: String): B {
            tags.add(tag)
            return self()
        }

        abstract fun build(): W

        @Suppress("UNCHECKED_CAST")
        private fun self(): B = this as B
    }
}

class OneTimeWorkRequest internal constructor(builder: Builder) : WorkRequest(builder) {

    class Builder(workerClass: Class<out ListenableWorker>) :
        WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        override fun build(): OneTimeWorkRequest = OneTimeWorkRequest(this)
    }
}

class PeriodicWorkRequest internal constructor(builder: Builder) : WorkRequest(builder) {

    internal val intervalMillis: Long = builder.intervalMillis

    class Builder(workerClass: Class<out ListenableWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) :
        WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        /**
         * Taken as given; the library raises any interval under 15 minutes to 15 minutes.
         */
        internal val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval)

        override fun build(): PeriodicWorkRequest = PeriodicWorkRequest(this)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(
    repeatInterval: Long,
    repeatIntervalTimeUnit: TimeUnit,
): PeriodicWorkRequest.Builder = PeriodicWorkRequest.Builder(W::class.java, repeatInterval, repeatIntervalTimeUnit)
