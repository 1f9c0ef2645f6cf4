package com.nortavio

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import devicestub.MediaStoreProvider
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start: does the hosts' part (Android starts the app and the activity, the Dart side sends one
 * JSON command a line on stdin) and prints every reply, event and started activity. See README.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun run() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val app = activity.application
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        val networkInfo = cm.activeNetworkInfo
        var answered: Any? = null
        println("started ${app.javaClass.simpleName} ${activity.javaClass.simpleName}")
        pump(app, 0)

        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            if (line.isBlank()) continue
            try {
                val cmd = JSONObject(line)
                when {
                    cmd.has("call") -> {
                        val name = "${cmd.getString("call")} ${cmd.getString("method")}"
                        val args = cmd.optJSONObject("args")?.let { toValue(it) }
                        MethodChannel(messenger, cmd.getString("call")).invokeMethod(
                            cmd.getString("method"), args, object : MethodChannel.Result {
                                override fun success(result: Any?) = println("reply $name: ${show(result)}")
                                override fun error(code: String, message: String?, details: Any?) =
                                    println("error $name: $code $message")
                                override fun notImplemented() = println("not implemented $name")
                            })
                    }
                    cmd.has("listen") -> {
                        val name = cmd.getString("listen")
                        EventChannel(messenger, name).listen(null, object : EventChannel.EventSink {
                            override fun success(event: Any?) = println("event $name: ${show(event)}")
                            override fun error(code: String, message: String?, details: Any?) =
                                println("event error $name: $code $message")
                            override fun endOfStream() = println("event end $name")
                        })
                    }
                    cmd.has("wait") -> pump(app, (cmd.getDouble("wait") * 1000).toLong())
                    cmd.has("permission") -> {
                        val request = shadowOf(activity).lastRequestedPermission
                        if (request == null || request === answered) {
                            println("no permission dialog open")
                        } else {
                            answered = request
                            val grant = cmd.getString("permission") == "grant"
                            val perms = request.requestedPermissions
                            if (grant) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
                            println("permission dialog ${perms.joinToString()}: ${if (grant) "granted" else "denied"}")
                            activity.onRequestPermissionsResult(request.requestCode, perms,
                                IntArray(perms.size) { if (grant) 0 else -1 })
                        }
                    }
                    cmd.has("network") -> {
                        val kind = cmd.getString("network")
                        val callbacks = shadowOf(cm).networkCallbacks.toList()
                        if (kind == "none") {
                            shadowOf(cm).setActiveNetworkInfo(null)
                            callbacks.forEach { it.onLost(network) }
                        } else {
                            val caps = ShadowNetworkCapabilities.newInstance()
                            shadowOf(caps).addTransportType(
                                if (kind == "wifi") NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
                            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            shadowOf(cm).setActiveNetworkInfo(networkInfo)
                            shadowOf(cm).setNetworkCapabilities(network, caps)
                            callbacks.forEach { it.onCapabilitiesChanged(network, caps) }
                        }
                        println("network $kind (${callbacks.size} callbacks)")
                    }
                    cmd.has("resume") -> {
                        controller.pause().resume()
                        println("activity resumed")
                    }
                    cmd.has("push") -> {
                        val data = cmd.getJSONObject("push")
                        OtaUpdateWorker.enqueueFromFcm(app, data.keys().asSequence().associateWith { data.getString(it) })
                        println("push handed in")
                    }
                    else -> println("unknown command: $line")
                }
            } catch (e: Exception) {
                println("bad command: ${e.message}")
            }
            pump(app, 0)
        }
    }

    /** Runs the main looper for [millis] of real time, printing each started activity. */
    private fun pump(app: Application, millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                println("activity started: action=${intent.action} data=${intent.data} type=${intent.type}")
            }
            if (millis > 0) Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    private fun toValue(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { toValue(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { toValue(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private fun show(v: Any?): String = when (v) {
        is Map<*, *> -> JSONObject(v.entries.associate { it.key.toString() to it.value }.toSortedMap()).toString()
        is List<*> -> JSONArray(v).toString()
        else -> v.toString()
    }
}
