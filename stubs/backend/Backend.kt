// Stand-in for the app's backend (not to be had here): a small HTTP server on a free local port.
// A POST is answered by its JSON's apiName from the settings, an unknown name with 404; a GET serves the files of its folder.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Backend(private val dir: File) {

    val settings: JsonObject = JsonParser.parseString(File(dir, "settings.json").readText()).asJsonObject
    val requests = CopyOnWriteArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val answer = if (exchange.requestMethod == "POST") {
                answer(JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject)
            } else {
                File(dir, exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
            }
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            answer?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    /** An upgrade only when its version is above the request's vt. */
    private fun answer(request: JsonObject): ByteArray? {
        requests += request
        val apiName = request["apiName"]?.asString ?: return null
        val answer = settings.getAsJsonObject(apiName)?.deepCopy() ?: return null
        if (apiName == "getConfigUpgrade") {
            if (version(answer.remove("version").asString) <= version(request["vt"].asString)) return "{}".toByteArray()
            answer.addProperty("url", url + answer["url"].asString)
        }
        return answer.toString().toByteArray()
    }

    private fun version(name: String) = name.split('.').fold(0L) { sum, part -> sum * 1000 + part.toInt() }

    fun stop() = server.stop(0)
}
