/*
 * Stub server: a small stand-in for the servers the app talks to (translator API and voice socket,
 * shop API, print API, update host), run in-process on 127.0.0.1 by the tests and by the start
 * command. It is built on OkHttp's MockWebServer; every path does its real work on the in-memory
 * [Store], which is seeded from stubs/data.json. start() sets the app's one setting, the system
 * property `zjyi.server`, so that Api.client sends every URL the app names here.
 */
package com.valtanor.zjyi.stub

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** One request: method, path without the query, query parameters, body and the bearer token. */
class Req(val raw: RecordedRequest) {
    val method: String = raw.method ?: "GET"
    val path: String = raw.requestUrl?.encodedPath ?: "/"
    val query: Map<String, String> = raw.requestUrl?.let { u -> u.queryParameterNames.associateWith { u.queryParameter(it) ?: "" } } ?: emptyMap()
    val bytes: ByteArray = raw.body.readByteArray()
    val token: String? = raw.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
    fun json(): JSONObject = try { JSONObject(String(bytes)) } catch (e: Exception) { JSONObject() }
    fun q(name: String): String = query[name] ?: ""
}

class Route(val method: String, pattern: String, val handle: (Req, List<String>) -> MockResponse) {
    val regex = Regex(pattern)
}

fun json(o: JSONObject, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

/** An error reply as the app reads them: {"detail": "..."} with an HTTP error code. */
fun fail(code: Int, detail: String): MockResponse = json(JSONObject().put("detail", detail), code)

fun urlDecode(s: String): String = URLDecoder.decode(s, "UTF-8")

class StubServer(dataFile: File = File("stubs/data.json")) {
    val store = Store(dataFile)
    private val routes: List<Route> = translatorRoutes(store) + shopRoutes(store) + checkoutRoutes(store) +
        orderRoutes(store) + mineRoutes(store) + printRoutes(store) + updateRoutes(store)
    /** The paths of the requests this instance answered, in order. */
    val paths: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String get() = "http://127.0.0.1:${server.port}"

    private fun route(req: Req): MockResponse {
        paths += req.path
        for (r in routes) {
            if (r.method != req.method) continue
            val m = r.regex.matchEntire(req.path) ?: continue
            return try {
                synchronized(store) { r.handle(req, m.groupValues.drop(1).map(::urlDecode)) }
            } catch (e: Exception) { fail(500, e.toString()) }
        }
        return fail(404, "no route ${req.method} ${req.path}")
    }

    /** Makes this instance (its fresh store) the one that answers, and points the app's setting here. */
    fun start(): StubServer {
        current = this
        System.setProperty("zjyi.server", url)
        return this
    }

    companion object {
        @Volatile private var current: StubServer? = null
        /**
         * One server on 127.0.0.1 (a free port) for the JVM, answered by the instance started last; it is
         * never stopped, so calls that a closed screen left running still get answers.
         */
        val server: MockWebServer by lazy {
            MockWebServer().apply {
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse =
                        current?.route(Req(request)) ?: fail(503, "stub not started")
                }
                start(InetAddress.getByName("127.0.0.1"), 0)
            }
        }
    }
}
