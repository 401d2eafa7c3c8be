// Stand-in for the VPN core library's connection to its VPN service, which runs in-process here
// (bg.TunnelService). Every callback runs on the given handler.
package com.github.shadowsocks.b

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.bg.TunnelService
import com.github.shadowsocks.bg.f_2

class c_2(private val handler: Handler, listenForDeath: Boolean) {
    interface a {
        fun a(profileId: Long, stats: e_2)

        fun a(profileId: Long)

        fun a(state: f_2, profileName: String?, msg: String?)

        fun a(service: com.github.shadowsocks.b.a)

        fun d()

        fun f()
    }

    private var callback: a? = null

    /** The interval of traffic updates in ms, 0 for none; the service's thread reads it. */
    @Volatile
    internal var timeout = 0L

    /** Binds: registers the callback with the service, then hands it the service. */
    fun a(context: Context, callback: a) {
        this.callback = callback
        TunnelService.connections.add(this)
        post { it.a(TunnelService) }
    }

    /** Unbinds: the callback hears nothing after this. */
    fun a(context: Context) {
        TunnelService.connections.remove(this)
        callback = null
    }

    fun a(timeout: Long) {
        this.timeout = timeout
    }

    internal fun post(call: (a) -> Unit) {
        handler.post { callback?.let(call) }
    }
}
