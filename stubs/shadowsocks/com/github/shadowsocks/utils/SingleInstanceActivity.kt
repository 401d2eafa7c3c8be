// Stand-in for the VPN core library's guard that keeps one instance of an activity class alive.
package com.github.shadowsocks.utils

import android.app.Activity

object SingleInstanceActivity {
    private val alive = mutableMapOf<Class<*>, Activity>()

    /**
     * Returns the activity when no other instance of its class is alive in the same application;
     * otherwise finishes it and returns null. An instance stops counting once it is destroyed.
     */
    fun a(activity: Activity): Activity? {
        val other = alive[activity.javaClass]
        if (other != null && other !== activity && !other.isDestroyed && other.application === activity.application) {
            activity.finish()
            return null
        }
        alive[activity.javaClass] = activity
        return activity
    }
}
