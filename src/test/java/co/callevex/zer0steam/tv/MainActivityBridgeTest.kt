/*
 * The page's ZSApp bridge on the running kiosk: identity and licence, rotation and display,
 * touch map and keyboard, web tiles, auto-scroll, sleep, brightness/blank/kiosk,
 * reboot and uninstall, caches, device stats, screenshot. Gated calls answer the
 * configured server's page only.
 */
package co.callevex.zer0steam.tv

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

/**
 * Each test sets prefs through Kiosk.prefs before Kiosk.start, then calls ZSApp methods through
 * Kiosk.bridge, optionally as seen from another page URL.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityBridgeTest {
    /**
     * Runs after every test, including failed ones, so each test starts from a stopped kiosk.
     */
    @After fun end() = Kiosk.stop()

    /**
     * Makes KioskAdmin the device owner in the shadow DevicePolicyManager; used before start where
     * start-up behaviour depends on it, or after start to flip isOwner.
     */
    private fun owner() = shadowOf(Kiosk.app.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(Kiosk.app, KioskAdmin::class.java))

    @Test
    fun identityCallsAndTheOriginGate() {
        val p = Kiosk.prefs()
        p.devKey = "DK"; p.devlic = "LIC"
        val a = Kiosk.start().get()
        // a page from another origin (another host, or another port) gets nothing from gated calls
        for (page in listOf("http://127.0.0.2:9/", "http://127.0.0.1:8080/", "https://127.0.0.1:9/")) {
            val b = Kiosk.bridge(a, page)
            // setHwid is gated as well: the stored hwid stays blank.
            b.setHwid("X")
            assertEquals("", p.hwid)
            assertEquals("", b.devKey()); assertEquals("", b.devlic()); assertEquals("", b.hwInfo())
            // Each gated call answers with its own refusal value rather than throwing.
            assertEquals("untrusted", b.uninstallSelf())
            assertEquals("{\"cleared\":0}", b.clearCache())
            assertEquals("ERR:UNTRUSTED", b.edgeStart("{}"))
        }
        val b = Kiosk.bridge(a)
        b.setHwid("HW-1")
        assertEquals("HW-1", b.hwid())
        assertEquals("DK", b.devKey()); assertEquals("LIC", b.devlic())
        assertFalse(b.licenseOk())            // the check stays in force: LIC is no key
        assertEquals("1.0", b.appVersion())
        // hwInfo reports the SDK level the test runs on.
        assertEquals(35, JSONObject(b.hwInfo()).getInt("sdk"))
        // Robolectric's clock stands still unless the looper is idled, so uptimeMs equals
        // elapsedRealtime exactly.
        assertEquals(SystemClock.elapsedRealtime(), b.uptimeMs().toLong())
        assertFalse(b.isOwner())
        owner()
        assertTrue(b.isOwner())
        // alive() sets _aliveSinceLoad, read here by reflection.
        b.alive()
        assertTrue(Kiosk.field<Boolean>(a, "_aliveSinceLoad"))
    }

    @Test
    fun rotationAndDisplayCalls() {
        val p = Kiosk.prefs()
        // The mark is taken before start, so suSince(mark) holds only root commands run during
        // this test.
        val mark = Kiosk.suMark()
        val a = Kiosk.start().get()
        val b = Kiosk.bridge(a)
        b.setScreenRotation(180); assertEquals(180, p.screenRotation)
        // Setting the mount rotation through the bridge also clears mountRotPending.
        b.setMountRotation(270); assertEquals(270, p.mountRotation); assertFalse(p.mountRotPending)
        b.setSysMount(90); assertEquals(90, p.sysMount)
        assertEquals(90, JSONObject(b.sysMountInfo()).getInt("want"))
        b.setSysMount(45); assertEquals(-1, p.sysMount)     // not a mount angle: released
        // A display orientation of 90 requests portrait, is kept as nativeRotation and resets
        // screenRotation to 0.
        b.setDisplayOrientation(90)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertEquals(90, p.nativeRotation); assertEquals(0, p.screenRotation)
        // Takes effect only after the looper runs: requested orientation goes back to unspecified,
        // nativeRotation to 0 and the keyboard mode to system.
        b.setNativeScreen(true)
        Kiosk.idle()
        assertTrue(p.nativeScreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        assertEquals(0, p.nativeRotation)
        assertEquals("system", ZsKeyboard.mode(a))
        // "huge" is no WxH mode, so dispMode is cleared rather than kept.
        b.setDisplayMode("huge"); assertEquals("", p.dispMode)
        b.setDisplayMode("1920x1080"); assertEquals("1920x1080", p.dispMode)
        assertEquals("1920x1080", JSONObject(b.displayModes()).getString("want"))
        assertEquals(0, b.displayRotation())
        // with the native screen on, a mount angle turns the system orientation
        b.setSysMount(90); Kiosk.idle()
        // Mount angle to orientation: 90 → reverse portrait, 270 → portrait, 180 → reverse
        // landscape, 0 → landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, a.requestedOrientation)
        b.setSysMount(270); Kiosk.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        b.setSysMount(180); Kiosk.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.requestedOrientation)
        b.setSysMount(0); Kiosk.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        b.setNativeScreen(false)
        // hardware rotation goes through root; the stand-in cannot really set the property
        b.setHwRotation(90)
        // The root command runs off the main thread, so the test waits for the status to become
        // "failed".
        Kiosk.until("hw rotation") { p.hwStatus == "failed" }
        assertTrue(Kiosk.suSince(mark).contains("-c setprop persist.sys.hwrotation 90"))
        val hw = JSONObject(b.hwRotationInfo())
        assertEquals(90, hw.getInt("want")); assertEquals(1, hw.getInt("root")); assertEquals("failed", hw.getString("status"))
    }

    @Test
    fun touchMapAndKeyboardCalls() {
        Kiosk.prefs()
        val a = Kiosk.start().get()
        val b = Kiosk.bridge(a)
        b.setTouchMap("r90")
        // touchInfo is passed as the assertion message, so a failure shows the whole JSON.
        assertTrue(b.touchInfo(), b.touchInfo().startsWith("{\"map\":\"r90\",\"src\":\"console\""))
        // An unknown map name is ignored and r90 stays in force.
        b.setTouchMap("bogus")
        assertTrue(b.touchInfo().startsWith("{\"map\":\"r90\""))
        // "system" keeps the IME; "auto" with a touch map blocks it for the kiosk keyboard
        fun imeBlocked() = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM != 0
        b.setKeyboardMode("system"); Kiosk.idle(600)
        assertEquals("system", ZsKeyboard.mode(a)); assertFalse(imeBlocked())
        // An unknown mode falls back to auto; with the r90 touch map still set, the IME is
        // blocked.
        b.setKeyboardMode("anything"); Kiosk.idle(600)
        assertEquals("auto", ZsKeyboard.mode(a)); assertTrue(imeBlocked())
        // the kiosk keyboard on a number field: holding backspace, then a second finger on 1
        val field = EditText(a).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText("123456"); setSelection(6) }
        a.findViewById<ViewGroup>(android.R.id.content).addView(field)
        field.requestFocus(); shadowOf(a).setCurrentFocus(field); Kiosk.idle(600)
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // first() throws if no KbView is in the window, for example if the kiosk keyboard did not
        // open on focus.
        val kb = all(a.window.decorView).first { it.javaClass.simpleName == "KbView" }
        // Touch coordinates below are in this 600x500 frame. For example, (500, 350) lies in row 4
        // of five 100 px rows and in the last of three 200 px columns.
        kb.layout(0, 0, 600, 500); kb.draw(Canvas(Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888)))
        // Builds a MotionEvent with one pointer per x,y pair, pointer ids 0, 1, … in order.
        fun touch(action: Int, vararg xy: Float) = kb.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy.size / 2,
            Array(xy.size / 2) { MotionEvent.PointerProperties().apply { id = it } },
            Array(xy.size / 2) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(MotionEvent.ACTION_DOWN, 500f, 350f)                       // ⌫ (row 4 of 5, last of 3)
        // The action carries pointer index 1, so the second pair (100, 50) is the new finger.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500f, 350f, 100f, 50f)
        Kiosk.idle(1_000)
        assertEquals("12345", field.text.toString())                     // no repeat once 1 is touched
        b.setTouchMap("none")
        val decor = a.window.decorView as android.view.ViewGroup
        val n = decor.childCount
        // The overlay is added straight to the decor view, so the child count grows by one.
        b.startTouchCalib()
        Kiosk.idle()
        assertEquals(n + 1, decor.childCount)     // the calibration overlay
        // the kiosk goes while the overlay shows: the next kiosk can calibrate again
        Kiosk.stop()
        val a2 = Kiosk.start().get()
        val decor2 = a2.window.decorView as android.view.ViewGroup
        val n2 = decor2.childCount
        Kiosk.bridge(a2).startTouchCalib(); Kiosk.idle()
        assertEquals(n2 + 1, decor2.childCount)
    }

    @Test
    fun webTilesArePlacedOnTheWebLayerAndRemoved() {
        Kiosk.prefs()
        val a = Kiosk.start().get()
        // webLayer is private and read by reflection.
        val layer = Kiosk.field<FrameLayout>(a, "webLayer")
        val b = Kiosk.bridge(a)
        b.webShow("a", """{"x":10,"y":20,"w":400,"h":200,"rot":90}""", "http://127.0.0.1:9/a")
        // This 4x4 tile gets no view: only tile "a" is in the layer after idling.
        b.webShow("tiny", """{"x":0,"y":0,"w":4,"h":4}""", "http://127.0.0.1:9/t")
        Kiosk.idle()
        assertEquals(1, layer.childCount)
        val v = layer.getChildAt(0) as WebView
        val lp = v.layoutParams as FrameLayout.LayoutParams
        // 400x200 turned 90° becomes a 200x400 view centred on the rect's centre (210,120).
        assertEquals(listOf(200, 400, 110, -80), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        assertEquals(90f, v.rotation)
        assertEquals("http://127.0.0.1:9/a", shadowOf(v).lastLoadedUrl)
        // Same id and URL with a new rect: the existing WebView is kept.
        b.webShow("a", """{"x":0,"y":0,"w":300,"h":100}""", "http://127.0.0.1:9/a")
        Kiosk.idle()
        assertSame(v, layer.getChildAt(0))                // same URL: the tile is only moved
        // A new URL for "a" replaces its view, and "b" adds a second one.
        b.webShow("a", """{"x":0,"y":0,"w":300,"h":100}""", "http://127.0.0.1:9/b")
        b.webShow("b", """{"x":0,"y":100,"w":300,"h":100}""", "http://127.0.0.1:9/c")
        Kiosk.idle()
        assertEquals(2, layer.childCount)
        assertNotSame(v, layer.getChildAt(0))
        // A page from another origin is refused, so both tiles stay.
        Kiosk.bridge(a, "http://127.0.0.2:9/").webHideAll(); Kiosk.idle()
        assertEquals(2, layer.childCount)                 // another origin hides nothing
        Kiosk.bridge(a).webHide("a"); Kiosk.idle()
        assertEquals(1, layer.childCount)
        Kiosk.bridge(a).webHideAll(); Kiosk.idle()
        assertEquals(0, layer.childCount)
    }

    @Test
    fun captureScreenPostsJpegToTheServer() {
        val shots = LinkedBlockingQueue<Pair<String, ByteArray>>()
        // Port 0 takes a free port, read back from srv.address for the prefs host.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/tv/screenshot") { ex ->
                shots.add(ex.requestURI.query + " " + ex.requestHeaders.getFirst("Content-Type") to ex.requestBody.readBytes())
                // 200 with length -1 sends no body; close() ends the exchange.
                ex.sendResponseHeaders(200, -1); ex.close()
            }
            start()
        }
        try {
            // The upload carries this hwid as its query string.
            Kiosk.prefs("127.0.0.1:${srv.address.port}").hwid = "HW-1"
            val a = Kiosk.start().get()
            Kiosk.bridge(a).captureScreen(100, 70)
            var shot: Pair<String, ByteArray>? = null
            Kiosk.until("screenshot posted") { shot = shots.poll(); shot != null }
            assertEquals("hwid=HW-1 image/jpeg", shot!!.first)
            // The JPEG is decoded to check its width of 100.
            assertEquals(100, ImageIO.read(ByteArrayInputStream(shot!!.second)).width)
        } finally { srv.stop(0) }
    }

    @Test
    fun autoScrollDragsOnlyAfterIdle() {
        Kiosk.prefs()
        val a = Kiosk.start().get()
        val moves = Collections.synchronizedList(ArrayList<Int>())
        // Returning false lets the WebView still handle each event; only the masked action is
        // recorded.
        a.web.setOnTouchListener { _, ev -> moves.add(ev.actionMasked); false }
        // Robolectric's WebView never takes a frame from layout: give it one
        ReflectionHelpers.setField(a.web, "mRight", 1000); ReflectionHelpers.setField(a.web, "mBottom", 600)
        Kiosk.bridge(a).webAutoScroll(true, 2, 3, false, 0.0, 0.0, 1.0, 1.0, 0)
        Kiosk.idle(2_500)
        assertTrue(moves.isEmpty())                       // 2 s after the start: not idle for 3 s yet
        Kiosk.idle(2_000)
        assertEquals(MotionEvent.ACTION_DOWN, moves.first())
        assertEquals(MotionEvent.ACTION_UP, moves.last())
        assertEquals(14, moves.size)                      // down, 12 moves, up
        // a user touch restarts the idle wait
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        moves.clear()
        Kiosk.idle(2_000)
        assertTrue(moves.isEmpty())
        // 4 s after the touch the 3 s idle wait has passed again and a full drag of 14 events
        // follows.
        Kiosk.idle(2_000)
        assertEquals(14, moves.size)
        Kiosk.bridge(a).webAutoScroll(false, 2, 3, false, 0.0, 0.0, 1.0, 1.0, 0)
        moves.clear()
        // With auto-scroll off, 10 s of looper time bring no drag.
        Kiosk.idle(10_000)
        assertTrue(moves.isEmpty())
    }

    @Test
    fun sleepWakesByRequestTimerAndAlarm() {
        val p = Kiosk.prefs()
        p.sleepMark = true; p.sleepCrashes = 1      // the last run died asleep
        val a = Kiosk.start().get()
        // Start sees the last run marked asleep, counts one more sleep crash and sets
        // sleepDeepOff.
        assertEquals(2, p.sleepCrashes); assertTrue(p.sleepDeepOff)    // boot restore
        val b = Kiosk.bridge(a)
        // The controller is non-null once the kiosk has started.
        val sl = SleepController.active!!
        fun blank() = Kiosk.field<View?>(a, "blankView")
        b.screenSleep(true); Kiosk.idle()
        assertTrue(JSONObject(b.sleepCaps()).getBoolean("sleeping"))
        assertNotNull(blank())
        // Waking needs looper time before the blank view is gone.
        b.screenSleep(false); Kiosk.idle(2_000)
        assertFalse(sl.sleeping); assertNull(blank())
        // sleepTest(5) sleeps now and wakes after 5 s: still asleep at 4 s, awake at 5.1 s.
        b.sleepTest(5); Kiosk.idle()
        assertTrue(sl.sleeping)
        Kiosk.idle(4_000); assertTrue(sl.sleeping)
        Kiosk.idle(1_100); assertFalse(sl.sleeping)  // the timer wakes it
        // the wake alarm reaches the controller through WakeReceiver
        b.screenSleep2(true, (System.currentTimeMillis() + 60_000).toString()); Kiosk.idle()
        val am = shadowOf(a.getSystemService(AlarmManager::class.java))
        // Picks the wake alarm by its action and delivers its intent by hand, as no alarm fires in
        // this test.
        val pi = am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.action == WakeReceiver.ACTION }.operation
        WakeReceiver().onReceive(a, shadowOf(pi).savedIntent)
        Kiosk.idle(); assertTrue(sl.sleeping)       // more than 30 s early: re-armed
        b.screenSleep2(true, (System.currentTimeMillis() + 20_000).toString()); Kiosk.idle()
        // 20 s ahead is within the 30 s margin, so this delivery wakes it.
        WakeReceiver().onReceive(a, shadowOf(pi).savedIntent)
        Kiosk.idle(); assertFalse(sl.sleeping)
        // A wake time already in the past.
        b.screenSleep2(true, (System.currentTimeMillis() - 1_000).toString()); Kiosk.idle()
        assertTrue(sl.sleeping)
        Kiosk.idle(3_100); assertFalse(sl.sleeping)  // a wake time already past: woken after 3 s
        // an untrusted page cannot sleep the screen
        Kiosk.bridge(a, "http://127.0.0.2:9/").screenSleep(true)
        assertFalse(sl.sleeping)
    }

    @Test
    fun brightnessBlankAndKiosk() {
        val p = Kiosk.prefs()
        // Device owner before start, so the kiosk enters lock task at start-up.
        owner()
        val a = Kiosk.start().get()
        val am = a.getSystemService(ActivityManager::class.java)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        val b = Kiosk.bridge(a)
        // Brightness 30 gives an overlay alpha of 0.7 (1 − 30/100) and a window brightness of 0.3.
        b.setBrightness(30); Kiosk.idle()
        assertEquals(0.7f, a.dimOverlay!!.alpha, 0.01f); assertEquals(View.VISIBLE, a.dimOverlay!!.visibility)
        assertEquals(0.3f, a.window.attributes.screenBrightness, 0.01f)
        // Above 100 the overlay is hidden and screenBrightness goes back to -1, the system
        // default.
        b.setBrightness(150); Kiosk.idle()
        assertEquals(View.GONE, a.dimOverlay!!.visibility); assertEquals(-1f, a.window.attributes.screenBrightness)
        // The black view is added as the last child of the web view's parent, so it covers
        // everything there.
        b.blank(true)
        val root = a.web.parent as android.view.ViewGroup
        val black = Kiosk.field<View>(a, "blankView")
        assertEquals(black, root.getChildAt(root.childCount - 1))
        b.blank(false); assertNull(Kiosk.field<View?>(a, "blankView"))
        b.setKiosk(false)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        // Leaving kiosk holds relaunches about 30 minutes; 29 leaves room for time spent in the
        // test.
        assertTrue(p.relaunchHoldUntil > System.currentTimeMillis() + 29 * 60_000L)
        b.setKiosk(true)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    }

    @Test
    @Config(shadows = [DpmCalls::class])
    fun rebootOnlyAsOwnerAndUninstallSelfTriesRootThenTheSystemDialog() {
        val p = Kiosk.prefs()
        val mark = Kiosk.suMark()
        DpmCalls.calls.clear()
        val a = Kiosk.start().get()
        val b = Kiosk.bridge(a)
        b.reboot(); Kiosk.idle()
        // Not owner, so reboot is never asked of DevicePolicyManager.
        assertEquals(listOf<String>(), DpmCalls.calls)     // not owner: no reboot
        // Empties the started-activity queue, so the delete intent waited for next is the one
        // uninstallSelf starts.
        Kiosk.drainStarted()
        assertEquals("ok", b.uninstallSelf())
        var del: Intent? = null
        Kiosk.until("system uninstall dialog") { del = Kiosk.started(); del?.action == Intent.ACTION_DELETE }
        assertEquals("package:co.callevex.zer0steam.tv", del!!.dataString)
        assertTrue(Kiosk.suSince(mark).contains("-c pm uninstall co.callevex.zer0steam.tv"))
        // After uninstallSelf relaunches are held for more than 50 minutes.
        assertTrue(p.relaunchHoldUntil > System.currentTimeMillis() + 50 * 60_000L)
        owner()
        b.reboot(); Kiosk.idle()
        assertEquals(listOf("reboot " + KioskAdmin::class.java.name), DpmCalls.calls)
    }

    @Test
    fun cachesAnswerThroughTheBridge() {
        val hits = Collections.synchronizedList(ArrayList<String>())
        // 3000 bytes; cachedBytes must report exactly this length.
        val media = ByteArray(3000) { it.toByte() }
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // One context for every path: only /media/a.mp4 is served, everything else gets 404,
            // and each requested path is recorded.
            createContext("/") { ex ->
                hits.add(ex.requestURI.path)
                val body = if (ex.requestURI.path == "/media/a.mp4") media else null
                if (body == null) ex.sendResponseHeaders(404, -1)
                else { ex.responseHeaders.add("Content-Type", "video/mp4"); ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
                ex.close()
            }
            start()
        }
        try {
            val p = Kiosk.prefs("127.0.0.1:${srv.address.port}")
            val a = Kiosk.start().get()
            // StatFs for the cache folder reports 100000 blocks total, free and available.
            ShadowStatFs.registerStats(File(a.filesDir, "media-cache"), 100_000, 100_000, 100_000)
            val b = Kiosk.bridge(a)
            val url = p.baseUrl() + "/media/a.mp4"
            // Only the /media/ URL is fetched; /other/x is never requested.
            b.precache("[\"$url\", \"${p.baseUrl()}/other/x\"]")
            Kiosk.until("cached") { b.isCached(url) }
            assertEquals("3000", b.cachedBytes(url))
            b.setCacheLimit(50)
            assertEquals(50, p.cacheLimitMB)
            Kiosk.idle(6_000)                        // the media server binds after 1.5 s uptime
            val port = b.localServerPort()
            assertTrue(port > 0)
            // A cached URL maps to a /c/ path on the local media server's port.
            assertTrue(b.localMediaUrl(url).startsWith("http://127.0.0.1:$port/c/"))
            val st = JSONObject(b.cacheStats())
            assertEquals(1, st.getInt("files")); assertEquals(50, st.getInt("limitMB"))
            // Caching an HTML package first asks for _manifest.json in its folder.
            b.cacheHtmlPkg(p.baseUrl() + "/html/p1/")
            Kiosk.until("package manifest asked") { hits.contains("/html/p1/_manifest.json") }
            // Clearing removes at least the cached media file.
            assertTrue(JSONObject(b.clearCache()).getInt("cleared") >= 1)
            assertFalse(b.isCached(url))
            assertFalse(hits.contains("/other/x"))
        } finally { srv.stop(0) }
    }

    @Test
    fun deviceStatsAndCapabilityFlags() {
        Kiosk.prefs()
        val a = Kiosk.start().get()
        val b = Kiosk.bridge(a)
        // Stats are filled in asynchronously, so the test waits for the cores key.
        Kiosk.until("stats") { b.deviceStats().contains("\"cores\"") }
        val s = JSONObject(b.deviceStats())
        assertEquals(Runtime.getRuntime().availableProcessors(), s.getInt("cores"))
        assertTrue(s.has("memPct") && s.has("gpuPct") && s.has("io"))
        assertTrue(b.hasSysMount() && b.hasNativeRotate() && b.hasNativeScreen() && b.hasNativeShot() && b.hasPkgCache())
        // hasAutoSetup is the one capability flag that is false here.
        assertFalse(b.hasAutoSetup())
    }
}

/** DevicePolicyManager as Robolectric shadows it, plus a record of the calls it leaves out (reboot, setTime). */
@Implements(DevicePolicyManager::class)
class DpmCalls : ShadowDevicePolicyManager() {
    /**
     * Records the admin class instead of rebooting.
     */
    @Implementation fun reboot(admin: ComponentName) { calls += "reboot " + admin.className }
    @Implementation fun setTime(admin: ComponentName, millis: Long): Boolean { calls += "setTime $millis"; return true }

    /**
     * Shared by every shadow instance and kept across tests, so a test must clear it before use;
     * synchronized because calls may come from other threads.
     */
    companion object { val calls: MutableList<String> = Collections.synchronizedList(ArrayList()) }
}
