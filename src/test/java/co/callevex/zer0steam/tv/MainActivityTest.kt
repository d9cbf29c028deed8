/*
 * Kiosk launch, page keep-alive, USB source, hidden setup entries and info panel,
 * leave guard and start at boot:
 * MainActivity as the launcher starts it, with the Prefs each test sets. Kiosk holds the steps the
 * other MainActivity*Test files share.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Shared steps: Prefs, start, the page's ZSApp bridge, the looper, the su stand-in's log. */
object Kiosk {
    /**
     * The Robolectric application of the current test; every helper below reads Prefs and shadows
     * through it.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Configured for a server on loopback (port 9 answers nothing unless a test serves it). */
    fun prefs(host: String = "127.0.0.1:9") = Prefs(app).apply { this.host = host; token = "tk1" }

    /**
     * Controllers created by start(), kept so that stop() can tear them down after each test.
     */
    private val running = ArrayList<ActivityController<MainActivity>>()

    /**
     * setup() drives create, start, resume and visible, so the returned activity has already built
     * its screen and loaded its page.
     */
    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { running += it }

    /** Destroys what start() started, so no heartbeat or timer reaches the next test (call from @After). */
    fun stop() {
        // Each step runs in its own runCatching, so a failing pause or stop still lets destroy
        // run, and one failing controller does not skip the others.
        running.forEach { c -> runCatching { c.pause().stop() }; runCatching { c.destroy() } }
        running.clear()
    }

    /** ZSApp as `web` registered it, after `page` started loading (the kiosk page by default). */
    fun bridge(a: MainActivity, page: String = Prefs(a).buildUrl()): MainActivity.ZSBridge {
        // Fires onPageStarted on the current web's client before looking up the interface; the
        // cast throws if something other than a ZSBridge is registered under "ZSApp".
        shadowOf(a.web).webViewClient.onPageStarted(a.web, page, null)
        return shadowOf(a.web).getJavascriptInterface("ZSApp") as MainActivity.ZSBridge
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due by then; with 0 it
     * runs only the tasks already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until cond holds (background threads report through it). */
    fun until(what: String, sec: Int = 20, cond: () -> Boolean) {
        // The deadline uses the wall clock, not the looper clock, because the background threads
        // run in real time; with the default 20 s there are up to about a thousand rounds of idle
        // plus a 20 ms sleep.
        val end = System.currentTimeMillis() + sec * 1000L
        while (!cond()) {
            // check throws IllegalStateException with "timed out waiting for <what>" once the
            // deadline has passed.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(); Thread.sleep(20)
        }
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses; the unchecked
     * cast means a wrong T fails where the value is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(o: Any, name: String): T =
        o.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(o) as T

    /**
     * Pops the next intent from the started-activity queue, so each call consumes one launch; null
     * means the queue is empty.
     */
    fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Empties the queue, so later checks see only launches made after this call.
     */
    fun drainStarted() { while (started() != null) Unit }

    /**
     * The path comes from ZS_SU_LOG when set, otherwise target/su.log relative to the working
     * directory.
     */
    private val suLog get() = File(System.getenv("ZS_SU_LOG") ?: "target/su.log")
    fun suMark(): Long = suLog.length()
    /**
     * The mark is a byte length but drop() skips characters, so the two line up while the log is
     * single-byte text; with no log file the result is "".
     */
    fun suSince(mark: Long): String = if (!suLog.exists()) "" else suLog.readText().drop(mark.toInt())

    /**
     * A main-frame GET without a gesture or redirect, enough for the page-error callbacks to treat
     * the request as the page itself.
     */
    fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun end() = Kiosk.stop()

    /**
     * The status overlay, read from a field that is not public.
     */
    private fun overlay(a: MainActivity) = Kiosk.field<TextView>(a, "overlay")

    @Test
    fun configuredLaunchStacksLayersAndLoadsPageWithTokenCookie() {
        val p = Kiosk.prefs()
        val a = Kiosk.start().get()
        // The page URL is the base plus "/?token=" and the token that prefs() stored.
        assertEquals("http://127.0.0.1:9/?token=tk1", shadowOf(a.web).lastLoadedUrl)
        // The token is also set as the ztv cookie for the base URL.
        assertEquals("ztv=tk1", CookieManager.getInstance().getCookie(p.baseUrl()))
        val root = a.web.parent as FrameLayout
        // web, camera layer, web layer, USB player, status overlay, dim veil, two corners
        assertEquals(8, root.childCount)
        assertEquals(a.web, root.getChildAt(0))
        assertTrue(SleepController.active != null)
    }

    @Test
    fun unconfiguredLaunchHandsOffToDiscovery() {
        // No Prefs are set, so the kiosk is not configured: it launches DiscoverActivity and
        // finishes itself.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(DiscoverActivity::class.java.name, Kiosk.started()?.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun setupFailureShowsReadableTrace() {
        Kiosk.prefs()
        // a stored value of the wrong type makes the screen build throw
        Kiosk.app.getSharedPreferences("zer0steam_tv", 0).edit().putString("keepAwake", "yes").commit()
        // Only create() runs, because the screen build fails there; the error screen is a
        // ScrollView holding one TextView.
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val sv = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
        val text = (sv.getChildAt(0) as TextView).text.toString()
        assertTrue(text, text.startsWith("zer0-steam TV") && text.contains("ClassCastException"))
    }

    @Test
    fun mainFrameErrorShowsOverlayAndRetriesFromCache() {
        val p = Kiosk.prefs()
        val a = Kiosk.start().get()
        val w = a.web
        val cl = shadowOf(w).webViewClient
        cl.onPageStarted(w, p.buildUrl(), null)
        // A null error is enough for the main-frame path; the overlay shows after onPageFinished.
        cl.onReceivedError(w, Kiosk.mainFrame(p.buildUrl()), null)
        cl.onPageFinished(w, p.buildUrl())
        assertEquals(View.VISIBLE, overlay(a).visibility)
        assertTrue(overlay(a).text.contains(p.buildUrl()))
        w.loadUrl("about:blank")
        // The retry is due 5 s after the error: at 4.9 s the page is still blank, and by 5.1 s it
        // is reloaded with the cache-first mode.
        Kiosk.idle(4_900)
        assertEquals("about:blank", shadowOf(w).lastLoadedUrl)
        Kiosk.idle(200)
        assertEquals(p.buildUrl(), shadowOf(w).lastLoadedUrl)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, w.settings.cacheMode)
        // a clean load hides the overlay again
        cl.onPageStarted(w, p.buildUrl(), null)
        cl.onPageFinished(w, p.buildUrl())
        assertEquals(View.GONE, overlay(a).visibility)
    }

    @Test
    fun mainFrame401ReloadsAtMostOncePerMinute() {
        val p = Kiosk.prefs()
        val a = Kiosk.start().get()
        val w = a.web
        val r401 = WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null)
        // Loads a blank page, reports a 401 for the page URL and runs 1.1 s of the looper; the
        // result is the page URL only if the kiosk reloaded.
        fun hit401(): String? {
            w.loadUrl("about:blank")
            shadowOf(w).webViewClient.onReceivedHttpError(w, Kiosk.mainFrame(p.buildUrl()), r401)
            Kiosk.idle(1_100)
            return shadowOf(w).lastLoadedUrl
        }
        // Timeline: the reload at boot blocks the 401 at about 1 s; the one at about 61 s reloads;
        // at about 67 s it is blocked again, only about 6 s later; at about 123 s, more than 60 s
        // on, it reloads.
        assertEquals("about:blank", hit401())      // less than 60 s since the last reload (boot)
        Kiosk.idle(60_000)
        assertEquals(p.buildUrl(), hit401())
        Kiosk.idle(5_000)
        assertEquals("about:blank", hit401())
        Kiosk.idle(55_000)
        assertEquals(p.buildUrl(), hit401())
    }

    @Test
    fun rendererLossReplacesWebViewUntilTheSixthLoss() {
        val p = Kiosk.prefs()
        val a = Kiosk.start().get()
        val old = a.web
        // Returning true marks the loss as handled; the old view is destroyed and a new one takes
        // index 0, reloads the page and registers the bridge again.
        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, null))
        assertNotSame(old, a.web)
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertEquals(a.web, (a.web.parent as ViewGroup).getChildAt(0))
        assertEquals(p.buildUrl(), shadowOf(a.web).lastLoadedUrl)
        assertTrue(shadowOf(a.web).getJavascriptInterface("ZSApp") is MainActivity.ZSBridge)
        // Five more losses make six in total, at which point the overlay reports the renderer
        // instead of replacing the view again.
        repeat(5) { shadowOf(a.web).webViewClient.onRenderProcessGone(a.web, null) }
        assertTrue(overlay(a).text.contains("WebView renderer"))
    }

    @Test
    fun networkBackReloadsAfterGrace() {
        val p = Kiosk.prefs()
        val cm = Kiosk.app.getSystemService(ConnectivityManager::class.java)
        // The active network is given the INTERNET capability so that the kiosk starts out seeing
        // a usable connection.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val a = Kiosk.start().get()
        Kiosk.idle(30_000)
        a.web.loadUrl("about:blank")
        // Calls every network callback the kiosk registered, as if the network had come back.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // At 40 s the page has not been reloaded; by 55 s it has, consistent with a 45 s grace
        // period.
        Kiosk.idle(40_000)
        assertEquals("about:blank", shadowOf(a.web).lastLoadedUrl)   // the page gets 45 s to recover
        Kiosk.idle(15_000)
        assertEquals(p.buildUrl(), shadowOf(a.web).lastLoadedUrl)
        assertEquals(a.getString(R.string.reconnecting), overlay(a).text.toString())
    }

    @Test
    fun hiddenEntriesOpenSetupWithHoldAndCornerTapTogglesInfo() {
        val p = Kiosk.prefs()
        val a = Kiosk.start().get()
        // Discards the launches made during start-up, so opened() sees only the hidden entries.
        Kiosk.drainStarted()
        fun opened() = Kiosk.started()?.component?.className == SetupActivity::class.java.name
        val cornerL = Kiosk.field<View>(a, "cornerL")
        // A long press opens Setup at once and holds off relaunch for more than 29 minutes.
        assertTrue(cornerL.performLongClick())
        assertTrue(opened())
        assertTrue(p.relaunchHoldUntil > System.currentTimeMillis() + 29 * 60_000L)
        // Four clicks do nothing; the fifth opens Setup.
        repeat(4) { cornerL.performClick() }
        assertNull(Kiosk.started())
        cornerL.performClick()
        assertTrue(opened())
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // Two Back presses do nothing; the third opens Setup, and Menu opens it with a single
        // press.
        a.dispatchKeyEvent(back); a.dispatchKeyEvent(back)
        assertNull(Kiosk.started())
        a.dispatchKeyEvent(back)
        assertTrue(opened())
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertTrue(opened())
        // real touches at the top-right corner: the first opens the info panel, the second closes it
        val cornerR = Kiosk.field<View>(a, "cornerR")
        fun tapCorner() {
            // Taps the centre of the corner in window coordinates through the activity, so the
            // touch goes through normal hit-testing rather than calling the view directly.
            val xy = IntArray(2).also { cornerR.getLocationInWindow(it) }
            val x = xy[0] + cornerR.width / 2f; val y = xy[1] + cornerR.height / 2f
            val t = SystemClock.uptimeMillis()
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            Kiosk.idle()
        }
        tapCorner()
        val info = Kiosk.field<TextView?>(a, "infoView")!!
        assertTrue(info.text.contains("Server: http://127.0.0.1:9"))
        assertTrue(info.isShown)
        tapCorner()
        // The second tap removes the panel from its parent and clears the field.
        assertNull(info.parent)
        assertNull(Kiosk.field<TextView?>(a, "infoView"))
        // with the screen turned 90°, the setup corner moves to the top
        Kiosk.bridge(a).setScreenRotation(90)
        assertEquals(Gravity.TOP or Gravity.START, (cornerL.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun usbMountShowsBadgeAndAnEmptyDriveHasNoFolderToPick() {
        Kiosk.prefs()
        val a = Kiosk.start().get()
        val root = a.web.parent as FrameLayout
        val n = root.childCount
        // A mount broadcast for a path with no media files on it.
        a.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/usb0")))
        // The badge is added as the new last child of the root once 1.5 s have passed.
        Kiosk.idle(1_500)
        assertEquals("USB เชื่อมต่อแล้ว (ไม่พบไฟล์สื่อ)", (root.getChildAt(n) as TextView).text.toString())
        Kiosk.idle(8_000)
        assertEquals(n, root.childCount)                  // the badge goes by itself
        // the source menu (long press on the right corner) opens the folder picker
        Kiosk.field<View>(a, "cornerR").performLongClick()
        // Item 2 of the source menu opens the folder picker; with no folders the scan ends in a
        // toast, so the looper is pumped until it appears.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        Kiosk.until("no-folders toast") { ShadowToast.getTextOfLatestToast() == "ไม่พบโฟลเดอร์ที่มีสื่อใน USB" }
    }

    @Test
    @Config(shadows = [ExternalVolumes::class])
    fun usbDriveWithImagesIsCountedPickedPlayedAndLeftOnUnmount() {
        val p = Kiosk.prefs()
        // The first added dir stands for primary storage and the second for the drive;
        // ExternalVolumes lets both be reported as volumes.
        ShadowEnvironment.addExternalDir("sdcard")                // primary storage
        val usb = ShadowEnvironment.addExternalDir("usb0")        // the drive, a second volume
        // Writes a w×10 PNG, so that the width shown in the player identifies which file is on
        // screen.
        fun png(path: String, w: Int) = File(usb, path).also { it.parentFile!!.mkdirs()
            ImageIO.write(BufferedImage(w, 10, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Three images in two folders give the count of 3 in the badge.
        png("Photos/a.png", 40); png("Photos/b.png", 20); png("Trip/c.png", 30)
        val a = Kiosk.start().get()
        val root = a.web.parent as FrameLayout
        val n = root.childCount
        a.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)))
        Kiosk.idle(1_500)
        assertEquals("USB เชื่อมต่อแล้ว · สื่อ 3 ไฟล์ — เปิดเมนู Source เพื่อเล่น", (root.getChildAt(n) as TextView).text.toString())
        // source menu -> folder picker -> "/Photos"
        Kiosk.field<View>(a, "cornerR").performLongClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(menu).clickOnItem(2)
        Kiosk.until("folder picker") { ShadowAlertDialog.getLatestAlertDialog() !== menu }
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The picker lists the whole drive first, then each folder that holds media.
        assertEquals(listOf("ทุกไฟล์ (ทั้ง USB)", "/Photos", "/Trip"), picker.items.map { it.toString() })
        // Item 1 is /Photos, which switches the source mode to "usb".
        picker.clickOnItem(1)
        Kiosk.idle()
        assertEquals("usb", p.sourceMode)
        val player = Kiosk.field<UsbPlayerView>(a, "usbPlayer")
        fun shown() = ((player.getChildAt(0) as ImageView).drawable as? BitmapDrawable)?.bitmap?.width
        assertEquals(View.VISIBLE, player.visibility)
        // a.png (width 40) is shown first; after usbImageSec seconds b.png (width 20) follows.
        assertEquals(40, shown())
        Kiosk.idle(p.usbImageSec * 1000L)
        assertEquals(20, shown())                                    // the slideshow's turn
        // unmounting goes back to the server page
        a.web.loadUrl("about:blank")
        a.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)))
        Kiosk.idle(2_600)
        assertEquals(View.GONE, player.visibility)
        assertEquals("server", p.sourceMode)
        assertEquals(p.buildUrl(), shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun bootBroadcastStartsBootServiceOnlyWithAutostart() {
        val p = Kiosk.prefs()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // With autostart at its stored default, a boot broadcast starts BootService.
        Kiosk.app.sendBroadcast(boot); Kiosk.idle()
        assertEquals(BootService::class.java.name, shadowOf(Kiosk.app).nextStartedService?.component?.className)
        p.autostart = false
        Kiosk.app.sendBroadcast(boot); Kiosk.idle()
        // The earlier start has already been popped, so null means this broadcast started nothing.
        assertNull(shadowOf(Kiosk.app).nextStartedService)
    }

    @Test
    fun leavingStartsBootServiceWhichBringsKioskBack() {
        Kiosk.prefs()
        val c = Kiosk.start()
        // Leaving the kiosk makes it start BootService.
        c.userLeaving()
        val svc = shadowOf(Kiosk.app).nextStartedService
        assertEquals(BootService::class.java.name, svc?.component?.className)
        Kiosk.drainStarted()
        // The service is built with the intent the kiosk sent; startCommand relaunches
        // MainActivity at once.
        val boot = Robolectric.buildService(BootService::class.java, svc).create().startCommand(0, 1)
        assertEquals(MainActivity::class.java.name, Kiosk.started()?.component?.className)
        Kiosk.idle(3_600)
        var n = 0
        // Pops each queued MainActivity launch, counting them.
        while (Kiosk.started()?.component?.className == MainActivity::class.java.name) n++
        assertEquals(2, n)   // again at 1.5 s and 3.5 s
        // Destroys the service, so that it makes no further launches.
        boot.destroy()
        // inside the escape window opened by setup, leaving is allowed
        c.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        c.userLeaving()
        assertNull(shadowOf(Kiosk.app).nextStartedService)
    }
}

/** Lets the framework's own ContextImpl.getExternalFilesDirs run, so ShadowEnvironment's dirs are the volumes. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ExternalVolumes : ShadowContextImpl() {
    /**
     * The ContextImpl that this shadow is attached to.
     */
    @RealObject private lateinit var real: Context

    /**
     * Calls the framework's own method through the Direct reflector, skipping the
     * ShadowContextImpl version.
     */
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> = reflector(Direct::class.java, real).getExternalFilesDirs(type)

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface Direct { @org.robolectric.util.reflector.Direct fun getExternalFilesDirs(type: String?): Array<File> }
}
