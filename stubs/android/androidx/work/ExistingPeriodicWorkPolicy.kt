// Stand-in for androidx.work.ExistingPeriodicWorkPolicy: what enqueueUniquePeriodicWork does with unfinished work of the same name.
package androidx.work

enum class ExistingPeriodicWorkPolicy { REPLACE, KEEP }
