package com.brivovex.classcalendar.core

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/** A tiny HTTP answerer on 127.0.0.1 that records each request and replies with [answer]. */
class Loopback(private val answer: (Req) -> Pair<Int, String>) : AutoCloseable {
    class Req(val path: String, val auth: String, val body: String)

    /**
     * A copy-on-write list, because the server thread appends while the test thread reads.
     */
    val seen = CopyOnWriteArrayList<Req>()
    /**
     * Port 0 lets the system pick a free port, which url reads back once the server is bound.
     */
    private val srv = HttpServer.create(InetSocketAddress(LOCAL, 0), 0).apply {
        createContext("/") { ex ->
            val req = Req(ex.requestURI.toString(), ex.requestHeaders.getFirst("Authorization") ?: "",
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            seen += req
            val (status, body) = answer(req)
            val bytes = body.toByteArray()
            // For HttpServer, a length of -1 means no body follows, while 0 would mean a chunked
            // body.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${srv.address.port}"

    /**
     * Exact match on the full request URI, query string included.
     */
    fun to(path: String): List<Req> = seen.filter { it.path == path }
    override fun close() = srv.stop(0)

    companion object {
        val LOCAL: InetAddress = InetAddress.getByName("127.0.0.1")
        /** A loopback port that nothing listens on. */
        fun deadUrl(): String = "http://127.0.0.1:" + ServerSocket(0, 1, LOCAL).use { it.localPort }
    }
}
