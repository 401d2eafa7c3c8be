package ai.obvivo.app

import android.app.Application

/** The application named in the manifest; App.instance is the running one. */
class App : Application() {
    companion object {
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()
        // Set before any activity is created, so AppPreferences.instance can read it.
        instance = this
    }
}
