/*
 * Robolectric tests that drive MainActivity against the loopback Backend and the in-memory VPN
 * library stubs, and check the status text, button label and enabled views. setUp points the
 * remote settings at the backend and resets the stubs' process-wide service and settings. open
 * rebuilds the screen. until pumps the main looper while background threads answer. signIn,
 * answerConsent and connected chain into the longer flows: settings fetched, username typed,
 * click, VPN consent, Connected.
 */
package ai.obvivo.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Backend. Port 0 lets its
     * HTTP server take a free port, which url carries.
     */
    private val backend = Backend(0)
    /**
     * Stays null until open runs; tearDown and the next open use it to take the screen down.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // Must come before open: the settings stub reads this property on each fetch, and creating
        // the screen starts one.
        System.setProperty("remote.config.url", "${backend.url}/config")
        // The library's service and settings live on in the process: each test starts with them stopped and unset.
        com.github.shadowsocks.a.i()
        // A null value makes the stub's service mode fall back to "vpn".
        com.github.shadowsocks.f.a.j().putString("serviceMode", null)
    }

    @After
    fun tearDown() {
        // Safe calls, because a test that never opened the screen leaves controller null.
        controller?.pause()?.stop()?.destroy()
        backend.close()
    }

    private fun open(): MainActivity {
        // A second open in one test acts as a restart: the old screen goes through pause, stop and
        // destroy first.
        controller?.pause()?.stop()?.destroy()
        // setup() takes the new activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get()
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private fun MainActivity.until(condition: MainActivity.() -> Boolean): MainActivity {
        // 500 rounds with a 20 ms sleep make the ten seconds. The condition is checked right after
        // each idle, so one that already holds returns with no sleep; until { true } thus only
        // drains the looper once.
        repeat(500) {
            // Runs tasks posted to the main thread, including the callbacks that the settings and
            // service stubs post from their own threads.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return this
            Thread.sleep(20)
        }
        throw AssertionError("timed out; status: ${text(R.id.txtStatus)}")
    }

    private fun MainActivity.fetched() = until { text(R.id.txtStatus) == "VPN Setting Fetched!" }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.type(username: String) = findViewById<EditText>(R.id.edUsername).setText(username)

    private fun MainActivity.click() = findViewById<Button>(R.id.btnConnect).performClick()

    /**
     * Granted on the application, so the screen's permission check passes; tests that skip this
     * reach the permission request.
     */
    private fun grantPhoneState() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    /** Signs in with the phone-state permission granted, up to the VPN consent. */
    private fun signIn(username: String): MainActivity {
        grantPhoneState()
        val activity = open().fetched()
        activity.type(username)
        activity.click()
        // Peek leaves the consent in the list, for answerConsent to take.
        return activity.until { shadowOf(this).peekNextStartedActivityForResult() != null }
    }

    /** Dates the last fetch of the settings more than 300 s back. */
    private fun staleSettings() = AppPreferences.instance.putLong("configUpdatedTime", System.currentTimeMillis() / 1000 - 301)

    private fun MainActivity.answerConsent(result: Int): MainActivity {
        // This call takes the entry off the list, so a later peek sees none.
        val consent = shadowOf(this).nextStartedActivityForResult
        assertEquals(1, consent.requestCode)
        // Delivers the answer as the screen's activity result.
        shadowOf(this).receiveResult(consent.intent, result, null)
        return this
    }

    /**
     * alice must be a known, unexpired account in the backend's data, or /auth answers with
     * another reason instead of "correct".
     */
    private fun connected() = signIn("alice").answerConsent(Activity.RESULT_OK).until { text(R.id.txtStatus) == "Connected" }

    @Test
    fun opensWithSavedUsernameAndTweakAndFetchesSettings() {
        // The test expects a stored 5 to open as position 1 and to be saved back as 1.
        AppPreferences.instance.putLong("tweak", 5L)
        var activity = open().fetched()
        assertEquals(1, activity.findViewById<Spinner>(R.id.tweak).selectedItemPosition)
        assertEquals(1L, AppPreferences.instance.getLong("tweak", 0L))

        // Phone state is not granted here, so the click stops at the permission request; the
        // username and tweak must still be saved, as the reopened screen shows.
        activity.type("alice")
        activity.findViewById<Spinner>(R.id.tweak).setSelection(0)
        activity.click()
        activity = open()
        assertEquals("alice", activity.text(R.id.edUsername))
        assertEquals(0, activity.findViewById<Spinner>(R.id.tweak).selectedItemPosition)
    }

    @Test
    fun opensWithBackendDown() {
        // With the backend closed before open, the settings fetch fails and the stub reports
        // failure.
        backend.close()
        open().until { text(R.id.txtStatus) == "Could not take the remote config" }
    }

    @Test
    fun connectChecksUsernameAndNetwork() {
        val activity = open().fetched()
        // The username is still empty.
        activity.click()
        assertEquals("Please enter username and password", activity.text(R.id.txtStatus))
        assertEquals("Connect", activity.text(R.id.btnConnect))

        activity.type("alice")
        // A null active network stands for no connection.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Ctrl+G is expected to do what the button does, and to report the shortcut as handled.
        val ctrlG = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON)
        assertTrue(activity.onKeyShortcut(KeyEvent.KEYCODE_G, ctrlG))
        assertEquals("Network is not available, please check!", activity.text(R.id.txtStatus))
        assertEquals("Connect", activity.text(R.id.btnConnect))
    }

    @Test
    fun connectAsksPhonePermissionAndAGrantFetchesSettings() {
        val activity = open().fetched()
        activity.type("alice")
        activity.click()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1000, request.requestCode)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())
        assertEquals("Connect", activity.text(R.id.btnConnect))

        // After a refusal the platform wants the rationale first; its button asks again.
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        activity.click()
        // The rationale's positive button must request the permission again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the dialog click run.
        shadowOf(Looper.getMainLooper()).idle()
        val again = shadowOf(activity).lastRequestedPermission
        // A new request object proves that a second request was made.
        assertNotSame(request, again)
        assertEquals(1000, again.requestCode)

        // Granted before the result arrives, in case the screen checks the permission itself.
        grantPhoneState()
        // 301 s back is past the 300 s limit, so the grant must start a new fetch, shown at once.
        staleSettings()
        activity.onRequestPermissionsResult(1000, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Fetching VPN Settings...", activity.text(R.id.txtStatus))
        activity.fetched()
    }

    @Test
    fun signsInAndConnects() {
        val activity = connected().until { text(R.id.tvExpired) == "Expiry : 2099-12-31" }
        assertFalse(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        assertFalse(activity.findViewById<Spinner>(R.id.tweak).isEnabled)
        assertEquals("Disconnect", activity.text(R.id.btnConnect))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.connectionState).visibility)

        // Sign-in and each expiry check, as on every resume while connected, share the screen's one request queue.
        controller!!.pause().resume()
        activity.until { text(R.id.tvExpired) == "Expiry : 2099-12-31" }
        // A Volley RequestQueue starts four network dispatcher threads by default, so more than
        // four would mean a second queue was made.
        activity.until { Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher } <= 4 }
    }

    @Test
    fun unknownAccountShowsTheServersReason() {
        grantPhoneState()
        val activity = open().fetched()
        activity.type("carol")
        activity.click()
        // carol is not in the backend's accounts, so sign-in gets "Unknown username" in the JSON
        // auth field, which must appear as the status.
        activity.until { text(R.id.txtStatus) == "Unknown username" }
        assertEquals("Connect", activity.text(R.id.btnConnect))
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun refusedVpnConsent() {
        // A refused consent must leave the screen ready to connect again.
        val activity = signIn("alice").answerConsent(Activity.RESULT_CANCELED)
        assertEquals(activity.getString(R.string.vpn_permission_denied), activity.text(R.id.txtStatus))
        assertEquals("Connect", activity.text(R.id.btnConnect))
    }

    @Test
    fun disconnectWhileConnected() {
        val activity = connected()
        activity.click()
        // Stopping the stub service reports Stopping, then Stopped, after which the status must be
        // empty.
        activity.until { text(R.id.btnConnect) == "Connect" }
        assertEquals("", activity.text(R.id.txtStatus))
        assertTrue(activity.findViewById<EditText>(R.id.edUsername).isEnabled)
        assertTrue(activity.findViewById<Spinner>(R.id.tweak).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connectionState).visibility)
    }

    @Test
    fun serviceThatCannotReachItsServerStops() {
        val activity = signIn("alice")
        // Closed before the consent, so the service that starts after it gets a refused TCP
        // connect and stops with that exception message.
        backend.closeVpn()
        activity.answerConsent(Activity.RESULT_OK).until { text(R.id.btnConnect) == "Connect" }
        assertEquals(activity.getString(R.string.vpn_error, "Connection refused"), activity.text(R.id.txtStatus))
    }

    @Test
    fun showsTrafficWhileConnected() {
        // Traffic appears only after the first probe interval the screen sets on its connection.
        val activity = connected().until { text(R.id.rxTotal) != "" }
        val rate = activity.text(R.id.rxRate)
        val total = activity.text(R.id.rxTotal)
        // The service probes at a steady rate: the totals grow while the rates stay.
        activity.until { text(R.id.rxTotal) != total }
        // Each round sends and reads back one 64 byte probe, so each rate is 64 * 1000 / interval,
        // the same every round, while the totals grow by 64. With a 1000 ms interval: rate 64,
        // totals 64, 128 and so on.
        assertEquals(rate, activity.text(R.id.rxRate))
        // A number with separators and a B or kB unit; the down arrow marks received bytes and the
        // up arrow sent bytes.
        val figure = "[\\d.,]+ (B|kB)"
        assertTrue(Regex("$figure\u2193").matches(activity.text(R.id.rxRate)))
        assertTrue(Regex("$figure\u2193").matches(activity.text(R.id.rxTotal)))
        assertTrue(Regex("$figure\u2191").matches(activity.text(R.id.txRate)))
        assertTrue(Regex("$figure\u2191").matches(activity.text(R.id.txTotal)))
    }

    @Test
    fun connectFetchesStaleSettingsAgainInsteadOfSigningIn() {
        grantPhoneState()
        val activity = open().fetched()
        activity.type("alice")
        // Dated after the first fetch, so the click finds the settings stale.
        staleSettings()
        activity.click()
        assertEquals("Fetching VPN Settings...", activity.text(R.id.txtStatus))
        activity.fetched()
        assertEquals("Connect", activity.text(R.id.btnConnect))
        // The click must only fetch again, with no sign-in and no consent.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun serviceModeChangeRebindsAndOtherModesAskNoConsent() {
        grantPhoneState()
        val activity = open().fetched()
        // onCreate and onResume each fetch the settings: let the second answer land too.
        Thread.sleep(300)
        activity.until { true }
        // The rebind hands the screen the service's state again: Stopped, which clears the status.
        com.github.shadowsocks.f.a.j().putString("serviceMode", "proxy")
        // Drains the looper once after the mode change.
        activity.until { true }
        assertEquals("", activity.text(R.id.txtStatus))

        activity.type("alice")
        activity.click()
        activity.until { text(R.id.txtStatus) == "Connected" }
        // In proxy mode, Connected is reached with no consent started.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun backOnTheRootTaskShowsTheHomeScreen() {
        val activity = open()
        // Back must be handled, must start the home screen and must not finish the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }
}
