// Stand-in for the VPN core library's service states, in the order of the service's state numbers.
package com.github.shadowsocks.bg

enum class f_2 {
    Idle, Connecting, Connected, Stopping, Stopped;

    /** True for the states that can be stopped. */
    fun d() = this == Connecting || this == Connected
}
