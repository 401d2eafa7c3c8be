// Stand-in for a VPN core library call made right after the switch to profile 1; nothing on the screen
// depends on it, so it does nothing.
package com.github.shadowsocks.utils

object e_2 {
    fun a() {}
}
