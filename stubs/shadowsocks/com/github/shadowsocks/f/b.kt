// Stand-in for the VPN core library's settings change listener.
package com.github.shadowsocks.f

import androidx.preference.PreferenceDataStore

interface b {
    /** Called after the key of the store changed. */
    fun a(store: PreferenceDataStore, key: String)
}
