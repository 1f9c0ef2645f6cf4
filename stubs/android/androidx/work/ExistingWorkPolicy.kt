// Stand-in for androidx.work.ExistingWorkPolicy: what enqueueUniqueWork does with unfinished work of the same name.
package androidx.work

enum class ExistingWorkPolicy { REPLACE, KEEP }
