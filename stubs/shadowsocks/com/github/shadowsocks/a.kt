// Stand-in for the VPN core library's entry points: the active profile, and starting and stopping the
// VPN service with it (bg.TunnelService here).
package com.github.shadowsocks

import com.github.shadowsocks.bg.TunnelService
import com.github.shadowsocks.database.f_2

object a {
    private var profileId = 0L

    /** Makes the profile with this id the active one. */
    fun a(id: Long) {
        profileId = id
    }

    /** Starts the VPN service with the active profile. */
    fun h() {
        f_2.a(profileId)?.let { TunnelService.start(it) }
    }

    /** Stops the VPN service. */
    fun i() = TunnelService.stop()
}
