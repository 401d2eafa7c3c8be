// Stand-in for the VPN core library's VPN service, a device tunnel that is not rebuilt here. It runs
// in-process: it connects over TCP to the profile's server and port, and while an update interval is
// set it sends a small probe each interval, reads the server's echo and reports the bytes counted.
package com.github.shadowsocks.bg

import com.github.shadowsocks.b.c_2
import com.github.shadowsocks.b.e_2
import com.github.shadowsocks.database.d_2
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

internal object TunnelService : com.github.shadowsocks.b.a {
    val connections = CopyOnWriteArraySet<c_2>()

    @Volatile
    override var state = f_2.Idle.ordinal
    @Volatile
    private var socket: Socket? = null

    private fun report(state: f_2, profileName: String?, msg: String?) {
        this.state = state.ordinal
        connections.forEach { connection -> connection.post { it.a(state, profileName, msg) } }
    }

    @Synchronized
    fun start(profile: d_2) {
        socket?.close()
        val s = Socket()
        socket = s
        report(f_2.Connecting, profile.name, null)
        thread(isDaemon = true) {
            try {
                s.connect(InetSocketAddress(profile.host, profile.port), 10000)
                synchronized(this) { if (socket === s) report(f_2.Connected, profile.name, null) }
                relay(s, profile.id)
            } catch (e: Exception) {
                synchronized(this) {
                    if (socket === s) {
                        socket = null
                        s.close()
                        report(f_2.Stopped, profile.name, e.message ?: e.toString())
                    }
                }
            }
        }
    }

    private fun relay(s: Socket, profileId: Long) {
        val probe = ByteArray(64)
        val input = DataInputStream(s.getInputStream())
        var rx = 0L
        var tx = 0L
        while (socket === s) {
            val interval = connections.map { it.timeout }.filter { it > 0 }.minOrNull()
            if (interval == null) {
                Thread.sleep(100)
                continue
            }
            Thread.sleep(interval)
            val rxBefore = rx
            val txBefore = tx
            s.getOutputStream().write(probe)
            tx += probe.size
            input.readFully(probe)
            rx += probe.size
            val stats = e_2((rx - rxBefore) * 1000 / interval, rx, (tx - txBefore) * 1000 / interval, tx)
            connections.forEach { connection -> if (connection.timeout > 0) connection.post { it.a(profileId, stats) } }
        }
    }

    @Synchronized
    fun stop() {
        val s = socket
        socket = null
        report(f_2.Stopping, null, null)
        s?.close()
        report(f_2.Stopped, null, null)
    }
}
