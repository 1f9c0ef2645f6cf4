// Stand-in for androidx.work.WorkerParameters: what one run of a worker is given.
package androidx.work

class WorkerParameters(
    internal val inputData: Data,
    internal val runAttemptCount: Int,
    internal val tags: Set<String>,
)
