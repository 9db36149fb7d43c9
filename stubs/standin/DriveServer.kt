// Stand-in for the Google Drive server: a small HTTP server on 127.0.0.1 that keeps files in
// memory and answers the Drive v3 REST calls that DriveServiceTaskHelper makes through the real
// google-api-services-drive client: files list (q filters on name, mimeType and parents), create
// (metadata only, or with content through a resumable upload), update, get (alt=media for the
// content), delete, and watch. Point the app at it with the system property
// homesig.drive.rootUrl set to rootUrl.
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class DriveServer {
    class DriveFile(val metadata: JsonObject, var content: ByteArray = ByteArray(0))

    val files = ConcurrentHashMap<String, DriveFile>()
    private val uploads = ConcurrentHashMap<String, Pair<String?, JsonObject>>()
    private val ids = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val rootUrl = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, error(500, e.toString()))
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        // Any bearer token is accepted unchecked; the real server answers 401 to an invalid one.
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true)
            return reply(exchange, 401, error(401, "Login Required"))
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.let {
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
        }.readBytes()
        val fileId = path.substringAfter("/drive/v3/files", "").removePrefix("/")

        when {
            fileId.endsWith("/watch") && method == "POST" && files[fileId.removeSuffix("/watch")] != null ->
                reply(exchange, 200, json(body).apply {
                    addProperty("kind", "api#channel")
                    addProperty("resourceId", fileId.removeSuffix("/watch"))
                })
            // Any method with upload_id ends the upload in one request; the real server takes
            // chunks with Content-Range and answers 308 until the last one.
            query["upload_id"] != null -> {
                val (id, metadata) = uploads.remove(query["upload_id"]) ?: return reply(exchange, 404, error(404, "No upload"))
                reply(exchange, 200, save(id, metadata, body))
            }
            query["uploadType"] == "resumable" -> {
                val uploadId = ids.incrementAndGet().toString()
                val metadata = json(body)
                exchange.requestHeaders.getFirst("X-Upload-Content-Type")?.takeIf { !metadata.has("mimeType") }
                    ?.let { metadata.addProperty("mimeType", it) }
                uploads[uploadId] = fileId.ifEmpty { null } to metadata
                exchange.responseHeaders.add("Location", "${rootUrl}upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId")
                reply(exchange, 200, null)
            }
            fileId.isEmpty() && method == "GET" -> reply(exchange, 200, JsonObject().apply {
                addProperty("kind", "drive#fileList")
                add("files", JsonArray().apply {
                    // The fields, pageSize and pageToken parameters are ignored: all matches come
                    // back in full on one page.
                    files.values.filter { matches(it.metadata, query["q"].orEmpty()) }.forEach { add(it.metadata) }
                })
            })
            fileId.isEmpty() && method == "POST" -> reply(exchange, 200, save(null, json(body), null))
            files[fileId] == null -> reply(exchange, 404, error(404, "File not found: $fileId"))
            method == "GET" && query["alt"] == "media" -> reply(exchange, 200, null, files.getValue(fileId).content)
            method == "GET" -> reply(exchange, 200, files.getValue(fileId).metadata)
            method == "PATCH" -> reply(exchange, 200, save(fileId, json(body), null))
            method == "DELETE" -> {
                files.remove(fileId)
                reply(exchange, 204, null)
            }
            else -> reply(exchange, 405, error(405, "$method $path"))
        }
    }

    /** Creates a file (id null) or updates one: its metadata fields, and its content when given. */
    private fun save(id: String?, metadata: JsonObject, content: ByteArray?): JsonObject {
        val file = id?.let { files.getValue(it) } ?: DriveFile(JsonObject().apply {
            addProperty("kind", "drive#file")
            addProperty("id", "file" + ids.incrementAndGet())
            addProperty("mimeType", "application/octet-stream")
            add("parents", JsonArray().apply { add("root") })
        })
        // Every body field is copied, parents included; the real update refuses parents and uses
        // addParents and removeParents, which are ignored here.
        metadata.entrySet().forEach { (key, value) -> file.metadata.add(key, value) }
        content?.let { file.content = it }
        files[file.metadata["id"].asString] = file
        return file.metadata
    }

    /** The q filter: terms joined by "and", each "field = 'value'" or "'value' in parents". */
    private fun matches(metadata: JsonObject, q: String): Boolean =
        Regex("""(\w+\s*=\s*'((?:[^'\\]|\\.)*)')|('((?:[^'\\]|\\.)*)'\s+in\s+parents)""").findAll(q).all { term ->
            val value = (term.groups[2] ?: term.groups[4])!!.value.replace(Regex("""\\(.)"""), "$1")
            // Terms of other forms, such as contains, != or trashed = false, match no part of the
            // regex and filter nothing, and or acts as and.
            if (term.groups[1] != null) metadata[term.value.substringBefore("=").trim()]?.asString == value
            else metadata["parents"]?.asJsonArray?.any { it.asString == value } == true
        }

    private fun json(body: ByteArray) =
        if (body.isEmpty()) JsonObject() else JsonParser().parse(String(body)).asJsonObject

    private fun error(code: Int, message: String) = JsonObject().apply {
        add("error", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
        })
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonObject?, bytes: ByteArray? = null) {
        val out = bytes ?: json?.let { Gson().toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", if (bytes != null) "application/octet-stream" else "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }
}
