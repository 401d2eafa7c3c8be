// Stand-in for the VPN core library's VPN profile.
package com.github.shadowsocks.database

class d_2 {
    internal var id = 0L
    internal var host = ""
    internal var port = 0
    internal var name = ""
    private var username = ""
    private var deviceId = ""
    private var network = ""
    private var password = ""
    private var method = ""
    private var authUrl = ""
    private var expiryUrl = ""
    private var expiryDate = ""
    private var ipv6 = false
    private var udpFlag = false

    fun c(id: Long) {
        this.id = id
    }

    fun k(username: String) {
        this.username = username
    }

    fun c(deviceId: String) {
        this.deviceId = deviceId
    }

    fun n(network: String) {
        this.network = network
    }

    fun e(host: String) {
        this.host = host
    }

    fun a(port: Int) {
        this.port = port
    }

    fun o(password: String) {
        this.password = password
    }

    fun l(method: String) {
        this.method = method
    }

    fun j(authUrl: String) {
        this.authUrl = authUrl
    }

    fun b(expiryUrl: String) {
        this.expiryUrl = expiryUrl
    }

    fun d(expiryDate: String) {
        this.expiryDate = expiryDate
    }

    fun d(ipv6: Boolean) {
        this.ipv6 = ipv6
    }

    fun c(udpFlag: Boolean) {
        this.udpFlag = udpFlag
    }

    fun m(name: String) {
        this.name = name
    }

    fun t() = authUrl

    fun i() = expiryUrl

    fun u() = username

    fun f() = deviceId

    fun y() = network
}
