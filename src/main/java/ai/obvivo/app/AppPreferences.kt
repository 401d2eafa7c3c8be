/*
 * Wraps a SharedPreferences with typed getters and setters; every write goes through apply(), so
 * it is saved in the background.
 */
package ai.obvivo.app

import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** The app's settings, kept in the running application's default SharedPreferences. */
class AppPreferences(private val prefs: SharedPreferences) {
    companion object {
        /**
         * A new wrapper is built on each read, over App.instance's default preferences, so
         * App.onCreate must have run first.
         */
        val instance: AppPreferences
            get() = AppPreferences(PreferenceManager.getDefaultSharedPreferences(App.instance))
    }

    /**
     * A stored null also yields defValue.
     */
    fun getString(key: String, defValue: String): String = prefs.getString(key, defValue) ?: defValue

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
