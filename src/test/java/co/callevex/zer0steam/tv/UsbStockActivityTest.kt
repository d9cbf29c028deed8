/*
 * USB stock enrolment and uninstallSelf's fall-back to local ADB. They run against the
 * adbd stand-in (stubs/adbd.py on 127.0.0.1:5555, the port LocalAdb uses), the PC server stand-in
 * (stubs/pc_server.py on a free port) and the su stand-in, which refuses while a file named like
 * its log plus `.refuse` exists ("no root").
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbStockActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tmp = Files.createTempDirectory("usbstock").toFile()
    private val suLog = File(System.getenv("ZS_SU_LOG") ?: "target/su.log")
    private val suFrom = suLog.length()
    private val adbLog = File(tmp, "adbd.log")
    private val procs = ArrayList<Process>()
    private var port = 0
    private val pkg = "co.callevex.zer0steam.tv"

    @After
    fun stop() {
        Kiosk.stop()
        procs.forEach { it.destroy(); it.waitFor() }
        File(suLog.path + ".refuse").delete()
        tmp.deleteRecursively()
    }

    /** Starts a stand-in and waits for its first line ("... on 127.0.0.1:port"). */
    private fun stub(vararg args: String) {
        val p = ProcessBuilder(listOf("python3") + args).redirectError(File(tmp, "err.log")).start()
        procs += p
        p.inputStream.bufferedReader().readLine()
    }

    private fun pc(reply: String? = null) {
        val dir = File(tmp, "pc").apply { mkdirs() }
        if (reply != null) File(dir, "usb-enroll-reply.json").writeText(reply)
        port = ServerSocket(0).use { it.localPort }
        stub("stubs/pc_server.py", "--port", "$port", "--dir", dir.path)
    }

    private fun adbd() = stub("stubs/adbd.py", "--port", "5555", "--log", adbLog.path)

    private fun noRoot() = File(suLog.path + ".refuse").apply { parentFile?.mkdirs(); createNewFile() }

    private fun suSince() = if (suLog.exists()) suLog.readText().drop(suFrom.toInt()) else ""

    /** Points applicationInfo.sourceDir at an APK: a signing block holding conf, an empty CD. */
    private fun embed(conf: String) {
        val v = conf.toByteArray()
        val size = 8 + 4 + v.size + 8 + 16
        val b = ByteBuffer.allocate(8 + size + 22).order(ByteOrder.LITTLE_ENDIAN)
        b.putLong(size.toLong()).putLong(4L + v.size).putInt(0x7A657230).put(v)
            .putLong(size.toLong()).put("APK Sig Block 42".toByteArray())
        b.putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt(8 + size).putShort(0)
        app.applicationInfo.sourceDir = File(tmp, "app.apk").apply { writeBytes(b.array()) }.path
    }

    private fun conf() = """{"host":"127.0.0.1:$port","https":false,"src":"usb","stockUsb":true}"""

    private fun screen(a: Activity): String {
        val sb = StringBuilder()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) sb.append(v.text).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return sb.toString()
    }

    /** Runs the main looper along real time until done() or 30 s pass. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50)
        }
    }

    private fun stock() = Robolectric.buildActivity(UsbStockActivity::class.java).setup().get()

    private val dpm get() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
    private fun owner() = dpm.setDeviceOwner(ComponentName(app, KioskAdmin::class.java))

    @Test
    fun enrolsThroughRootThenLocalAdbAndHandsOver() {
        pc(); adbd(); embed(conf())
        val a = stock()
        until {
            // On a TV adbd's dpm makes the app owner; here the test does once the stand-in saw it.
            if (adbLog.exists() && "dpm set-device-owner" in adbLog.readText()) owner()
            "✅" in screen(a)
        }
        assertTrue(screen(a), "✓  ① Device Owner" in screen(a))
        assertTrue(suSince().contains("-c dpm set-device-owner $pkg/.KioskAdmin"))
        assertTrue(adbLog.readText().contains("shell:pm grant $pkg android.permission.WRITE_SECURE_SETTINGS"))
        val post = JSONObject(File(tmp, "pc/requests.log").readLines().last())
        assertEquals("/api/stock/usb-enroll", post.getString("path"))
        val body = JSONObject(post.getString("body"))
        assertEquals(Prefs(app).hwid, body.getString("hwid"))
        assertTrue(body.getBoolean("owner") && body.getString("src") == "usb")
        assertTrue(body.getJSONObject("hw").length() > 0)
        assertEquals("127.0.0.1:$port", Prefs(app).host)
        assertEquals("zs-stock", Prefs(app).company)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(UsbStockActivity.shouldRun(app))
    }

    @Test
    fun blankHostShowsOnlyTheError() {
        embed("""{"host":" ","stockUsb":true}""")
        val a = stock()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(screen(a).contains("This APK has no server address"))
        assertTrue(screen(a).contains("○  ① Device Owner"))
        assertEquals("", suSince())
    }

    @Test
    fun serverRefusalIsShown() {
        pc("""{"ok":false,"error":"not on the stock list"}"""); embed(conf()); owner()
        val a = stock()
        until { "❌" in screen(a) }
        assertTrue(screen(a), screen(a).contains("❌ not on the stock list"))
        assertEquals("", Prefs(app).host)
    }

    @Test
    fun networkAdbOffIsReported() {
        pc(); embed(conf()); noRoot()
        val a = stock()
        until { "❌" in screen(a) }
        assertTrue(screen(a), screen(a).contains("No permission route — network ADB is off."))
        assertTrue(screen(a).contains("✗  ① Device Owner"))
    }

    @Test
    fun uninstallWithoutRootFallsToLocalAdbThenTheDialog() {
        pc(); adbd(); noRoot()
        Prefs(app).apply { host = "127.0.0.1:$port"; useHttps = false }
        val a = Kiosk.start().get()
        shadowOf(a.web).webViewClient.onPageStarted(a.web, "http://127.0.0.1:$port/", null)
        val bridge = shadowOf(a.web).getJavascriptInterface("ZSApp") as MainActivity.ZSBridge
        assertEquals("ok", bridge.uninstallSelf())
        var del: Intent? = null
        until {
            shadowOf(a).nextStartedActivity?.takeIf { it.action == Intent.ACTION_DELETE }?.let { del = it }
            del != null
        }
        assertEquals("package:$pkg", del?.dataString)
        assertTrue(adbLog.readText().contains("shell:pm uninstall $pkg"))
        assertFalse(suSince().contains("pm uninstall"))
    }
}
