/*
 * The setup screen. The form (R.layout.activity_setup) is filled from Prefs; its three buttons
 * hand the widgets to handleFetchToken, handleSave and handleAutoFind, and an on-screen keyboard
 * types into its fields. Buttons made in code open the sub-screens (About, Wi-Fi, Bluetooth, USB
 * folder, date and time, Device Owner, mount rotation), each of which replaces the content until
 * Back returns to the form; Back on the form returns to the kiosk. The server's exitMenu closes it
 * through requestExitFromServer.
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref

class SetupActivity : AppCompatActivity() {
    private val prefs by lazy { Prefs(this) }
    private val handler = Handler(Looper.getMainLooper())
    /** Controller for the About sleep test when the kiosk has none live; built once. */
    private val ownSleep by lazy { SleepController(this, SleepDimNoop, SleepKeepAwakeNoop, SleepWokeNoop) }
    private var onForm = false
    private var btRx: BroadcastReceiver? = null
    private var btAd: BluetoothAdapter? = null

    /** Bumped on every screen change, so receivers and loads of an earlier screen do nothing. */
    var screenGen = 0
    /** The user switched Wi-Fi off from the Wi-Fi screen. */
    var wifiUserOff = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        live = WeakReference(this)
        Relaunch.hold(this, 30 * 60_000L)
        showForm()
    }

    override fun onDestroy() {
        leaveScreen()
        if (live?.get() === this) live = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (onForm) toKiosk() else showForm() }

    /** Back to the kiosk: MainActivity is brought to the front (or started) and this closes. */
    fun toKiosk() {
        try { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) } catch (_: Throwable) {}
        finish()
    }

    private fun showForm() {
        leaveScreen()
        onForm = true
        setContentView(R.layout.activity_setup)
        val etHost = findViewById<EditText>(R.id.etHost); val etCompany = findViewById<EditText>(R.id.etCompany)
        val etToken = findViewById<EditText>(R.id.etToken); val etExtra = findViewById<EditText>(R.id.etExtra)
        val cbHttps = findViewById<CheckBox>(R.id.cbHttps); val cbSelfSigned = findViewById<CheckBox>(R.id.cbSelfSigned)
        val cbAutostart = findViewById<CheckBox>(R.id.cbAutostart); val cbKeepAwake = findViewById<CheckBox>(R.id.cbKeepAwake)
        val cbShowToken = findViewById<CheckBox>(R.id.cbShowToken); val cbCleanUi = findViewById<CheckBox>(R.id.cbCleanUi)
        val btnSave = findViewById<Button>(R.id.btnSave)
        etHost.setText(prefs.host); etCompany.setText(prefs.company); etToken.setText(prefs.token); etExtra.setText(prefs.extra)
        cbHttps.isChecked = prefs.useHttps; cbSelfSigned.isChecked = prefs.allowSelfSigned; cbAutostart.isChecked = prefs.autostart
        cbKeepAwake.isChecked = prefs.keepAwake; cbCleanUi.isChecked = prefs.cleanUi
        // Show token switches the token field between masked and plain text.
        cbShowToken.setOnCheckedChangeListener { _, on ->
            etToken.inputType = InputType.TYPE_CLASS_TEXT or
                if (on) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        findViewById<Button>(R.id.btnFetchToken).setOnClickListener(FetchTokenClick(etHost, this, cbHttps, etToken, etCompany))
        btnSave.setOnClickListener(SaveClick(etHost, this, cbHttps, etToken, cbSelfSigned, etCompany, cbAutostart, cbKeepAwake, cbCleanUi, etExtra, btnSave))
        findViewById<Button>(R.id.btnAutoFind).setOnClickListener(AutoFindClick(etToken, etCompany, this, cbHttps, cbSelfSigned, etExtra, cbAutostart, cbKeepAwake, cbCleanUi))
        // Sub-screen buttons follow the form's buttons in their vertical column.
        val bar = btnSave.parent as ViewGroup
        listOf<Pair<String, () -> Unit>>(
            "ℹ️ About" to ::showAbout, "📶 Wi-Fi" to ::showWifiScreen, "🔵 Bluetooth" to ::showBluetoothScreen,
            "💾 USB folder" to ::showUsbScreen, "🕒 Date & time" to ::showDateTime,
            "🛡 Device Owner" to ::showDeviceOwner, "🔄 Mount rotation" to ::showMount
        ).forEach { (label, go) -> bar.addView(button(label, go)) }
        addOnScreenKeyboard(listOf(etHost, etCompany, etToken, etExtra))
    }

    /**
     * Builds the button-grid keyboard below the form: four ten-key rows (letters or symbols), then
     * shift, ?123, space, backspace and hide. Each field keeps its own cursor in curPos; focusing
     * or tapping a field makes it the target and shows the keyboard.
     */
    private fun addOnScreenKeyboard(fields: List<EditText>) {
        val rowsAbc = listOf("1234567890", "qwertyuiop", "asdfghjkl-", "zxcvbnm.:/")
        val rowsSym = listOf("1234567890", "!@#$%^&*()", "_=+[]{}\\|~", ";'\",<>?`")
        val shift = Ref.BooleanRef(); val symbols = Ref.BooleanRef()
        val current = Ref.ObjectRef<EditText>().apply { element = fields[0] }
        val curPos = HashMap<EditText, Int>()
        val keyBtns = ArrayList<ArrayList<Button>>()
        val shiftBtn = Ref.ObjectRef<Button>(); val symBtn = Ref.ObjectRef<Button>()
        val kb = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE; setBackgroundColor(Color.parseColor("#101314")) }
        fun key(row: LinearLayout, label: String, w: Float, act: () -> Unit) =
            button(label, act).also { row.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w)) }
        for (r in rowsAbc.indices) {
            val row = LinearLayout(this).also { kb.addView(it) }
            keyBtns.add(ArrayList((0 until 10).map { c -> key(row, "", 1f, KeyPress(r, c, shift, symbols, rowsSym, rowsAbc, current, curPos, keyBtns, shiftBtn, symBtn)) }))
        }
        val fn = LinearLayout(this).also { kb.addView(it) }
        shiftBtn.element = key(fn, "", 1.5f, ToggleSymbolsOrShift(symbols, shift, keyBtns, shiftBtn, symBtn, rowsSym, rowsAbc))
        symBtn.element = key(fn, "", 1.5f, ToggleSymbols(symbols, shift, keyBtns, shiftBtn, symBtn, rowsSym, rowsAbc))
        key(fn, "Space", 4f, InsertSpace(current, curPos))
        key(fn, "⌫", 1.5f, Backspace(current, curPos))
        key(fn, "Hide", 1.5f, HideKeyboard(kb))
        relabelKeys(keyBtns, shiftBtn, symbols, shift, symBtn, rowsSym, rowsAbc)
        for (et in fields) {
            val pick = { current.element = et; curPos[et] = et.selectionEnd; kb.visibility = View.VISIBLE }
            et.setOnFocusChangeListener { _, has -> if (has) pick() else curPos[et] = et.selectionEnd }
            et.setOnClickListener { pick() }
        }
        // The form takes the space the keyboard leaves.
        val content = findViewById<ViewGroup>(android.R.id.content)
        val form = content.getChildAt(0).also { content.removeView(it) }
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(form, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); addView(kb)
        })
    }

    // ---- sub-screens ----

    /** Replaces the content with a titled, scrolling panel built by build, ending in a Back button. */
    private fun showPanel(title: String, build: (LinearLayout) -> Unit) {
        leaveScreen()
        onForm = false
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(16), dp(24), dp(16)) }
        box.addView(text(title).apply { textSize = 22f })
        build(box)
        box.addView(button("← Back") { showForm() })
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.parseColor("#101314")); addView(box) })
    }

    /** Ends what the shown screen started: tickers, the Bluetooth receiver and discovery. */
    private fun leaveScreen() {
        screenGen++
        handler.removeCallbacksAndMessages(null)
        btRx?.let { try { unregisterReceiver(it) } catch (_: Throwable) {} }
        btRx = null
        try { btAd?.cancelDiscovery() } catch (_: Throwable) {}
        btAd = null
    }

    private fun showAbout() {
        val vals = HashMap<String, TextView>()
        showPanel("About", AboutScreenBuilder(vals, this, resources.displayMetrics.density))
        vals["android"]?.text = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}"
        vals["sleep"]?.text = try { sleepCtl().let { "last ${it.lastLevel} · ${it.wakeSafety()}" } } catch (_: Throwable) { "—" }
        vals["cec"]?.text = when (try { Settings.Global.getString(contentResolver, "hdmi_control_enabled") } catch (_: Throwable) { null }) {
            "0" -> "Off"; null -> "Not set"; else -> "On"
        }
        vals["rot"]?.text = MountLabel(prefs.mountRotation)
        // View.post runs once the rows are attached; the updater stops when they detach.
        vals["cpu"]?.post(AboutStatsUpdater(vals, LongArray(2), this, handler))
    }

    fun showWifiScreen() {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION") try { wm?.startScan() } catch (_: Throwable) {}
        showPanel("Wi-Fi") { box ->
            box.addView(text(aboutWifi() + if (wifiUserOff) " (switched off here)" else ""))
            box.addView(button("Turn Wi-Fi off", WifiOffAction(this, wm)))
            box.addView(button("Rescan", WifiRescanAction(this)))
            box.addView(button("System Wi-Fi settings") { openWifiSettings() })
            val nets = try { wm?.scanResults.orEmpty().sortedWith(WifiSignalComparator()) } catch (_: Throwable) { emptyList() }
            if (nets.isEmpty()) box.addView(text("No networks found"))
            @Suppress("DEPRECATION") for (n in nets) box.addView(text("${n.SSID.ifBlank { "(hidden)" }}   ${n.level} dBm"))
        }
    }

    fun openWifiSettings() {
        try { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) } catch (_: Throwable) { toast(this, "Wi-Fi settings are not available") }
    }

    fun showBluetoothScreen() {
        val ad = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        showPanel("Bluetooth") { box ->
            if (ad == null) { box.addView(text("No Bluetooth on this device")); return@showPanel }
            val d = resources.displayMetrics.density
            val on = try { ad.isEnabled } catch (_: Throwable) { false }
            val sw = BluetoothSwitchAction(ad, this)
            box.addView(text("Bluetooth: " + if (on) "On" else "Off"))
            box.addView(if (on) button("Turn off", BluetoothOffAction(sw)) else button("Turn on") { sw(true) })
            box.addView(button("Rescan", BluetoothRescanAction(this)))
            box.addView(button("System Bluetooth settings") {
                try { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } catch (_: Throwable) {}
            })
            val paired = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { box.addView(it) }
            val status = text(if (on) "Searching…" else "").also { box.addView(it) }
            val foundBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { box.addView(it) }
            refreshPaired(paired, ad, this, d, screenGen)
            val rx = BluetoothReceiver(screenGen, this, LinkedHashMap(), status, foundBox, ad, paired, d)
            val f = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND); addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            }
            try {
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(rx, f)
                btRx = rx; btAd = ad
                if (on) ad.startDiscovery()
            } catch (_: Throwable) { status.text = "Bluetooth permission missing" }
        }
    }

    /** Lists USB folders off the main thread, then offers them through UsbFolderList. */
    private fun showUsbScreen() {
        showPanel("USB folder") { it.addView(text("Reading USB…")) }
        val gen = screenGen
        Thread {
            val folders = try { UsbMedia.listFolders(this) } catch (_: Throwable) { emptyList() }
            runOnUiThread { if (gen == screenGen && !isFinishing) showPanel("USB folder", UsbFolderList(folders, this)) }
        }.apply { isDaemon = true }.start()
    }

    fun selectUsbFolder(id: String, label: String) {
        prefs.usbFolder = id   // "" = all
        prefs.sourceMode = "usb"
        toast(this, "USB: $label")
        toKiosk()
    }

    private fun showDateTime() = showPanel("Date & time") { box ->
        val clock = text("").apply { textSize = 40f }.also { box.addView(it) }
        val sub = text("").also { box.addView(it) }
        box.addView(button("System date & time settings") {
            try { startActivity(Intent(Settings.ACTION_DATE_SETTINGS)) } catch (_: Throwable) {}
        })
        clock.post(DateTimeTicker(clock, SimpleDateFormat("HH:mm:ss", Locale.US), this, sub, SimpleDateFormat("EEEE d MMMM yyyy", Locale.US), handler))
    }

    /** Sets Device Owner by root, else by local ADB, off the main thread; DeviceOwnerDialog shows the outcome. */
    private fun showDeviceOwner() {
        showPanel("Device Owner") { it.addView(text("Setting Device Owner…")) }
        Thread {
            val msg = try { setOwner() } catch (t: Throwable) { "❌ $t" }
            runOnUiThread { DeviceOwnerDialog(this)(msg.isEmpty(), msg.ifEmpty { "This app is Device Owner" }) }
        }.apply { isDaemon = true }.start()
    }

    /** "" on success, otherwise a message for the user (the UsbStockActivity recipe without pairing). */
    private fun setOwner(): String {
        val admin = "$packageName/.KioskAdmin"
        if (isOwner()) return ""
        val ok = try { Runtime.getRuntime().exec(arrayOf("su", "-c", "dpm set-device-owner $admin")).waitFor() == 0 } catch (_: Throwable) { false }
        if (ok && isOwner()) return ""
        if (!LocalAdb.portOpen()) return "❌ No root and no local ADB (turn on USB/ADB debugging in Developer options)"
        val adb = LocalAdb(File(filesDir, "adbkey"), "zsteam@" + Build.MODEL)
        adb.connect { runOnUiThread { toast(this, "Press \"Allow\" on the screen with the remote") } }?.let { return "❌ $it" }
        try {
            val out = adb.shell("dpm set-device-owner $admin")
            Thread.sleep(900)
            return if (isOwner()) "" else "❌ " + (out.trim().lines().lastOrNull { it.isNotBlank() } ?: "dpm failed")
        } finally { adb.close() }
    }

    private fun isOwner() = try { getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(packageName) } catch (_: Throwable) { false }

    /** Mount rotation: the choice is stored pending, and MainActivity pushes it to the page on resume. */
    private fun showMount() = showPanel("Mount rotation") { box ->
        box.addView(text("Now: " + MountLabel(prefs.mountRotation)))
        for (deg in listOf(0, 180)) box.addView(button(MountLabel(deg)) {
            prefs.mountRotation = deg; prefs.mountRotPending = true
            toast(this, MountLabel(deg)); toKiosk()
        })
    }

    // ---- readouts ----

    fun fmtSize(bytes: Long): String {
        var v = bytes.toDouble(); var i = 0
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        return if (i == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", v, units[i])
    }

    /** UTC offset text from minutes, e.g. 420 → "UTC+07:00", -330 → "UTC-05:30". */
    fun dtOffStr(minutes: Int): String =
        String.format(Locale.US, "UTC%s%02d:%02d", if (minutes < 0) "-" else "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)

    fun aboutWifi(): String = try {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wm.isWifiEnabled) "Off" else {
            @Suppress("DEPRECATION") val wi = wm.connectionInfo
            val ssid = wi?.ssid?.trim('"')?.takeUnless { it.isBlank() || it == "<unknown ssid>" }
            val ip = ipOf(NetworkCapabilities.TRANSPORT_WIFI)
            if (ssid == null && ip == null) "On · not connected" else "On · ${ssid ?: "?"} · ${ip ?: "no IP"} · ${wi?.rssi} dBm"
        }
    } catch (_: Throwable) { "—" }

    fun aboutEth(): String = ipOf(NetworkCapabilities.TRANSPORT_ETHERNET)?.let { "Connected · $it" } ?: "Not connected"

    /** IPv4 address of the first network with the given transport, from ConnectivityManager. */
    @Suppress("DEPRECATION")
    private fun ipOf(transport: Int): String? = try {
        val cm = getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(transport) == true }
            ?.let { cm.getLinkProperties(it) }?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address }?.hostAddress
    } catch (_: Throwable) { null }

    /** The kiosk's live controller, else one built with the no-op callbacks. */
    fun sleepCtl(): SleepController = SleepController.active ?: ownSleep

    private fun button(label: String, act: () -> Unit) =
        Button(this).apply { text = label; isAllCaps = false; setOnClickListener { act() } }

    private fun text(s: String) =
        TextView(this).apply { text = s; setTextColor(Color.WHITE); textSize = 16f; setPadding(0, dp(6), 0, dp(6)) }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        @Volatile private var live: WeakReference<SetupActivity>? = null

        /** Server's exitMenu (heartbeat thread): finish the open setup screen on the main thread. */
        fun requestExitFromServer() {
            Handler(Looper.getMainLooper()).post { live?.get()?.let { if (!it.isFinishing) it.finish() } }
        }
    }
}

// ---- form handlers ----

/** Fetch token: GET /api/tv-token from the host in the form and put the token in the field. */
fun handleFetchToken(etHost: EditText, activity: SetupActivity, cbHttps: CheckBox, etToken: EditText, etCompany: EditText, v: View) {
    val host = formHost(etHost, activity) ?: return
    val url = tokenUrl(host, cbHttps.isChecked)
    toast(activity, activity.getString(R.string.connecting_fetch_token))
    v.isEnabled = false
    Thread {
        val token = fetchTvToken(host, cbHttps.isChecked)
        activity.runOnUiThread {
            v.isEnabled = true
            if (token == null) toast(activity, activity.getString(R.string.cannot_reach, url))
            else { etToken.setText(token); toast(activity, activity.getString(R.string.provisioned_ok)); etCompany.requestFocus() }
        }
    }.apply { isDaemon = true }.start()
}

/** Save: store every field; with no token, try to fetch one first; then return to the kiosk. */
fun handleSave(
    etHost: EditText, activity: SetupActivity, cbHttps: CheckBox, etToken: EditText, cbSelfSigned: CheckBox, etCompany: EditText,
    cbAutostart: CheckBox, cbKeepAwake: CheckBox, cbCleanUi: CheckBox, etExtra: EditText, button: Button, v: View
) {
    val host = formHost(etHost, activity) ?: return
    val p = Prefs(activity)
    p.host = host
    saveForm(p, etToken, etCompany, etExtra, cbHttps, cbSelfSigned, cbAutostart, cbKeepAwake, cbCleanUi)
    if (p.token.isNotBlank()) { toast(activity, activity.getString(R.string.provisioned_ok)); activity.toKiosk(); return }
    val url = tokenUrl(host, p.useHttps)
    button.isEnabled = false
    toast(activity, activity.getString(R.string.connecting_fetch_token))
    Thread {
        val token = fetchTvToken(host, p.useHttps)
        activity.runOnUiThread {
            button.isEnabled = true
            if (token != null) { p.token = token; toast(activity, activity.getString(R.string.provisioned_ok)) }
            else toast(activity, activity.getString(R.string.cannot_reach, url))
            if (!activity.isFinishing) activity.toKiosk()
        }
    }.apply { isDaemon = true }.start()
}

/** Auto-find: keep the other fields, then let DiscoverActivity find the server. */
fun handleAutoFind(
    etToken: EditText, etCompany: EditText, activity: SetupActivity, cbHttps: CheckBox, cbSelfSigned: CheckBox, etExtra: EditText,
    cbAutostart: CheckBox, cbKeepAwake: CheckBox, cbCleanUi: CheckBox, v: View
) {
    saveForm(Prefs(activity), etToken, etCompany, etExtra, cbHttps, cbSelfSigned, cbAutostart, cbKeepAwake, cbCleanUi)
    activity.startActivity(Intent(activity, DiscoverActivity::class.java))
    activity.finish()
}

private fun saveForm(p: Prefs, token: EditText, company: EditText, extra: EditText, https: CheckBox, selfSigned: CheckBox,
                     autostart: CheckBox, keepAwake: CheckBox, cleanUi: CheckBox) {
    p.token = token.text.toString().trim(); p.company = company.text.toString().trim(); p.extra = extra.text.toString().trim()
    p.useHttps = https.isChecked; p.allowSelfSigned = selfSigned.isChecked
    p.autostart = autostart.isChecked; p.keepAwake = keepAwake.isChecked; p.cleanUi = cleanUi.isChecked
}

/** The host field without scheme or trailing '/'; null (and host_required on the field) when blank. */
private fun formHost(et: EditText, activity: Activity): String? {
    val h = et.text.toString().trim().replace(Regex("^https?://", RegexOption.IGNORE_CASE), "").trimEnd('/')
    if (h.isEmpty()) et.error = activity.getString(R.string.host_required)
    return h.ifEmpty { null }
}

private fun tokenUrl(host: String, https: Boolean) = "${if (https) "https" else "http"}://$host/api/tv-token"

/** The token from GET /api/tv-token of host[:port] (DiscoverActivity's fetch); null when unreachable or empty. */
private fun fetchTvToken(host: String, https: Boolean): String? = DiscoverActivity.fetchTokenOnce(
    host.substringBefore(':'), host.substringAfter(':', "").toIntOrNull() ?: if (https) 443 else 80, https).ifBlank { null }

private fun toast(ctx: Context, s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

// ---- Bluetooth lists (BluetoothReceiver) ----

private fun btName(dev: BluetoothDevice) = (try { dev.name } catch (_: Throwable) { null }) ?: dev.address

/** Redraws the bonded-device list, unless the Bluetooth screen it belongs to is gone. */
fun refreshPaired(box: LinearLayout, ad: BluetoothAdapter, activity: SetupActivity, d: Float, gen: Int) {
    if (gen != activity.screenGen) return
    box.removeAllViews()
    val paired = try { ad.bondedDevices.orEmpty() } catch (_: Throwable) { emptySet() }
    box.addView(TextView(activity).apply { text = if (paired.isEmpty()) "No paired devices" else "Paired devices:"; setPadding(0, (8 * d).toInt(), 0, 0) })
    for (dev in paired) box.addView(TextView(activity).apply { text = "✓ ${btName(dev)}"; setPadding((12 * d).toInt(), (4 * d).toInt(), 0, (4 * d).toInt()) })
}

/** Redraws the found devices, one button each; tapping one stops discovery and pairs it. */
fun renderFound(box: LinearLayout, ad: BluetoothAdapter, found: LinkedHashMap<String, BluetoothDevice>, activity: SetupActivity) {
    box.removeAllViews()
    for (dev in found.values) box.addView(Button(activity).apply {
        val st = try { dev.bondState } catch (_: Throwable) { BluetoothDevice.BOND_NONE }
        text = btName(dev) + when (st) { BluetoothDevice.BOND_BONDED -> " · paired"; BluetoothDevice.BOND_BONDING -> " · pairing…"; else -> "" }
        isAllCaps = false
        setOnClickListener { try { ad.cancelDiscovery(); dev.createBond() } catch (_: Throwable) {} }
    })
}

// ---- on-screen keyboard (the key action classes) ----

/** The key's character at row r, column c of the shown layout (upper case under shift); null off the row. */
fun keyLabelAt(symbols: Ref.BooleanRef, rowsSym: List<String>, rowsAbc: List<String>, shift: Ref.BooleanRef, r: Int, c: Int): Char? {
    val ch = (if (symbols.element) rowsSym else rowsAbc).getOrNull(r)?.getOrNull(c) ?: return null
    return if (shift.element && !symbols.element) ch.uppercaseChar() else ch
}

/** Inserts text at the current field's stored cursor and moves the cursor past it. */
fun insertAtCursor(current: Ref.ObjectRef<EditText>, curPos: HashMap<EditText, Int>, text: String) {
    val et = current.element ?: return
    val pos = (curPos[et] ?: et.text.length).coerceIn(0, et.text.length)
    et.text.insert(pos, text)
    curPos[et] = pos + text.length
    et.setSelection(pos + text.length)
}

/** Deletes the character before the current field's stored cursor. */
fun deleteBeforeCursor(current: Ref.ObjectRef<EditText>, curPos: HashMap<EditText, Int>) {
    val et = current.element ?: return
    val pos = (curPos[et] ?: et.text.length).coerceIn(0, et.text.length)
    if (pos == 0) return
    et.text.delete(pos - 1, pos)
    curPos[et] = pos - 1
    et.setSelection(pos - 1)
}

/** Relabels every key for the shift and symbol state; keys with no character are disabled. */
fun relabelKeys(keyBtns: ArrayList<ArrayList<Button>>, shiftBtn: Ref.ObjectRef<Button>, symbols: Ref.BooleanRef, shift: Ref.BooleanRef,
                symBtn: Ref.ObjectRef<Button>, rowsSym: List<String>, rowsAbc: List<String>) {
    for ((r, row) in keyBtns.withIndex()) for ((c, b) in row.withIndex()) {
        val ch = keyLabelAt(symbols, rowsSym, rowsAbc, shift, r, c)
        b.text = ch?.toString() ?: ""
        b.isEnabled = ch != null
    }
    shiftBtn.element?.text = if (symbols.element) "ABC" else if (shift.element) "⇧ ON" else "⇧"
    symBtn.element?.text = if (symbols.element) "ABC" else "?123"
}
