/*
 * Runs a single connect screen for a VPN profile: it checks input, collects a device identifier,
 * fetches remote settings into profile 1, authenticates with them and then calls startVpn, while
 * showing state, four byte counts and an expiry date. Control runs from connect to fetchConfig
 * when the saved settings are older than 300 seconds, or otherwise to authenticate, then startVpn,
 * then onActivityResult with code 1. Profile 1 is the shared state: fetchConfig fills it from the
 * remote settings, connect adds the user and device values, and authenticate adds the server value
 * and saves it. The button label doubles as the connection state for the click handler and the
 * lifecycle checks.
 */
package ai.obvivo.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceDataStore

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import com.github.shadowsocks.b.c_2
import com.github.shadowsocks.b.e_2
import com.github.shadowsocks.bg.f_2
import com.github.shadowsocks.database.d_2
import com.github.shadowsocks.utils.SingleInstanceActivity

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements c_2.a and com.github.shadowsocks.f.b, whose callbacks are the overloaded a(...)
 * methods, d() and f() below. onCreate passes this activity to connection.a(this, this) and
 * f.a.j().a(this), and onDestroy calls connection.a(this) and f.a.j().b(this).
 */
class MainActivity : AppCompatActivity(), c_2.a, com.github.shadowsocks.f.b {
    companion object {
        /**
         * Held in the companion, so every instance shares it; when it is set, applyState invokes
         * it with each new state.
         */
        private var stateListener: ((f_2) -> Unit)? = null
    }

    private lateinit var usernameInput: EditText
    private lateinit var statusText: TextView
    private lateinit var expiryText: TextView
    private lateinit var rxTotalText: TextView
    private lateinit var rxRateText: TextView
    private lateinit var txRateText: TextView
    private lateinit var txTotalText: TextView
    /**
     * Set true by fetchConfig and read by connect. Nothing in this class sets it back to false, so
     * after the first success only the 300-second check on configUpdatedTime decides freshness.
     */
    private var configFresh: Boolean = false
    private var lastConfigTime: Int = 0
    private lateinit var connectButton: Button

    private lateinit var tweakSpinner: Spinner
    private lateinit var connectionStateLayout: LinearLayout
    /**
     * Filled by collectDeviceId and kept between calls, so the later fallbacks there run only
     * while it is still empty.
     */
    private var deviceId = ""
    private var state = f_2.Idle
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the activity; onDestroy clears every pending post.
     */
    private val handler = Handler()
    private val connection = c_2(handler, true)
    /** One request queue for the screen's requests, stopped in onDestroy. */
    private val requestQueue = lazy { Volley.newRequestQueue(this) }


    /**
     * The statusText parameter shadows the field. When it is given, it is wrapped with
     * R.string.vpn_error and shown, and the Stopped branch then keeps that message instead of
     * clearing it. The new state is stored and passed to stateListener before any view changes.
     */
    private fun applyState(state: f_2, statusText: String? = null, animate: Boolean = false) {
        statusText?.also { setStatusText(getString(R.string.vpn_error, it)) }
        this.state = state
        stateListener?.invoke(state)
        // Only Connected, Stopped and Connecting change views; any other value, Idle included,
        // only updates the stored state.
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (state) {
            // Locks the username and spinner during a session; the literal "Disconnect" label set
            // here is what the click handler, onCreate and onResume test.
            f_2.Connected -> {
                usernameInput.isEnabled = false
                tweakSpinner.isEnabled = false
                this.statusText.text = "Connected"
                connectButton.text = "Disconnect"
                connectionStateLayout.visibility = View.VISIBLE
                val color = Color.parseColor("#1c8c05")
                val colorStateList = ColorStateList.valueOf(color)
                connectButton.backgroundTintList = colorStateList
            }
            f_2.Stopped -> {
                usernameInput.isEnabled = true
                tweakSpinner.isEnabled = true
                if (statusText == null) this.statusText.text = ""
                connectButton.setText(R.string.connect)
                connectionStateLayout.visibility = View.GONE
                val color = Color.parseColor("#1D6D91")
                val colorStateList = ColorStateList.valueOf(color)
                connectButton.backgroundTintList = colorStateList
            }
            // Leaves the inputs' enabled state as it was; only the label, the stats panel and the
            // tint change.
            f_2.Connecting -> {
                connectButton.setText(R.string.connecting)
                connectionStateLayout.visibility = View.GONE
                val color = Color.parseColor("#FF9800")
                val colorStateList = ColorStateList.valueOf(color)
                connectButton.backgroundTintList = colorStateList
            }
            else -> {}
        }
    }

    /**
     * Shared entry point for the button and the Ctrl+G shortcut.
     */
    private fun connectNow() {
        connect()
    }

    private fun disconnect() {
        // Calls com.github.shadowsocks.a.i() only when state.d() returns true; otherwise the press
        // does nothing.
        if (state.d()) com.github.shadowsocks.a.i()
    }

    /**
     * Runs the checks in order and stops at the first failure, restoring the Connect label each
     * time. The username and spinner position are saved before the device id step, so they persist
     * even while permission is missing. With fresh settings it writes the user, device id and
     * spinner text into profile 1, saves it and authenticates. Otherwise it only calls
     * fetchConfig, whose success resets the label, so a further press is needed to authenticate.
     */
    private fun connect() {
        connectButton.setText(R.string.connecting)
        if(!isNetworkAvailable()){
            setStatusText("Network is not available, please check!")
            connectButton.setText(R.string.connect)
            return
        }
        if (usernameInput.text.length == 0) {
            setStatusText("Please enter username and password")
            connectButton.setText(R.string.connect)
            return
        }
        if (usernameInput.text.length == 0) {
            setStatusText("Please enter username")
            connectButton.setText(R.string.connect)
            return
        }
        AppPreferences.instance.putString("LoginUsername", usernameInput.text.toString().trim())
        AppPreferences.instance.putLong("tweak", tweakSpinner.selectedItemPosition.toLong())
        // collectDeviceId(true) returns false only when READ_PHONE_STATE is not granted, and it
        // has already requested that permission by then; onRequestPermissionsResult continues with
        // fetchConfig.
        if(collectDeviceId(true)) {
            if (deviceId.length == 0) {
                setStatusText("Could not take device id, login with UUID")
                connectButton.setText(R.string.connect)
                // Reads the saved UUID, or a random one when none exists, and stores it so later
                // runs send the same value.
                deviceId = AppPreferences.instance.getString("UUID", UUID.randomUUID().toString())
                AppPreferences.instance.putString("UUID", deviceId)
            }
            // Check for Config.
            val currentTime: Long = System.currentTimeMillis() / 1000
            // Times are in seconds. With configUpdatedTime at 1000 and now at 1250 the gap is 250
            // and the settings count as fresh; at 1301 the gap is 301 and fetchConfig runs
            // instead.
            if (configFresh && (currentTime - AppPreferences.instance.getLong("configUpdatedTime", 0L)) <= 300) {
                com.github.shadowsocks.database.f_2.a()
                var current = com.github.shadowsocks.database.f_2.a(1L)
                if (current == null) {
                    current = d_2()
                }
                // Profile id 1 is the only profile this screen reads or writes.
                current.c(1L)
                current.k(usernameInput.text.toString().trim())
                current.c(deviceId)
                current.n(tweakSpinner.selectedItem.toString())
                try {
                    // Saved before authenticate, which reloads profile 1 and builds its URL from
                    // these stored values.
                    com.github.shadowsocks.database.f_2.c(current)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                authenticate()
            } else {
                try {
                    fetchConfig()
                }catch (e:Exception){
                    e.printStackTrace()
                    setStatusText(e.localizedMessage)
                }
            }
        }else{
            checkPhonePermission(this, 1000)
            connectButton.setText(R.string.connect)
        }

    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup stops here, before any view is bound, when SingleInstanceActivity.a returns null.
        if (SingleInstanceActivity.a(this) == null) return
        setContentView(R.layout.activity)
        usernameInput = findViewById(R.id.edUsername)
        statusText = findViewById(R.id.txtStatus)
        expiryText = findViewById(R.id.tvExpired)
        tweakSpinner = findViewById(R.id.tweak)
        connectionStateLayout = findViewById(R.id.connectionState)
        rxRateText = findViewById(R.id.rxRate)
        rxTotalText = findViewById(R.id.rxTotal)
        txRateText = findViewById(R.id.txRate)
        txTotalText = findViewById(R.id.txTotal)
        usernameInput.setText(AppPreferences.instance.getString("LoginUsername", ""))
        // connect() stores the spinner position as a long, and here it is read with getLong.
        // Values above 1 are clamped to position 1, and both paths pass the value to setSelection.
        if(AppPreferences.instance.getLong("tweak", 0L).toInt() >1){
            AppPreferences.instance.putLong("tweak", 1L)
            tweakSpinner.setSelection(1)
        }else{
            tweakSpinner.setSelection(AppPreferences.instance.getLong(
                "tweak", 0L).toInt()
            )
        }

        connectButton = findViewById(R.id.btnConnect)
        // The handler decides from the label text, not from state, so these literals must stay in
        // step with the labels that applyState and connect set.
        connectButton.setOnClickListener {
            if (connectButton.text.toString() == "Disconnect" || connectButton.text.toString() == "Connecting...") {
                disconnect()
            } else {
                connectNow()
            }
        }
        // Idle matches no branch of applyState, so this call stores the state and leaves the views
        // as the layout defines them.
        applyState(f_2.Idle)
        connection.a(this, this)
        com.github.shadowsocks.f.a.j().a(this)
        // The same label checks run again in onResume: "Connect" triggers a settings fetch and a
        // session label triggers an expiry refresh.
        if(connectButton.text.toString() == "Connect"){
            fetchConfig()
        }
        if(connectButton.text.toString() == "Disconnect" || connectButton.text.toString() == "Connecting..."){
            refreshExpiry()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Applies the onCreate clamp here as well, resetting a stored value above 1 to 1.
        if(AppPreferences.instance.getLong("tweak", 0L).toInt() >1){
            AppPreferences.instance.putLong("tweak", 1L)
        }
        com.github.shadowsocks.f.a.j().b(this)
        connection.a(this)
        BackupManager(this).dataChanged()
        // Drops pending posts, such as the serviceMode re-registration, so none of them run after
        // teardown.
        handler.removeCallbacksAndMessages(null)
        // The isInitialized check avoids creating a queue only to stop it when no request was ever
        // sent.
        if (requestQueue.isInitialized()) requestQueue.value.stop()
    }

    override fun onResume() {
        super.onResume()
        if(AppPreferences.instance.getLong("tweak", 0L).toInt() >1){
            AppPreferences.instance.putLong("tweak", 1L)
        }
        if(connectButton.text.toString() == "Connect"){
            fetchConfig()
        }
        if(connectButton.text.toString() == "Disconnect" || connectButton.text.toString() == "Connecting..."){
            refreshExpiry()
        }
    }

    override fun onStart() {
        super.onStart()
        connection.a(500L)
    }

    override fun onStop() {
        connection.a(0L)
        super.onStop()
    }

    /**
     * Ctrl+G starts a connect attempt and reaches the final return true. Ctrl+T is consumed with
     * no action. Every other key returns false.
     */
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        when {
             keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> connectNow()
             keyCode ==  KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> return true
            else -> return false
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // At the task root, Back opens the home screen in a new task instead of finishing this
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot) {
            val home = Intent(Intent.ACTION_MAIN)
            home.addCategory(Intent.CATEGORY_HOME)
            home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(home)
            return true
        }
        return false
    }

    /**
     * Formats each of the four stats values with formatFileSize; a() and b() get a downward arrow,
     * c() and f() an upward one.
     */
    override fun a(profileId: Long, stats: e_2) {
        rxRateText.text =
            "${Formatter.formatFileSize(this, stats.a())}\u2193"
        rxTotalText.text =
            "${Formatter.formatFileSize(this, stats.b())}\u2193"
        txRateText.text =
            "${Formatter.formatFileSize(this, stats.c())}\u2191"
        txTotalText.text =
            "${Formatter.formatFileSize(this, stats.f())}\u2191"
    }


    override fun a(profileId: Long) {}

    override fun a(state: f_2, profileName: String?, msg: String?) {
        applyState(state, msg, true)
    }

    /**
     * Maps service.state to the f_2 constant at that ordinal, so 2 gives f_2.values()[2]; a
     * RemoteException falls back to Idle.
     */
    override fun a(service: com.github.shadowsocks.b.a) {
        applyState(try {
            f_2.values()[service.state]
        } catch (e: RemoteException) {
            f_2.Idle
        })
    }

    /**
     * A change to serviceMode is posted to the handler, which then runs the same
     * connection.a(this) and connection.a(this, this) pair that f() runs.
     */
    override fun a(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> handler.post {
                this.connection.a(this)
                this.connection.a(this, this)
            }
        }
    }


    fun setStatusText(s: CharSequence) {
        statusText.text = s
    }

    /**
     * Returns true below Android M or when READ_PHONE_STATE is already granted. Otherwise it
     * either shows a non-cancelable dialog whose only button requests the permission, when a
     * rationale is due, or requests the permission directly. In both cases it returns false, and
     * the result arrives in onRequestPermissionsResult with the given requestCode.
     */
    fun checkPhonePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Permission Request")
                        .setMessage("To backup data state to our sever, we need your device id for authenticate")
                        .setCancelable(false)
                        .setPositiveButton(
                            android.R.string.yes,
                            PermissionClickListener(
                                activity,
                                requestCode
                            )
                        )
                        .show()
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
                }
                return false
            }
        }
        return true
    }


    /**
     * Tries its sources in order, each inside its own try so an exception moves on to the next:
     * the IMEI (slot 0 when there are two slots, from Android O), the older deviceId below O, then
     * ANDROID_ID, then the Wi-Fi MAC with colons stripped (aa:bb:cc:dd:ee:ff becomes
     * aabbccddeeff), then a fixed literal. It returns false only when checkPermission is true and
     * the permission is missing.
     */
    fun collectDeviceId(checkPermission: Boolean): Boolean {
        if (checkPermission && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            checkPhonePermission(this, 1000)
            return false
        }
        try {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (telephonyManager.phoneCount == 2) {
                    deviceId = telephonyManager.getImei(0)
                } else {
                    deviceId = telephonyManager.imei
                }
            } else {
                deviceId = telephonyManager.deviceId
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (deviceId.isEmpty()) {
                deviceId = Settings.Secure.getString(
                    App.instance.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (deviceId.isEmpty()) {
                val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wInfo = wifiManager.connectionInfo
                deviceId = wInfo.macAddress
                deviceId = deviceId.replace(":", "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (deviceId.isEmpty()) {
                deviceId = "000"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Resets to Idle, which changes no views in applyState.
     */
    override fun d() {
        applyState(f_2.Idle)
    }

    /**
     * Runs connection.a(this) and then connection.a(this, this), the two calls that onDestroy and
     * onCreate each make separately.
     */
    override fun f() {
        connection.a(this)
        connection.a(this, this)
    }

    /**
     * Request code 1 arrives both from the consent screen and from startVpn's direct call when no
     * consent is needed. Approval calls com.github.shadowsocks.a.h(); refusal shows the denial
     * text and restores the Connect label.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                com.github.shadowsocks.a.h()
            } else {
                setStatusText(getString(R.string.vpn_permission_denied))
                connectButton.setText(R.string.connect)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Checks only the first grant result and only request code 1000, the code that
     * checkPhonePermission is called with. collectDeviceId(false) skips the permission check just
     * passed, and the flow then fetches settings instead of running a full connect.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1000) {
                    if(collectDeviceId(false)) {
                        if (deviceId.length == 0) {
                            setStatusText("Could not take device id, login with UUID")
                            deviceId = AppPreferences.instance.getString("UUID", UUID.randomUUID().toString())
                            AppPreferences.instance.putString("UUID", deviceId)
                        }
                        try {
                            fetchConfig()
                        }catch (e:Exception){
                            e.printStackTrace()
                            setStatusText(e.localizedMessage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads profile 1, which connect has just saved, and sends one GET to t() with u() encoded
     * by Uri.encode, f() as imei, version 1 and y() as network; for u() "a b" the query begins
     * username=a%20b. An auth value other than "correct" is shown and clears the server value, and
     * a missing key takes the JSONException branch. On success e() stores the server value, the
     * profile is saved, and then startVpn and refreshExpiry run.
     */
    fun authenticate() {
        com.github.shadowsocks.database.f_2.a()
        var current = com.github.shadowsocks.database.f_2.a(1L)
        if (current == null) {
            current = d_2()
        }
        current.c(1L)
        val url = "${current.t()}?username=${Uri.encode(current.u())}&imei=${current.f()}&version=${1}&network=${current.y()}"
        // The URL above is built before this check but is sent only when t() is non-empty.
        if (current.t() == ""){
            setStatusText("The VPN settings is wrong, Please restart App!")
            connectButton.setText(R.string.connect)
        }else {
            requestQueue.value.add(JsonObjectRequest(Request.Method.GET, url, null, Response.Listener<JSONObject> { response ->
                try {
                    val res = response.getString("auth")
                    if (res != "correct") {
                        current.e("");
                        setStatusText(res)
                        connectButton.setText(R.string.connect)
                        return@Listener
                    }
                    current.e(response.getString("server"))
                } catch (e: JSONException) {
                    current.e("");
                    setStatusText("Please check your Internet!")
                    connectButton.setText(R.string.connect)
                    return@Listener
                }
                try {
                    com.github.shadowsocks.database.f_2.c(current)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try{
                    startVpn()
                    refreshExpiry()
                } catch (e: JSONException) {
                    current.e("");
                    setStatusText("Please check your Internet!")
                    connectButton.setText(R.string.connect)
                }
            }, Response.ErrorListener {
                connectButton.setText(R.string.connect)
                it.printStackTrace()
            }))
        }
    }

    /**
     * Shows "Checking", then GETs i() with the encoded username. It shows the response body
     * unchanged after "Expiry : ", or a placeholder date on any error.
     */
    fun refreshExpiry(){
        expiryText.text = "Checking"
        com.github.shadowsocks.database.f_2.a()
        var current = com.github.shadowsocks.database.f_2.a(1L)
        if (current == null) {
            current = d_2()
        }
        current.c(1L)
        val url =
            "${current.i()}?username=${Uri.encode(current.u())}"
                requestQueue.value.add(StringRequest(Request.Method.GET, url,
                    Response.Listener<String> {
                        expiryText.text = "Expiry : "+"$it"

                    },
                    Response.ErrorListener {
                        expiryText.text = "Expiry : "+"--/--/--"
                    }
                ))
    }

    /**
     * Skips the network when t() is non-empty and configUpdatedTime is within 300 seconds, and
     * only marks the settings fresh. Otherwise it calls bg.l.a with a callback that reloads
     * profile 1 itself rather than using the copy read here.
     */
    fun fetchConfig(){
        com.github.shadowsocks.database.f_2.a()
        var current_profile = com.github.shadowsocks.database.f_2.a(1L)
        if (current_profile == null) {
            current_profile = d_2()
        }
        current_profile.c(1L)
        val currentTime: Long = System.currentTimeMillis() / 1000
        if (current_profile.t() != "" && (currentTime - AppPreferences.instance.getLong("configUpdatedTime", 0L)) <= 300) {
            configFresh = true
        }else {
            setStatusText("Fetching VPN Settings...")
            com.github.shadowsocks.bg.l.a(object : com.github.shadowsocks.bg.l.a {
                override fun a(success: Boolean) {
                    com.github.shadowsocks.database.f_2.a()
                    var current_profile = com.github.shadowsocks.database.f_2.a(1L)
                    if (current_profile == null) {
                        current_profile = d_2()
                    }
                    current_profile.c(1L)
                    if (success) {
                        // Each setter below parses the settings string again and reads one key as
                        // text, trimmed for most fields.
                        val prefs: String = com.github.shadowsocks.bg.l.a("vpnSetting")
                        current_profile.a(
                            JSONObject(prefs).getString("port").trim().toInt()
                        )
                        current_profile.o(
                            JSONObject(prefs).getString("password").trim()
                        )
                        current_profile.l(
                            JSONObject(prefs).getString("encryption").trim()
                        )
                        // authURL is written to both j() and b().
                        current_profile.j(
                            JSONObject(prefs).getString("authURL").trim()
                        )
                        current_profile.b(
                            JSONObject(prefs).getString("authURL").trim()
                        )
                        current_profile.d(
                            JSONObject(prefs).getString("expireDate").trim()
                        )
                        // toBoolean is true only for "true" in any letter case, so "True" gives
                        // true and "yes" gives false.
                        current_profile.d(
                            JSONObject(prefs).getString("ipv6").toBoolean()
                        )
                        // The value is inverted: udp_relay "true" stores false.
                        current_profile.c(
                            !JSONObject(prefs).getString("udp_relay").toBoolean()
                        )
                        current_profile.m(
                            JSONObject(prefs).getString("profileName")
                        )
                        setStatusText("VPN Setting Fetched!");
                        connectButton.setText(R.string.connect)
                        try {
                            com.github.shadowsocks.database.f_2.c(current_profile)
                            // These updates run only after the profile save returns, so a failed
                            // save keeps the previous timestamp and flag.
                            configFresh = true
                            lastConfigTime = (System.currentTimeMillis() / 1000).toInt()
                            AppPreferences.instance
                                .putLong("configUpdatedTime", System.currentTimeMillis() / 1000)
                            // The same two calls that begin startVpn.
                            com.github.shadowsocks.a.a(1L)
                            com.github.shadowsocks.utils.e_2.a()
                        } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                        setStatusText("Could not take the remote config")
                        connectButton.setText(R.string.connect)
                    }
                }
            })
        }
    }

    /**
     * From Android M, returns true only when the active network has a Wi-Fi, cellular or Ethernet
     * transport; below M, only for the Wi-Fi or mobile network types. A missing
     * ConnectivityManager or no active network gives false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
            return (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        } else {
            connectivityManager ?: return false
            connectivityManager.activeNetworkInfo?.run {
                return (type == ConnectivityManager.TYPE_WIFI) || (type == ConnectivityManager.TYPE_MOBILE)
            }
        }
        return false
    }

    /**
     * In "vpn" mode, VpnService.prepare returns an intent only when consent is still needed.
     * Either way the flow ends in onActivityResult with code 1, called directly with RESULT_OK
     * when consent is already given. Any other mode calls com.github.shadowsocks.a.h() without
     * that step.
     */
    fun startVpn() {
        com.github.shadowsocks.a.a(1L)
        com.github.shadowsocks.utils.e_2.a()

        if (com.github.shadowsocks.f.a.k() == "vpn") {

            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(
                intent, 1
            ) else onActivityResult(1, Activity.RESULT_OK, null)
        } else {
            com.github.shadowsocks.a.h()
        }
    }


    }
