/*
 * Runs MainActivity under Robolectric and drives it from the terminal. main hands the Device class
 * to JUnitCore, whose single run method owns the backend and the whole session. Each input line is
 * split into a command and an argument and applied to the current activity. The main looper and
 * network are then given about 1.5 s, after which show prints the screen, any open dialog and any
 * pending permission or VPN prompt. controller is replaced on restart. answered keeps the last
 * permission request already answered, so it is not shown or answered twice.
 */
package ai.obvivo.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import backend.Backend
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app in Robolectric, its host here, with the backend stand-in on loopback, and lets a
 * person use the screen from a terminal: one command a line on standard input (see the README). It is
 * not a test and asserts nothing.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set before JUnitCore builds the Robolectric runner for Device.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // The run's failures are printed here, because nothing else reports them.
        JUnitCore.runClasses(Device::class.java).failures.forEach { println(it.trace) }
        // Robolectric leaves threads behind that would keep the JVM alive.
        System.exit(0)
    }

    @RunWith(RobolectricTestRunner::class)
    class Device {
        /**
         * Only built here; run sets it up after remote.config.url is set, since creating the
         * screen fetches the settings.
         */
        private var controller = Robolectric.buildActivity(MainActivity::class.java)
        /**
         * lastRequestedPermission keeps returning a request after it is answered, so this
         * reference hides it until a new one comes.
         */
        private var answered: ShadowActivity.PermissionsRequest? = null

        @Test
        fun run() {
            val backend = Backend(0)
            System.setProperty("remote.config.url", "${backend.url}/config")
            controller.setup()
            // Gives the first settings fetch time to land before the first screen print.
            settle(1500)
            show()
            for (line in System.`in`.bufferedReader().lineSequence()) {
                // The first word is the command and the rest is the argument, "" when there is no
                // space: "type alice b" gives "type" and "alice b".
                val command = line.trim().substringBefore(" ")
                val argument = line.trim().substringAfter(" ", "")
                val activity = controller.get()
                val shadow = shadowOf(activity)
                println("> ${line.trim()}")
                when (command) {
                    "type" -> activity.findViewById<EditText>(R.id.edUsername).setText(argument)
                    "tweak" -> activity.findViewById<Spinner>(R.id.tweak).setSelection(argument.toInt())
                    "click" -> activity.findViewById<Button>(R.id.btnConnect).performClick()
                    "ctrl+g" -> activity.onKeyShortcut(KeyEvent.KEYCODE_G, ctrl(KeyEvent.KEYCODE_G))
                    "ctrl+t" -> activity.onKeyShortcut(KeyEvent.KEYCODE_T, ctrl(KeyEvent.KEYCODE_T))
                    "allow", "deny" -> answer(activity, command == "allow")
                    "ok" -> ShadowAlertDialog.getLatestAlertDialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                    "back" -> {
                        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                        // Takes started intents off the list one by one, until a home intent
                        // appears or the list runs out.
                        if (generateSequence { shadow.nextStartedActivity }.any { it.hasCategory(Intent.CATEGORY_HOME) }) println("home screen shown")
                    }
                    "restart" -> {
                        controller.pause().stop().destroy()
                        // The new screen starts with create and resume, like a fresh launch.
                        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                    }
                    "wait" -> settle((argument.toDouble() * 1000).toLong())
                    "quit" -> break
                    else -> println("commands: type TEXT, tweak N, click, ctrl+g, ctrl+t, allow, deny, ok, back, restart, wait SECONDS, quit")
                }
                // Every command, even an unknown one, is followed by the same pause and print.
                settle(1500)
                show()
            }
            backend.close()
        }

        /**
         * A key-down with Ctrl held, the form onKeyShortcut receives.
         */
        private fun ctrl(keyCode: Int) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON)

        /** Answers the pending permission request, else the VPN consent; after a denied permission the platform shows the rationale. */
        private fun answer(activity: MainActivity, allow: Boolean) {
            // A permission request comes first; the VPN consent is answered only when no
            // permission request is pending.
            val request = pendingPermission(activity)
            if (request != null) {
                answered = request
                // Allow grants the permissions before the result arrives. Deny arranges for the
                // rationale dialog to show on the next click.
                if (allow) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                else shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
                val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // One result for each requested permission, all the same.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
            } else {
                // With no prompt pending, the command does nothing.
                val consent = pendingConsent(activity) ?: return
                // pendingConsent only peeks, so this takes the consent off the list and it is not
                // shown again.
                shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(consent.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
        }

        /**
         * Compared by identity, so only a request newer than the one answered counts.
         */
        private fun pendingPermission(activity: MainActivity) = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }

        /** The VPN consent started for result, past the permission requests and plain starts listed with it. */
        private fun pendingConsent(activity: MainActivity): ShadowActivity.IntentForResult? {
            val shadow = shadowOf(activity)
            // Skips plain starts, which carry a negative request code, and the platform's
            // permission request intents, leaving the first real result request at the head.
            while (shadow.peekNextStartedActivityForResult()?.let { it.requestCode < 0 || it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS } == true) {
                shadow.nextStartedActivityForResult
            }
            return shadow.peekNextStartedActivityForResult()
        }

        /** Lets the main looper and the network run for about this many ms. */
        private fun settle(ms: Long) {
            // ms / 50 rounds of idle plus a 50 ms sleep, then one last idle: 1500 gives 30 rounds,
            // and anything under 50 gives only the final idle.
            repeat((ms / 50).toInt()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        private fun show() {
            val activity = controller.get()
            fun text(id: Int) = activity.findViewById<TextView>(id).text
            val username = activity.findViewById<EditText>(R.id.edUsername)
            println("status:   ${text(R.id.txtStatus)}")
            println("button:   [${text(R.id.btnConnect)}]")
            println("username: ${username.text} (${if (username.isEnabled) "enabled" else "disabled"})")
            println("tweak:    ${activity.findViewById<Spinner>(R.id.tweak).selectedItem}")
            println("expiry:   ${text(R.id.tvExpired)}")
            // Traffic is printed only while the connection panel is visible, which the tests
            // expect only when connected.
            if (activity.findViewById<View>(R.id.connectionState).visibility == View.VISIBLE) {
                println("traffic:  ${text(R.id.rxRate)} ${text(R.id.rxTotal)} ${text(R.id.txRate)} ${text(R.id.txTotal)}")
            }
            // Only a dialog that is still showing.
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("dialog:   ${shadowOf(it).message} [OK]") }
            pendingPermission(activity)?.let { println("prompt:   allow ${it.requestedPermissions.joinToString()}? (request ${it.requestCode})") }
            // A permission prompt and a consent prompt can both print at once.
            pendingConsent(activity)?.let { println("prompt:   allow the VPN connection? (request ${it.requestCode})") }
            println()
        }
    }
}
