package com.nortavio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostic trail of private-resource delivery: one event per tracked stage, kept in
 * SharedPreferences (newest MAX_EVENTS only) so Dart can read it over the media_store channel.
 */
object DeliveryDiagnosticLedger {
    private const val PREFS = "private_delivery_diagnostics"
    private const val KEY_EVENTS = "events"
    private const val MAX_EVENTS = 300

    @Synchronized
    fun record(
        context: Context,
        assignmentId: String,
        stage: String,
        status: String?,
        reason: String?,
        details: Map<String, Any?>,
    ) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val events = try {
            JSONArray(prefs.getString(KEY_EVENTS, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        val detailJson = JSONObject()
        for ((key, value) in details) detailJson.put(key, value ?: JSONObject.NULL)
        events.put(JSONObject().apply {
            put("time", System.currentTimeMillis())
            put("assignment_id", assignmentId)
            put("stage", stage)
            put("status", status ?: JSONObject.NULL)
            put("reason", reason ?: JSONObject.NULL)
            put("details", detailJson)
        })
        // Oldest events are dropped first.
        val kept = JSONArray()
        for (i in maxOf(0, events.length() - MAX_EVENTS) until events.length()) kept.put(events.get(i))
        prefs.edit().putString(KEY_EVENTS, kept.toString()).commit()
    }

    /** Events oldest first, each a map; `details` is a map too. */
    @Synchronized
    fun getEvents(context: Context): List<Map<String, Any?>> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val events = try {
            JSONArray(prefs.getString(KEY_EVENTS, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        return (0 until events.length()).mapNotNull { events.optJSONObject(it)?.let(::toMap) }
    }

    @Synchronized
    fun clearEvents(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_EVENTS).commit()
    }

    private fun toMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = when (val value = json.opt(key)) {
                JSONObject.NULL -> null
                is JSONObject -> toMap(value)
                else -> value
            }
        }
        return map
    }
}
