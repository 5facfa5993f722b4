// Stand-in infrastructure (not the app's code): lets the app reach the replacement website under the real host names
// it uses (stubs/hosts.txt) without changing them. It installs itself as the JVM's default ProxySelector: HTTPS for
// those hosts goes as a CONNECT tunnel to this loopback port, which pipes the bytes to the local website server. TLS
// stays end to end, with the stub certificate that names those hosts. Other hosts are not proxied.
package com.evtalio.stubs

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import kotlin.concurrent.thread

object HostTunnel {
    private var listener: ServerSocket? = null
    // Kept in a JVM property: each Robolectric sandbox loads its own copy of this object, while the proxy settings that
    // clients captured are JVM-wide, so every copy's tunnel must lead to the website opened last.
    private val target get() = System.getProperty("stubs.website.port")!!.toInt()
    private val routes = java.util.concurrent.ConcurrentHashMap<String, Int>()
    val hosts: Set<String> by lazy {
        val file = File(System.getProperty("stubs.hosts") ?: "stubs/hosts.txt")
        file.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() && it != "localhost" }.toSet()
    }

    /** Sends HTTPS for the stub hosts to [websitePort] on loopback from now on. */
    @Synchronized fun install(websitePort: Int) {
        System.setProperty("stubs.website.port", websitePort.toString())
        val socket = listener ?: ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).also { server ->
            listener = server
            thread(isDaemon = true, name = "stub-tunnel") { while (!server.isClosed) runCatching { serve(server.accept()) } }
        }
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", socket.localPort))
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host?.lowercase() in hosts) listOf(proxy) else listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
        })
        // HTTP clients built before this call keep the JVM's own selector, which reads these properties on each
        // request: they reach the tunnel too (it refuses hosts that are not stub hosts).
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", socket.localPort.toString())
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]")
    }

    /** Sends HTTPS for [names] (stub hosts) to [port] instead of the website's. */
    fun route(port: Int, names: Collection<String>) = names.forEach { routes[it.lowercase()] = port }

    private fun serve(client: Socket) = thread(isDaemon = true, name = "stub-tunnel-conn") {
        client.use {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val b = input.read()
                if (b < 0) return@thread
                head.append(b.toChar())
            }
            val host = head.lineSequence().first().split(' ').getOrNull(1)?.substringBefore(':')?.lowercase()
            if (head.startsWith("CONNECT ") && host in hosts) {
                Socket("127.0.0.1", routes[host] ?: target).use { upstream ->
                    client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                    val back = thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }; runCatching { client.shutdownOutput() } }
                    runCatching { input.copyTo(upstream.getOutputStream()) }
                    runCatching { upstream.shutdownOutput() }
                    back.join()
                }
            } else {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }
    }
}
