/*
 * The start, not a test (surefire runs it only when asked: see README). It runs zer0-steam TV the
 * way a TV does, under Robolectric, its Android host here: it starts the PC server stand-in on
 * 127.0.0.1:8088, points the shadow network at 127.0.0.1/24, lets Robolectric create the
 * Application (App starts SetupServer) and launches the manifest's launcher activity. Each
 * activity the app starts is then launched too (the stand-in logs to target/pc_server.log); each time the top activity changes the screen is
 * printed as text and drawn to target/screen-N.png. The main looper runs in real time for
 * START_SECONDS (default 600), then everything started here is stopped.
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KioskStart {

    private var shots = 0

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val secs = (System.getenv("START_SECONDS") ?: "600").toLong()
        val pc = ProcessBuilder("python3", "stubs/pc_server.py", "--host", "127.0.0.1", "--port", "8088")
            .redirectErrorStream(true).redirectOutput(File("target/pc_server.log")).start()
        val running = ArrayList<ActivityController<out Activity>>()
        try {
            // Without the stand-in the first-run screen would fall back to the cloud host: stop.
            var up = false
            for (i in 0 until 100) {
                if (!pc.isAlive) break
                up = try { java.net.Socket("127.0.0.1", 8088).close(); true } catch (_: Exception) { false }
                if (up) break
                Thread.sleep(100)
            }
            check(up && pc.isAlive) { "the PC server stand-in did not start on 127.0.0.1:8088: see target/pc_server.log" }
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setLinkProperties(cm.activeNetwork,
                LinkProperties().apply { addLinkAddress(LinkAddress("127.0.0.1/24")) })
            println("SetupServer on 127.0.0.1:${SetupServer.PORT}, PIN ${SetupServer.pin}")
            var next = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val end = System.currentTimeMillis() + secs * 1000
            while (System.currentTimeMillis() < end) {
                if (next != null) {
                    @Suppress("UNCHECKED_CAST")
                    val cls = Class.forName(next.component!!.className) as Class<Activity>
                    running.removeAll { c -> c.get().isFinishing.also { if (it) c.pause().stop().destroy() } }
                    val c = Robolectric.buildActivity(cls, next).setup()
                    running += c
                    shadowOf(Looper.getMainLooper()).idle()
                    show(c.get())
                }
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                next = shadowOf(app).nextStartedActivity
            }
        } finally {
            running.forEach { c -> try { c.pause().stop().destroy() } catch (_: Throwable) {} }
            pc.destroy()
        }
    }

    /** Prints the visible texts, fields and buttons of the activity and draws it to a PNG. */
    private fun show(a: Activity) {
        println("=== " + a.javaClass.simpleName + " ===")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            when (v) {
                is Button -> println("[button] " + v.text)
                is EditText -> println("[field] " + v.text + (if (v.text.isEmpty()) " (" + v.hint + ")" else ""))
                is TextView -> if (v.text.isNotBlank()) println(v.text)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        val root = a.window.decorView
        walk(root)
        try {
            if (root.width > 0 && root.height > 0) {
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val f = File("target/screen-${++shots}.png")
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("(drawn to $f)")
            }
        } catch (t: Throwable) {
            println("(no picture: $t)")
        }
    }
}
