/*
 * Stands up a local HTTP backend, drives Robolectric's main looper, starts the app's activity and
 * plays the Dart end of the app's Flutter channels for tests. TestBackend answers each request
 * with the handler that route registered under its method and path, or 404, and records every
 * request so requests can inspect it. Routes and recorded requests live in a singleton object, so
 * they persist across tests until reset is called. Dart.call and waitFor share one loop: the main
 * looper is idled 20 ms, the condition is checked, then the test thread sleeps 20 ms. Replies the
 * app posts to the main thread are therefore delivered while the test waits.
 */
package com.nortavio

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import devicestub.MediaStoreProvider
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The backend for the tests: a JDK HttpServer on the address that surefire's backend.base_url names. */
object TestBackend {
    class Request(val method: String, val path: String, val query: String, val body: ByteArray) {
        val text: String get() = String(body, Charsets.UTF_8)
    }

    class Reply(val status: Int, val body: ByteArray = ByteArray(0), val contentType: String = "application/json")

    /**
     * The declared type is non-null, so if the property is unset, initializing TestBackend fails
     * rather than yielding a null URL.
     */
    val baseUrl: String = System.getProperty("backend.base_url")
    /**
     * Keyed "METHOD path", e.g. "GET /items"; the query is not part of the key, so one handler
     * serves every query string of a path.
     */
    private val routes = ConcurrentHashMap<String, (Request) -> Reply>()
    /**
     * A synchronized list, because requests arrive on the server's pool threads while the test
     * thread reads them.
     */
    private val seen = Collections.synchronizedList(mutableListOf<Request>())

    init {
        val address = URI(baseUrl)
        HttpServer.create(InetSocketAddress(address.host, address.port), 0).apply {
            createContext("/") { exchange ->
                val uri = exchange.requestURI
                // A missing query becomes "" so handlers never see null; the whole body is read
                // before routing.
                val request = Request(exchange.requestMethod, uri.path, uri.rawQuery ?: "", exchange.requestBody.readBytes())
                seen.add(request)
                val reply = routes["${request.method} ${request.path}"]?.invoke(request) ?: Reply(404)
                exchange.responseHeaders.add("Content-Type", reply.contentType)
                // A length of -1 tells HttpServer there is no body, while 0 would mean chunked, so
                // empty replies go out as -1.
                exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                exchange.responseBody.use { it.write(reply.body) }
            }
            // A cached pool serves each exchange on its own thread, so a slow handler does not
            // hold up other requests.
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    fun reset() {
        routes.clear()
        seen.clear()
    }

    fun route(method: String, path: String, handler: (Request) -> Reply) {
        routes["$method $path"] = handler
    }

    /**
     * Iterating a synchronized list needs its lock held; filter returns a new list, so the caller
     * gets a snapshot.
     */
    fun requests(path: String): List<Request> = synchronized(seen) { seen.filter { it.path == path } }
}

/** Runs the main looper (its clock moving with real time) until [cond] holds or [timeoutMs] passes. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Advances the looper clock by 20 ms and runs what falls due; with the sleep below, looper
        // time roughly follows wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return true
        // Checked after cond, so a condition that turns true at the deadline still counts; a
        // timeout returns false rather than throwing.
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** Registers the MediaStore stand-in and starts the app's activity as Android would. */
fun startApp(): ActivityController<MainActivity> {
    // Registered before setup, so anything the activity does with the "media" authority while it
    // is created finds the provider.
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Plays the Dart side of the app's channels. */
class Dart(activity: MainActivity) {
    sealed class Reply {
        data class Ok(val value: Any?) : Reply()
        data class Err(val code: String, val message: String?) : Reply()
        object NotImplemented : Reply()
        object Pending : Reply()
    }

    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    /** Sends the call and returns its reply holder at once; a reply that comes later lands there too. */
    fun callAsync(channel: String, method: String, args: Map<String, Any?>? = null): AtomicReference<Reply> {
        // Pending marks "no answer yet"; call and callers of callAsync compare against it.
        val reply = AtomicReference<Reply>(Reply.Pending)
        MethodChannel(messenger, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = reply.set(Reply.Ok(result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.set(Reply.Err(errorCode, errorMessage))
            override fun notImplemented() = reply.set(Reply.NotImplemented)
        })
        return reply
    }

    /** Sends the call and waits for its reply, running the main looper meanwhile. */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null): Reply {
        val reply = callAsync(channel, method, args)
        // The timeout result is ignored; after 10 s without an answer, call returns Pending.
        waitFor { reply.get() != Reply.Pending }
        return reply.get()
    }

    fun listen(channel: String): MutableList<Any?> {
        val events = Collections.synchronizedList(mutableListOf<Any?>())
        EventChannel(messenger, channel).listen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            // Errors go into the same list as "error:CODE" strings, keeping their order among the
            // events.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error:$errorCode") }
            // The end of the stream is not recorded, so a closed stream looks like a silent one.
            override fun endOfStream() {}
        })
        return events
    }
}
