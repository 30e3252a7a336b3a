/*
 * The backend replacement (a small working replacement of the app's servers, which can't be had):
 * one in-process HTTPS server on 127.0.0.1:443 that answers the requests the app's routes and
 * presenters make, for every host name in stubs/hosts (the JVM resolves them to 127.0.0.1 through
 * -Djdk.net.hosts.file=stubs/hosts). Its certificate comes from scripts/cert.sh, found through
 * -Dbackend.keystore (default target/backend.jks); the app's JVM trusts it through
 * -Djavax.net.ssl.trustStore. State is kept in memory (Store), starting from stubs/backend/seed.json;
 * reset() goes back to the seed. Endpoints live in the *Routes.kt files beside this one.
 */
package backend

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {

    const val API_KEY = "YOUR_API_KEY"

    // every JSON name is the snake_case form of the property name, as the app's models agree
    val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    private var mServer: HttpsServer? = null
    private val mRoutes = ArrayList<Route>()
    var store = Store.load()
        private set

    @Synchronized
    fun start() {
        if (mServer != null) return
        authRoutes(this)
        userRoutes(this)
        feedRoutes(this)
        homeRoutes(this)
        notificationRoutes(this)
        blockRoutes(this)
        contestRoutes(this)
        playerRoutes(this)
        commentRoutes(this)
        uploadRoutes(this)
        rewardRoutes(this)
        sdkRoutes(this)

        val password = System.getProperty("backend.keystore.password", "backend").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("backend.keystore", "target/backend.jks")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
        mServer = server
    }

    /**
     * Values the configs reply serves over the seed's, set by tests (for example
     * `Backend.configs["force_update_version"] = "1.5.0"`); reset() clears them. The map is kept in
     * the system properties, so the server and a test in another Robolectric class loader share it.
     */
    @Suppress("UNCHECKED_CAST")
    val configs: MutableMap<String, Any>
        get() = synchronized(System.getProperties()) {
            System.getProperties().getOrPut(CONFIGS) { ConcurrentHashMap<String, Any>() } as MutableMap<String, Any>
        }

    private const val CONFIGS = "backend.configs"

    @Synchronized
    fun reset() {
        store = Store.load()
        configs.clear()
        sdkReset()
    }

    @Synchronized
    fun stop() {
        mServer?.stop(0)
        mServer = null
        mRoutes.clear()
    }

    fun get(pattern: String, handler: (Call) -> Any?) = mRoutes.add(Route("GET", pattern, handler))
    fun post(pattern: String, handler: (Call) -> Any?) = mRoutes.add(Route("POST", pattern, handler))
    fun put(pattern: String, handler: (Call) -> Any?) = mRoutes.add(Route("PUT", pattern, handler))
    fun delete(pattern: String, handler: (Call) -> Any?) = mRoutes.add(Route("DELETE", pattern, handler))

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        var status = 200
        var type = "application/json; charset=utf-8"
        var body: ByteArray
        try {
            val route = mRoutes.firstOrNull { it.method == exchange.requestMethod && it.regex.matches(path) }
                    ?: throw Fail(404, "not found: ${exchange.requestMethod} $path")
            val call = Call(exchange, route.regex.matchEntire(path)!!.groupValues.drop(1))
            if (!route.open && call.header("X-APIKEY") != API_KEY) throw Fail(403, "wrong api key")
            val answer = synchronized(this) { route.handler(call) }
            if (answer is Reply) {
                type = answer.type
                body = answer.data
            } else {
                body = gson.toJson(answer).toByteArray()
            }
        } catch (fail: Fail) {
            status = fail.status
            body = gson.toJson(mapOf("success" to false, "message" to fail.message)).toByteArray()
        } catch (e: Exception) {
            status = 500
            body = gson.toJson(mapOf("success" to false, "message" to e.toString())).toByteArray()
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private class Route(val method: String, pattern: String, val handler: (Call) -> Any?) {
        // image files are fetched by Glide without the api key
        val open = !pattern.startsWith("/core/") && !pattern.startsWith("/auth/")
        val regex = Regex(pattern.replace(Regex("\\{\\w+\\}"), "([^/]+)"))
    }
}

/** An answer that is not JSON (an image file). */
class Reply(val type: String, val data: ByteArray)

/** Ends a request with this HTTP status. */
class Fail(val status: Int, message: String) : Exception(message)

/** One request: path arguments, query, headers and the body in the form the app sent it. */
class Call(private val mExchange: HttpExchange, val args: List<String>) {

    val query: Map<String, String> by lazy { parseForm(mExchange.requestURI.rawQuery ?: "") }

    val body: ByteArray by lazy { mExchange.requestBody.readBytes() }

    val form: Map<String, String> by lazy { parseForm(String(body, Charsets.UTF_8)) }

    val json: JsonObject by lazy {
        try {
            JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            throw Fail(400, "a JSON object is expected")
        }
    }

    val parts: List<Part> by lazy { Part.parse(header("Content-Type") ?: "", body) }

    /** The token of `Authorization: bearer <token>`. */
    val token: String?
        get() = header("Authorization")?.takeIf { it.startsWith("bearer ", true) }?.substring(7)?.trim()

    fun header(name: String): String? = mExchange.requestHeaders.getFirst(name)

    /** filter[skip] and filter[limit] of the lazy loads; a limit of 0 means one page. */
    fun <T> page(items: List<T>): List<T> {
        val skip = query["filter[skip]"]?.toIntOrNull() ?: 0
        val limit = (query["filter[limit]"]?.toIntOrNull() ?: 0).takeIf { it > 0 } ?: PAGE_SIZE
        return items.drop(skip).take(limit)
    }

    companion object {
        const val PAGE_SIZE = 10

        fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
            val key = it.substringBefore('=')
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
}

/** One part of a multipart/form-data body. */
class Part(val name: String, val fileName: String?, val type: String?, val data: ByteArray) {

    companion object {
        fun parse(contentType: String, body: ByteArray): List<Part> {
            val boundary = contentType.substringAfter("boundary=", "").trim('"', ' ')
            if (!contentType.startsWith("multipart/", true) || boundary.isEmpty()) throw Fail(400, "multipart expected")
            val delimiter = "--$boundary".toByteArray()
            val parts = ArrayList<Part>()
            var start = indexOf(body, delimiter, 0)
            while (start >= 0) {
                val headStart = start + delimiter.size
                if (headStart + 2 <= body.size && body[headStart] == '-'.code.toByte() && body[headStart + 1] == '-'.code.toByte()) break
                val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), headStart)
                val next = indexOf(body, "\r\n".toByteArray() + delimiter, headEnd)
                if (headEnd < 0 || next < 0) throw Fail(400, "broken multipart body")
                val head = String(body, headStart, headEnd - headStart, Charsets.UTF_8).lines()
                val disposition = head.firstOrNull { it.startsWith("Content-Disposition:", true) } ?: ""
                parts.add(Part(
                        Regex("[; ]name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "",
                        Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
                        head.firstOrNull { it.startsWith("Content-Type:", true) }?.substringAfter(':')?.trim(),
                        body.copyOfRange(headEnd + 4, next)))
                start = next + 2
            }
            return parts
        }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            if (from < 0) return -1
            outer@ for (i in from..data.size - pattern.size) {
                for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

/** Files the server serves as image URLs: the seed's pictures and what was uploaded. */
class StoredFile(val type: String, val data: ByteArray)

internal fun seedFile(name: String) = File(System.getProperty("backend.seed.dir", "stubs/backend"), name)
