// Stand-in infrastructure (not the app's code): a tiny HTTPS server on loopback for the stand-ins of stubs/.
// Its certificate is target/stubs/stubs.p12, which tools/stub-cert.sh makes at build time for the names of
// stubs/hosts.txt; the test and start runs trust it through javax.net.ssl.trustStore (surefire argLine).
package com.evtalio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StubRequest(val exchange: HttpExchange, val params: Map<String, String>) {
    val method: String get() = exchange.requestMethod
    val path: String get() = exchange.requestURI.path
    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val json: JSONObject by lazy { if (body.isEmpty()) JSONObject() else JSONObject(String(body)) }
    val host: String get() = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
}

class StubResponse(val status: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

fun json(status: Int = 200, body: Any = JSONObject()) = StubResponse(status, body.toString().toByteArray())
fun error(status: Int, message: String) = json(status, JSONObject().put("error", message).put("message", message))
fun text(body: String, type: String = "text/html; charset=utf-8", status: Int = 200) = StubResponse(status, body.toByteArray(), type)
fun bytes(body: ByteArray, type: String, status: Int = 200) = StubResponse(status, body, type)

/** Routes "METHOD /path/{param}" to handlers; the first match wins. */
open class StubServer {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (StubRequest) -> StubResponse)
    private val routes = mutableListOf<Route>()
    private var server: HttpsServer? = null
    val port: Int get() = server!!.address.port

    fun route(method: String, path: String, handler: (StubRequest) -> StubResponse) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)").replace("/**", "(/.*)?"))
        routes += Route(method, pattern, names, handler)
    }

    @Synchronized fun start(): StubServer {
        if (server != null) return this
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(serverContext())
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        https.createContext("/") { exchange -> handle(exchange) }
        https.start()
        server = https
        return this
    }

    fun stop() { server?.stop(0); server = null }

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val path = exchange.requestURI.path
            val match = routes.firstNotNullOfOrNull { route ->
                if (route.method != exchange.requestMethod) null
                else route.pattern.matchEntire(path)?.let { route to it }
            }
            if (match == null) error(404, "Not found") else {
                val (route, result) = match
                route.handler(StubRequest(exchange, route.names.zip(result.groupValues.drop(1)).toMap()))
            }
        } catch (failure: Exception) {
            error(500, failure.message ?: failure.javaClass.simpleName)
        }
        exchange.responseHeaders.add("Content-Type", response.type)
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val empty = response.body.isEmpty() || exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(response.status, if (empty) -1 else response.body.size.toLong())
        if (!empty) exchange.responseBody.use { it.write(response.body) } else exchange.close()
    }

    companion object {
        val keyStoreFile: File get() = File(System.getProperty("stubs.keystore") ?: "target/stubs/stubs.p12")

        fun serverContext(): SSLContext {
            val store = KeyStore.getInstance("PKCS12")
            FileInputStream(keyStoreFile).use { store.load(it, "changeit".toCharArray()) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(store, "changeit".toCharArray())
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
