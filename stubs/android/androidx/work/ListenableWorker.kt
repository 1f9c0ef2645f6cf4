// Stand-in for androidx.work.ListenableWorker: the base of every worker and its Result.
package androidx.work

import android.content.Context

abstract class ListenableWorker(appContext: Context, params: WorkerParameters) {

    val applicationContext: Context = appContext
    val inputData: Data = params.inputData
    val runAttemptCount: Int = params.runAttemptCount

    abstract class Result internal constructor(private val name: String) {

        override fun toString(): String = name

        companion object {
            /**
             * One shared instance each; the library returns a new Result per call.
             */
            private val SUCCESS = object : Result("success") {}
            private val RETRY = object : Result("retry") {}
            private val FAILURE = object : Result("failure") {}

            @JvmStatic
            fun success(): Result = SUCCESS

            @JvmStatic
            fun retry(): Result = RETRY

            @JvmStatic
            fun failure(): Result = FAILURE
        }
    }
}
