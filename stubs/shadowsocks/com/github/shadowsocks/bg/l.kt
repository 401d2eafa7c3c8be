// Stand-in for the VPN core library's remote settings: a JSON object of string values, fetched from the
// URL in the system property "remote.config.url".
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object l {
    interface a {
        fun a(success: Boolean)
    }

    private var values = JSONObject()

    /** Fetches the settings off the main thread, then tells the callback on the main thread. */
    fun a(callback: a) {
        val main = Handler(Looper.getMainLooper())
        thread(isDaemon = true) {
            val fetched = try {
                JSONObject(URL(System.getProperty("remote.config.url")).readText())
            } catch (e: Exception) {
                null
            }
            main.post {
                if (fetched != null) values = fetched
                callback.a(fetched != null)
            }
        }
    }

    /** The fetched value of the key, "" when there is none. */
    fun a(key: String): String = values.optString(key, "")
}
