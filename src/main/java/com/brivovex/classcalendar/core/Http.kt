/*
 * Makes one HTTP/1.1 request over a raw socket, wrapped in TLS for https, and returns the status
 * code with the body decoded as UTF-8. send drives the flow. resolve tries a system lookup with a
 * timeout and falls back to DoH queries, which are themselves made through send to IP-literal
 * servers. connect races several addresses and keeps the first socket that connects. send then
 * writes the request, skips 100 responses and reads a chunked, length-delimited or
 * read-until-close body. sslFactory, verifier and dohServers are mutable settings read on each
 * call, dohCache is the only state kept between requests, and an optional Timing collects
 * per-phase durations.
 */
package com.brivovex.classcalendar.core

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/**
 * 手写 HTTP/1.1（https 时走 TLS）：
 * 系统解析失败或是假地址时，用加密 DNS（DoH）拿地址，直接按 IP 拨号，
 * TLS 用域名做 SNI 和证书校验。多个地址错开起跑，先通者胜。
 */
object Http {

    /** SSL 套接字工厂 */
    var sslFactory: () -> SSLSocketFactory = { SSLSocketFactory.getDefault() as SSLSocketFactory }
    /** 主机名校验器，null 用系统默认 */
    var verifier: HostnameVerifier? = null

    /** 加密 DNS 解析地址列表（阿里 / Cloudflare / 腾讯），同时查询，先到先用 */
    var dohServers: List<String> = listOf(
        "https://223.5.5.5/resolve?type=A&name=",
        "https://1.1.1.1/dns-query?type=A&name=",
        "https://1.12.12.12/resolve?type=A&name=",
    )

    /**
     * Maps a host to the pair (time stored in ms, addresses); entries older than 30 minutes are
     * ignored by doh but never removed.
     */
    private val dohCache = ConcurrentHashMap<String, Pair<Long, List<InetAddress>>>()

    /** 系统 DNS 解析，带超时 */
    fun system(host: String, ms: Long): List<InetAddress> {
        // The lookup runs on a daemon thread that puts either the address list or the thrown
        // exception into the queue, so the caller waits at most ms; after a timeout the worker
        // keeps running and its late result is dropped.
        val q = LinkedBlockingQueue<Any>()
        Thread {
            try {
                q.put(InetAddress.getAllByName(host).toList())
            } catch (e: Exception) {
                q.put(e)
            }
        }.apply { isDaemon = true }.start()
        val r = q.poll(ms, TimeUnit.MILLISECONDS) ?: throw SocketTimeoutException("解析域名超时")
        // A failure is rethrown on the caller's thread with its original type, such as
        // UnknownHostException.
        if (r is Exception) throw r
        @Suppress("UNCHECKED_CAST")
        return r as List<InetAddress>
    }

    /** 判断是否假地址：IPv4 的 28.x 段和 198.18.x / 198.19.x 段 */
    fun fake(a: InetAddress): Boolean {
        if (a !is Inet4Address) return false
        val b = a.address
        // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -58 becomes 198.
        val x = b[0].toInt() and 0xFF
        val y = b[1].toInt() and 0xFF
        return x == 28 || (x == 198 && (y == 18 || y == 19))
    }

    /** 加密 DNS 解析（各服务器同时查，用本类的 send 发请求），缓存 30 分钟 */
    fun doh(host: String, ms: Long): List<InetAddress> {
        // A hit skips the network: a list stored at time T and read at T + 29 minutes is returned
        // as is.
        dohCache[host]?.let { (t, l) -> if (System.currentTimeMillis() - t < 30 * 60_000) return l }
        val q = LinkedBlockingQueue<Any>()
        // One daemon thread per server; each that gets a non-empty list puts it in the queue and
        // the first one taken wins, while errors are swallowed so a failing server simply never
        // answers.
        for (p in dohServers) {
            Thread {
                try {
                    // Each server URL already ends in name=, so the host is appended directly.
                    val r = send("$p$host", "GET", null, mapOf("Accept" to "application/dns-json"), ms.toInt(), ms.toInt())
                    val ans = JSONObject(r.body).optJSONArray("Answer")
                    // A missing Answer array gives an empty list; only type 1 (A) records are
                    // kept, and unparseable data is dropped.
                    val list = (0 until (ans?.length() ?: 0)).mapNotNull { ans!!.optJSONObject(it) }
                        .filter { it.optInt("type") == 1 }
                        .mapNotNull { try { InetAddress.getByName(it.optString("data")) } catch (_: Exception) { null } }
                        .filter { !fake(it) }
                    if (list.isNotEmpty()) q.put(list)
                } catch (_: Exception) {
                }
            }.apply { isDaemon = true }.start()
        }
        // Waits ms + 500, e.g. 3500 ms for ms = 3000; if no server produced a usable list, the
        // host is reported unknown.
        val r = q.poll(ms + 500, TimeUnit.MILLISECONDS) ?: throw UnknownHostException("加密 DNS 也没查到 $host")
        @Suppress("UNCHECKED_CAST")
        val l = r as List<InetAddress>
        // Only a successful result is cached, stamped with the current time.
        dohCache[host] = System.currentTimeMillis() to l
        return l
    }

    /** 解析域名：系统 DNS，拿不到或是假地址就改用加密 DNS 兜底 */
    fun resolve(host: String, ms: Long, t: Timing? = null): List<InetAddress> {
        // Any system failure, timeout included, becomes null so control falls through to DoH.
        val sys = try { system(host, ms) } catch (_: Exception) { null }
        // The system answer is used only if it is non-empty and no address in it is fake; one fake
        // address among real ones sends the whole lookup to DoH.
        if (sys != null && sys.isNotEmpty() && sys.all { !fake(it) }) return sys
        return try {
            val d = doh(host, ms)
            // The note is written only when DoH succeeds, saying whether the system answer was
            // empty or listing its fake addresses.
            t?.note = "系统 DNS 给的是" + (if (sys.isNullOrEmpty()) "空" else "假地址 ${sys.joinToString(" ") { it.hostAddress ?: "" }}") + "，改用加密 DNS"
            d
        } catch (e: Exception) {
            // 加密 DNS 也不通就用系统给的（哪怕是假的）
            if (!sys.isNullOrEmpty()) sys!! else throw e
        }
    }

    /**
     * 计时信息（毫秒）。
     * - dns：解析域名，含系统 DNS 和加密 DNS 兜底
     * - connect：解析之后到连上为止
     * - tls：SSL/TLS 握手（只有 https 才有）
     * - total：整个请求总耗时
     * - addr：实际连上的地址；addrs：解析出的全部地址；note：解析过程的说明
     */
    class Timing(var dns: Long = 0, var connect: Long = 0, var tls: Long = 0, var total: Long = 0,
                 var addr: String = "", var addrs: String = "", var note: String = "")

    /**
     * 连接：域名的多个地址（IPv4 + IPv6）交错排好，最多 4 个同时拨，看谁先通。
     * 第 i 个地址晚 i * 150ms 起跑，IPv6 再多等 300ms；先连上的胜出，其余关掉。
     */
    fun connect(addrs: List<InetAddress>, port: Int, ms: Int): Socket {
        /**
         * Interleaving example: v4 [A, B, C] and v6 [X] give A, X, B, C; five IPv4 addresses and
         * no IPv6 give the first four.
         */
        val v4 = addrs.filterIsInstance<Inet4Address>()
        val v6 = addrs.filter { it !is Inet4Address }
        // 交错排列 v4、v6，最多取 4 个
        val ordered = buildList {
            val n = maxOf(v4.size, v6.size)
            for (i in 0 until n) { v4.getOrNull(i)?.let(::add); v6.getOrNull(i)?.let(::add) }
        }.take(4)
        /**
         * Empty input throws before any thread starts.
         */
        if (ordered.isEmpty()) throw UnknownHostException("没有地址")
        val q = LinkedBlockingQueue<Any>()
        val sockets = ArrayList<Socket>()
        for ((i, a) in ordered.withIndex()) {
            // Each socket is registered before its thread starts, so the winner can close the
            // others.
            val s = Socket().also { synchronized(sockets) { sockets.add(it) } }
            Thread {
                try {
                    // With order A, X, B, Y: A starts at once, X after 450 ms, B after 300 ms, Y
                    // after 750 ms.
                    if (i > 0) Thread.sleep(i * 150L + if (a is Inet4Address) 0 else 300)
                    s.connect(InetSocketAddress(a, port), ms)
                    q.put(s)
                } catch (e: Exception) {
                    q.put(e)
                }
            }.apply { isDaemon = true }.start()
        }
        var last: Exception? = null
        /**
         * The overall deadline is the per-attempt timeout plus 1500 ms, which covers the longest
         * start delay of 750 ms.
         */
        val deadline = System.currentTimeMillis() + ms + 1500
        /**
         * At most one result per attempt is taken; a failure is stored in last and waiting
         * continues, so one success among failures still wins.
         */
        for (n in ordered.indices) {
            val left = deadline - System.currentTimeMillis()
            val r = (if (left > 0) q.poll(left, TimeUnit.MILLISECONDS) else null) ?: break
            when (r) {
                is Socket -> {
                    // Closing the losers also stops attempts still sleeping or connecting; their
                    // threads then queue exceptions that nobody reads.
                    synchronized(sockets) { for (s in sockets) if (s !== r) try { s.close() } catch (_: Exception) {} }
                    return r
                }
                is Exception -> last = r
            }
        }
        /**
         * When every attempt fails or the deadline passes, all sockets are closed and the last
         * connect error is thrown, or a timeout if no result arrived.
         */
        synchronized(sockets) { for (s in sockets) try { s.close() } catch (_: Exception) {} }
        throw last ?: SocketTimeoutException("连接超时")
    }

    /** 发一个 HTTP/1.1 请求（可带 timing 计时），返回状态码 + 正文 */
    fun send(url: String, method: String, body: ByteArray?, headers: Map<String, String>, connectMs: Int, readMs: Int, t: Timing? = null): Net.Resp {
        val t0 = System.currentTimeMillis()
        val u = URL(url)
        val https = u.protocol == "https"
        val port = if (u.port > 0) u.port else if (https) 443 else 80
        val addrs = resolve(u.host, connectMs.toLong(), t)
        // dns covers both the system and the DoH time.
        if (t != null) { t.dns = System.currentTimeMillis() - t0; t.addrs = addrs.joinToString(" ") { it.hostAddress ?: "" } }
        var sock = connect(addrs, port, connectMs)
        if (t != null) { t.connect = System.currentTimeMillis() - t0 - t.dns; t.addr = sock.inetAddress?.hostAddress ?: "" }
        try {
            sock.soTimeout = readMs
            val io: java.io.InputStream
            val os: java.io.OutputStream
            if (https) {
                // autoClose is true, so closing the TLS socket also closes the underlying one;
                // u.host gives the TLS layer the name, because the socket is connected to an IP.
                val ssl = (sslFactory().createSocket(sock, u.host, port, true) as SSLSocket).also { s ->
                    // SNI 用域名（连的是 IP）
                    try { s.sslParameters = s.sslParameters.also { p -> p.serverNames = listOf(SNIHostName(u.host)) } } catch (_: Exception) {}
                    s.soTimeout = readMs
                    val ts = System.currentTimeMillis()
                    s.startHandshake()
                    if (t != null) t.tls = System.currentTimeMillis() - ts
                    // A plain SSLSocket does no hostname check of its own, so the session is
                    // checked here after the handshake; on a mismatch the finally block closes the
                    // socket.
                    val v = verifier ?: HttpsURLConnection.getDefaultHostnameVerifier()
                    if (!v.verify(u.host, s.session)) throw SSLException("证书和域名对不上")
                }
                // sock is reassigned so that the finally block closes the TLS layer.
                sock = ssl
                os = ssl.getOutputStream(); io = ssl.getInputStream()
            } else {
                os = sock.getOutputStream(); io = sock.getInputStream()
            }
            val path = u.path.ifEmpty { "/" } + (if (u.query != null) "?${u.query}" else "")
            val req = buildString {
                append("$method $path HTTP/1.1\r\n")
                // The port is added only when the URL names one explicitly, e.g. Host:
                // example.org:8443.
                append("Host: ${u.host}${if (u.port > 0) ":${u.port}" else ""}\r\n")
                // Connection: close and identity encoding let the reader take end of stream as end
                // of response and skip decompression.
                append("Connection: close\r\nAccept-Encoding: identity\r\nUser-Agent: ExampleAndroid/7\r\n")
                for ((k, v) in headers) append("$k: $v\r\n")
                // POST, PATCH and PUT always send a length, 0 when body is null.
                if (body != null || method == "POST" || method == "PATCH" || method == "PUT") append("Content-Length: ${body?.size ?: 0}\r\n")
                append("\r\n")
            }
            os.write(req.toByteArray()); body?.let { os.write(it) }; os.flush()
            val bin = BufferedInputStream(io)
            // 读响应：跳过 100 Continue 中间响应
            while (true) {
                val line = readLine(bin) ?: throw IOException("服务器没有回应")
                // The status is the second space-separated token, e.g. 200 from "HTTP/1.1 200 OK".
                val status = line.split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("看不懂服务器的回应")
                val hdr = HashMap<String, String>()
                while (true) {
                    val l = readLine(bin) ?: break
                    if (l.isEmpty()) break
                    // Header names are lowercased, and a repeated name keeps its last value.
                    val i = l.indexOf(':'); if (i > 0) hdr[l.substring(0, i).trim().lowercase()] = l.substring(i + 1).trim()
                }
                if (status == 100) continue
                val out = ByteArrayOutputStream()
                val te = hdr["transfer-encoding"] ?: ""
                val cl = hdr["content-length"]?.toLongOrNull()
                // HEAD, 204 and 304 responses carry no body.
                if (method != "HEAD" && status != 204 && status != 304) {
                    if (te.contains("chunked", true)) {
                        while (true) {
                            // The chunk size is hex with extensions after ';' dropped, e.g.
                            // "1a;x=y" gives 26; a zero size, EOF or unparseable line ends the
                            // body, and the readLine after copy consumes the chunk's CRLF.
                            val size = readLine(bin)?.substringBefore(';')?.trim()?.toLongOrNull(16) ?: break
                            if (size == 0L) break
                            copy(bin, out, size); readLine(bin)
                        }
                    } else if (cl != null) copy(bin, out, cl)
                    else { val b = ByteArray(8192); while (true) { val n = bin.read(b); if (n < 0) break; out.write(b, 0, n) } }
                }
                if (t != null) t.total = System.currentTimeMillis() - t0
                // The body is always decoded as UTF-8, whatever charset the headers declare.
                return Net.Resp(status, out.toString("UTF-8"))
            }
        } finally {
            try { sock.close() } catch (_: Exception) {}
        }
    }

    /**
     * Reads one byte at a time so nothing past the line is consumed; LF ends the line, CR is
     * dropped, and null is returned only at EOF with nothing read.
     */
    private fun readLine(i: java.io.InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = i.read()
            if (c < 0) return if (b.size() == 0) null else b.toString("UTF-8")
            if (c == '\n'.code) return b.toString("UTF-8")
            if (c != '\r'.code) b.write(c)
        }
    }

    /**
     * Copies exactly n bytes, throwing on early EOF; n of zero or less copies nothing.
     */
    private fun copy(i: java.io.InputStream, o: ByteArrayOutputStream, n: Long) {
        var left = n; val buf = ByteArray(8192)
        while (left > 0) {
            val r = i.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (r < 0) throw EOFException("数据没收全")
            o.write(buf, 0, r); left -= r
        }
    }
}
