/*
 * Drives SetupActivity and CrashActivity under Robolectric. Each test builds the activity with
 * open(), then fills fields or clicks buttons. It then checks Prefs, the next started activity,
 * toasts, dialogs or the visible texts. Views are found either by id or by walking the window's
 * view tree and matching button labels. After each simulated click the main looper is idled, so
 * work the click posted runs before the assertions. Tests that depend on background work, such as
 * a loopback HttpServer or hardware details, poll through waitFor, which keeps idling the looper
 * between checks.
 */
package co.callevex.zer0steam.tv

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowToast

/** Setup form, setup sub-screens, crash screen. */
@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    /**
     * Prefs built on this application are the store SetupActivity reads and writes. Tests
     * therefore seed values before open() and read them back after a save.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * Only tests that need a loopback endpoint create a server. It stays null otherwise, which
     * stop() tolerates through the safe call.
     */
    private var server: HttpServer? = null

    @After
    fun stop() { server?.stop(0); SleepController.active = null }

    /**
     * setup() runs the activity through create, start and resume and makes its window visible.
     * That way the layout exists and findViewById returns real views.
     */
    private fun open(): SetupActivity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    /**
     * Depth-first, pre-order walk from the decor view that collects every view, visible or not.
     * The list follows child order, which wifiListsStrongestFirst relies on when it compares row
     * positions.
     */
    private fun views(a: Activity): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) { out.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.window.decorView)
        return out
    }
    /**
     * Buttons and EditTexts extend TextView, so their labels and contents are included too.
     */
    private fun texts(a: Activity) = views(a).filterIsInstance<TextView>().map { it.text.toString() }
    private fun click(a: Activity, label: String) {
        // Takes the first button in tree order whose text matches exactly. It throws
        // NoSuchElementException if none does, so a renamed label fails the test here.
        views(a).filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
        // A click may post work to the main looper. Idling runs that work before the caller
        // asserts.
        idle()
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls for up to 10 s, sleeping 20 ms and idling the main looper on each pass, so results
     * that background threads post back get applied. The final assert fails the test when the
     * deadline passes first.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertTrue(what())
    }
    /**
     * nextStartedActivity removes the intent it returns, so a second call yields the next recorded
     * start or null.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun formLoadsPrefsAndSaveNeedsHost() {
        // Seeded before open(), so the form must load these values when it is built.
        prefs.host = "127.0.0.1:8088"; prefs.company = "acme"; prefs.token = "t1"; prefs.keepAwake = true
        val a = open()
        assertEquals("acme", a.findViewById<EditText>(R.id.etCompany).text.toString())
        assertTrue(a.findViewById<CheckBox>(R.id.cbKeepAwake).isChecked)
        val host = a.findViewById<EditText>(R.id.etHost)
        assertEquals("127.0.0.1:8088", host.text.toString())
        // A host of only spaces must count as empty. Save then sets host_required as the field's
        // error and starts nothing.
        host.setText("  ")
        a.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(a.getString(R.string.host_required), host.error.toString())
        assertEquals(null, started(a))
    }

    @Test
    fun saveStoresEveryFieldAndReturnsToKiosk() {
        val a = open()
        a.findViewById<EditText>(R.id.etHost).setText("http://127.0.0.1:8089/")
        a.findViewById<EditText>(R.id.etToken).setText("tok")
        a.findViewById<EditText>(R.id.etCompany).setText("co")
        a.findViewById<EditText>(R.id.etExtra).setText("x=1")
        // Every checkbox is ticked, so each boolean pref can be checked as true after the save.
        for (id in listOf(R.id.cbHttps, R.id.cbSelfSigned, R.id.cbAutostart, R.id.cbKeepAwake, R.id.cbCleanUi))
            a.findViewById<CheckBox>(id).isChecked = true
        a.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(listOf("127.0.0.1:8089", "tok", "co", "x=1"), listOf(prefs.host, prefs.token, prefs.company, prefs.extra))
        assertTrue(prefs.useHttps && prefs.allowSelfSigned && prefs.autostart && prefs.keepAwake && prefs.cleanUi)
        assertEquals(MainActivity::class.java.name, started(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun fetchTokenFillsTokenFromServer() {
        // Port 0 lets the OS choose a free port. The handler answers /api/tv-token with a fixed
        // JSON token.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/tv-token") { ex ->
                val b = "{\"token\":\"abc123\"}".toByteArray()
                ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        val a = open()
        // The host is given without a scheme, so the token fetch must build the full URL itself.
        a.findViewById<EditText>(R.id.etHost).setText("127.0.0.1:${server!!.address.port}")
        a.findViewById<Button>(R.id.btnFetchToken).performClick()
        // The fetch completes asynchronously, so the test polls until the token field shows the
        // server's value.
        waitFor { a.findViewById<EditText>(R.id.etToken).text.toString() == "abc123" }
    }

    @Test
    fun unreachableHostShowsCannotReach() {
        val a = open()
        a.findViewById<EditText>(R.id.etHost).setText("127.0.0.1:1")
        a.findViewById<Button>(R.id.btnFetchToken).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.cannot_reach, "http://127.0.0.1:1/api/tv-token") }
    }

    @Test
    fun autoFindOpensDiscover() {
        val a = open()
        // This text is typed but never saved. The check below, that prefs.company reads kept,
        // shows Auto-find stores the form before opening DiscoverActivity.
        a.findViewById<EditText>(R.id.etCompany).setText("kept")
        a.findViewById<Button>(R.id.btnAutoFind).performClick()
        assertEquals(DiscoverActivity::class.java.name, started(a))
        assertEquals("kept", prefs.company)
    }

    @Test
    fun onScreenKeyboardTypesShiftsSymbolsDeletesHides() {
        // An empty host means the typed keys produce exactly aB!.
        prefs.host = ""
        val a = open()
        val host = a.findViewById<EditText>(R.id.etHost)
        // Clicking the field brings up the app's own on-screen keyboard, whose keys are Buttons
        // that click() finds by label.
        host.performClick()
        // The sequence types a, presses shift so the next letter key reads B, then switches to the
        // ?123 layer to type !.
        click(a, "a"); click(a, "⇧"); click(a, "B"); click(a, "?123"); click(a, "!")
        assertEquals("aB!", host.text.toString())
        click(a, "⌫")
        assertEquals("aB", host.text.toString())
        val hide = views(a).filterIsInstance<Button>().first { it.text.toString() == "Hide" }
        click(a, "Hide")
        // The Hide button sits two levels below the keyboard container. That grandparent is the
        // view whose visibility must become GONE.
        assertEquals(View.GONE, (hide.parent.parent as View).visibility)
    }

    @Test
    fun aboutShowsRowsAndSleepTestReachesController() {
        val a = open()
        click(a, "ℹ️ About")
        assertTrue(texts(a).any { it.contains("API ") })
        assertTrue(texts(a).contains("Normal"))
        // The row with the core count appears only after a later update, so the test waits for it.
        waitFor { texts(a).any { it.contains("cores") } }
        // A controller with no-op callbacks is registered as active, so the sleep button's action
        // has something to reach.
        val ctl = SleepController(a, {}, {}, {})
        SleepController.active = ctl
        views(a).filterIsInstance<Button>().first { it.text.startsWith("💤") }.performClick()
        // Advances the main looper's clock by 1.3 s, so a delayed action posted by the sleep
        // button runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertTrue(ctl.sleeping)
        assertTrue(a.isFinishing)
    }

    @Test
    fun wifiListsStrongestFirst() {
        // Location and Wi-Fi state are granted so the Wi-Fi screen can read the shadow scan
        // results.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE)
        val wm = app.getSystemService(WifiManager::class.java)
        shadowOf(wm).setScanResults(listOf(
            ShadowScanResult.newInstance("Weak", "00:00:00:00:00:01", "", -80, 2412),
            ShadowScanResult.newInstance("Strong", "00:00:00:00:00:02", "", -40, 2412)))
        val a = open()
        click(a, "📶 Wi-Fi")
        val t = texts(a)
        // Strong (-40 dBm) must be listed above Weak (-80 dBm). indexOfFirst returns -1 for a
        // missing row, and the range 0 until index also rejects that case.
        assertTrue(t.indexOfFirst { it.startsWith("Strong") } in 0 until t.indexOfFirst { it.startsWith("Weak") })
    }

    @Test
    fun bluetoothShowsPairedAndFoundDevices() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val ad = app.getSystemService(BluetoothManager::class.java).adapter
        ad.enable()
        // A bonded device is expected to show with a ✓ prefix.
        val paired = ad.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Speaker") }
        shadowOf(ad).setBondedDevices(setOf(paired))
        val a = open()
        click(a, "🔵 Bluetooth")
        assertTrue(texts(a).contains("✓ Speaker"))
        val phone = ad.getRemoteDevice("66:77:88:99:AA:BB").also { shadowOf(it).setName("Phone") }
        // A discovery broadcast for an unbonded device; the open Bluetooth screen must add Phone
        // without the ✓ prefix.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone))
        idle()
        assertTrue(texts(a).contains("Phone"))
    }

    @Test
    fun usbScreenListsAndSelectingReturnsToKiosk() {
        val a = open()
        click(a, "💾 USB folder")
        // The test environment has no media folders, so the screen is expected to report that none
        // were found.
        waitFor { texts(a).any { it.startsWith("No media folders found") } }
        // Called directly with an empty path and the label All files. It must set the source mode
        // to usb and return to MainActivity.
        a.selectUsbFolder("", "All files")
        assertEquals("usb", prefs.sourceMode)
        assertEquals(MainActivity::class.java.name, started(a))
    }

    @Test
    fun dateTimeTicks() {
        val a = open()
        click(a, "🕒 Date & time")
        // A clock text in HH:mm:ss form must be present.
        assertTrue(texts(a).any { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })
        assertTrue(texts(a).any { it.contains("UTC") && it.contains("Auto time") })
    }

    @Test
    fun deviceOwnerOutcomeShownInDialog() {
        val a = open()
        click(a, "🛡 Device Owner")
        // The outcome arrives asynchronously, so the test waits for the dialog. In this
        // environment the test expects the failure form, whose message starts with ❌.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val msg = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(msg, msg.startsWith("❌"))
    }

    @Test
    fun mountRotationChoiceIsPending() {
        val a = open()
        click(a, "🔄 Mount rotation")
        // Choosing 180° stores the angle and also marks it as pending.
        click(a, "180° (upside down)")
        assertEquals(180, prefs.mountRotation)
        assertTrue(prefs.mountRotPending)
    }

    @Test
    fun backReturnsToFormAndServerExitCloses() {
        val a = open()
        click(a, "🕒 Date & time")
        click(a, "← Back")
        // The host field exists again only if Back rebuilt the setup form.
        assertTrue(a.findViewById<EditText>(R.id.etHost) != null)
        // A static entry point that must close the running SetupActivity; the idle below lets the
        // posted close run.
        SetupActivity.requestExitFromServer()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun crashScreenShowsTraceAndOpensSetup() {
        // The crash trace is passed to CrashActivity through its EXTRA_TRACE extra.
        val c = Robolectric.buildActivity(CrashActivity::class.java,
            Intent(app, CrashActivity::class.java).putExtra(CrashActivity.EXTRA_TRACE, "boom at X.kt:1")).setup().get()
        assertTrue(texts(c).contains("boom at X.kt:1"))
        // single() also asserts that the crash screen has exactly one button.
        views(c).filterIsInstance<Button>().single().performClick()
        assertEquals(SetupActivity::class.java.name, started(c))
    }
}
