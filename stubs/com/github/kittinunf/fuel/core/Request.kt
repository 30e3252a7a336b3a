/*
 * Small working replacement of Fuel 1.x (not served on Maven Central): a request sent with
 * HttpURLConnection on a background thread, its callback run on the main looper.
 * GET parameters become the query string, POST/PUT parameters a form body (unless a body was set),
 * an upload sends its parameters and data parts as multipart/form-data.
 * Only a 2xx status is a success; any other status is a Result.Failure whose FuelError carries
 * the status and body, and a request without an answer fails with statusCode -1.
 */
package com.github.kittinunf.fuel.core

import android.os.Handler
import android.os.Looper
import com.github.kittinunf.result.Result
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Builder calls (header, body, timeouts, dataParts) only store state on the request, and nothing
 * is read until response, responseObject or responseJson hands it to enqueue, which runs send on a
 * shared pool of daemon threads named "fuel". send builds the URL, sets the headers, and for POST
 * or PUT streams a body whose byte length is counted ahead, because fixed-length streaming mode
 * needs that length before writing. The handler always gets this request, the response (status -1
 * when none came) and the result.
 */
class Request(
    private val method: Method,
    private val url: String,
    private val params: List<Pair<String, Any?>>?,
    private val multipart: Boolean = false
) {
    private val headers = LinkedHashMap<String, String>()
    private var body: ByteArray? = null
    private var timeoutInMillis = 15000
    private var timeoutReadInMillis = 15000
    private var dataParts: ((Request, URL) -> List<DataPart>)? = null

    fun header(values: Map<String, Any>): Request {
        values.forEach { (key, value) -> headers[key] = value.toString() }
        return this
    }

    fun header(vararg values: Pair<String, Any>) = header(values.toMap())

    fun body(body: String, charset: Charset = Charsets.UTF_8): Request {
        this.body = body.toByteArray(charset)
        return this
    }

    fun timeout(timeout: Int): Request {
        timeoutInMillis = timeout
        return this
    }

    fun timeoutRead(timeout: Int): Request {
        timeoutReadInMillis = timeout
        return this
    }

    fun dataParts(parts: (Request, URL) -> List<DataPart>): Request {
        dataParts = parts
        return this
    }

    fun response(handler: (Request, Response, Result<ByteArray, FuelError>) -> Unit) =
        enqueue(handler) { it.data }

    fun <T : Any> responseObject(deserializer: ResponseDeserializable<T>, handler: (Request, Response, Result<T, FuelError>) -> Unit) =
        enqueue(handler) {
            deserializer.deserialize(String(it.data, Charsets.UTF_8))
                ?: throw IOException("The response body holds no object")
        }

    /**
     * Sends the request off the main thread, turns a 2xx answer into a value with convert, and
     * posts the handler to the main looper.
     */
    internal fun <T : Any> enqueue(handler: (Request, Response, Result<T, FuelError>) -> Unit, convert: (Response) -> T) {
        executor.execute {
            var response = Response(-1, ByteArray(0))
            val result: Result<T, FuelError> = try {
                response = send()
                if (response.statusCode !in 200..299) {
                    throw FuelError(IOException("HTTP Exception ${response.statusCode}"), response)
                }
                Result.Success(convert(response))
            } catch (error: FuelError) {
                Result.Failure(error)
            } catch (exception: Exception) {
                Result.Failure(FuelError(exception, Response(-1, ByteArray(0))))
            }
            Handler(Looper.getMainLooper()).post { handler(this, response, result) }
        }
    }

    private fun send(): Response {
        val query = if (method == Method.GET && params != null) encode(params) else ""
        val target = URL(if (query.isEmpty()) url else url + (if (url.contains('?')) "&" else "?") + query)
        val connection = target.openConnection() as HttpURLConnection
        connection.requestMethod = method.value
        connection.connectTimeout = timeoutInMillis
        connection.readTimeout = timeoutReadInMillis
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        if (method == Method.POST || method == Method.PUT) {
            val (content, length) = if (multipart) multipartContent(connection, target) else formContent(connection)
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(length)
            connection.outputStream.use { output -> content.use { it.copyTo(output) } }
        }
        try {
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return Response(status, stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            connection.disconnect()
        }
    }

    private fun formContent(connection: HttpURLConnection): Pair<InputStream, Long> {
        val content = body ?: (params?.let { encode(it) } ?: "").toByteArray(Charsets.UTF_8)
        if (!headers.keys.any { it.equals("Content-Type", ignoreCase = true) }) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        return ByteArrayInputStream(content) to content.size.toLong()
    }

    private fun multipartContent(connection: HttpURLConnection, target: URL): Pair<InputStream, Long> {
        val boundary = UUID.randomUUID().toString()
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        val streams = ArrayList<InputStream>()
        var length = 0L
        fun text(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            streams.add(ByteArrayInputStream(bytes))
            length += bytes.size
        }
        params?.forEach { (name, value) ->
            text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n${value ?: ""}\r\n")
        }
        dataParts?.invoke(this, target)?.forEach { part ->
            text("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"; filename=\"${part.file.name}\"\r\n" +
                    "Content-Type: ${part.type}\r\n\r\n")
            streams.add(part.file.inputStream())
            length += part.file.length()
            text("\r\n")
        }
        text("--$boundary--\r\n")
        return SequenceInputStream(java.util.Collections.enumeration(streams)) to length
    }

    private fun encode(params: List<Pair<String, Any?>>) = params.joinToString("&") { (key, value) ->
        URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value?.toString() ?: "", "UTF-8")
    }

    private companion object {
        val executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "fuel").apply { isDaemon = true } }
    }
}
