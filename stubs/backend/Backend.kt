// Stand-in for the app's servers, which can't be had here, on loopback: the remote settings (GET /config),
// sign-in and account expiry (GET /auth) and the VPN server end (a TCP echo on the settings' port, where
// port "0" takes a free one). Its accounts and settings are in backend.json beside it.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.time.LocalDate
import kotlin.concurrent.thread
import org.json.JSONObject

class Backend(port: Int) : AutoCloseable {
    private val data = JSONObject(File("stubs/backend/backend.json").readText())
    private val loopback = InetAddress.getLoopbackAddress()
    private val vpn = ServerSocket(data.getJSONObject("vpnSetting").getString("port").toInt(), 50, loopback)
    private val http = HttpServer.create(InetSocketAddress(loopback, port), 0)
    val url = "http://${loopback.hostAddress}:${http.address.port}"

    init {
        thread(isDaemon = true) {
            while (!vpn.isClosed) {
                val socket = try { vpn.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { socket.use { runCatching { it.getInputStream().copyTo(it.getOutputStream(), 64) } } }
            }
        }
        http.createContext("/config") { exchange ->
            val settings = JSONObject(data.getJSONObject("vpnSetting").toString())
                .put("port", "${vpn.localPort}").put("authURL", "$url/auth")
            exchange.reply(200, JSONObject().put("vpnSetting", settings.toString()).toString())
        }
        http.createContext("/auth") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val expiry = data.getJSONObject("accounts").optString(query["username"].orEmpty())
            when {
                query.size == 1 -> if (expiry.isEmpty()) exchange.reply(404, "Unknown username") else exchange.reply(200, expiry)
                expiry.isEmpty() -> exchange.reply(200, JSONObject().put("auth", "Unknown username").toString())
                LocalDate.parse(expiry) < LocalDate.now() -> exchange.reply(200, JSONObject().put("auth", "Account expired").toString())
                else -> exchange.reply(200, JSONObject().put("auth", "correct").put("server", data.getString("server")).toString())
            }
        }
        http.start()
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /** Closes the VPN server end alone, so that the service can't reach it. */
    fun closeVpn() = vpn.close()

    override fun close() {
        http.stop(0)
        vpn.close()
    }
}
