// Stand-in for androidx.work.Constraints: the conditions a work request waits for (here only the network).
package androidx.work

class Constraints internal constructor(internal val requiredNetworkType: NetworkType) {

    class Builder {
        private var requiredNetworkType = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(networkType: NetworkType): Builder {
            requiredNetworkType = networkType
            return this
        }

        fun build(): Constraints = Constraints(requiredNetworkType)
    }
}
