// Stand-in for the VPN core library's settings: a public store kept in memory.
package com.github.shadowsocks.f

import androidx.preference.PreferenceDataStore

object a {
    private val store = Store()

    fun j(): Store = store

    /** The service mode: the store's "serviceMode", "vpn" when unset. */
    fun k(): String = store.getString("serviceMode", null) ?: "vpn"

    class Store : PreferenceDataStore() {
        private val values = mutableMapOf<String, String?>()
        private val listeners = mutableSetOf<b>()

        fun a(listener: b) {
            listeners.add(listener)
        }

        fun b(listener: b) {
            listeners.remove(listener)
        }

        override fun putString(key: String, value: String?) {
            values[key] = value
            listeners.toList().forEach { it.a(this, key) }
        }

        override fun getString(key: String, defValue: String?) = values[key] ?: defValue
    }
}
