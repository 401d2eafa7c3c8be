// Stand-in for the VPN core library's handle on its bound service.
package com.github.shadowsocks.b

interface a {
    /** The number of the service's current state, as bg.f_2 numbers them. */
    val state: Int
}
