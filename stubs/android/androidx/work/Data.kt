// Stand-in for androidx.work.Data and workDataOf: the key-value input handed to a worker.
package androidx.work

class Data internal constructor(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String

    override fun toString(): String = "Data $values"
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(mapOf(*pairs))
