// Stand-in for the VPN core library's traffic stats, in bytes.
package com.github.shadowsocks.b

class e_2(private val rxRate: Long, private val rxTotal: Long, private val txRate: Long, private val txTotal: Long) {
    fun a() = rxRate

    fun b() = rxTotal

    fun c() = txRate

    fun f() = txTotal
}
