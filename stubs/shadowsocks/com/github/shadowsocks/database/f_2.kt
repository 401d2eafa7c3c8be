// Stand-in for the VPN core library's profile store, kept in memory.
package com.github.shadowsocks.database

object f_2 {
    private val profiles = mutableMapOf<Long, d_2>()

    /** Makes sure the store holds a profile: saves a new one with id 1 when it is empty. */
    fun a() {
        if (profiles.isEmpty()) {
            val profile = d_2()
            profile.c(1L)
            c(profile)
        }
    }

    fun a(id: Long): d_2? = profiles[id]

    fun c(profile: d_2) {
        profiles[profile.id] = profile
    }
}
