/*
 * Extra WebViews ("web tiles") on MainActivity's webLayer, keyed by id: the web counterpart of
 * CamManager. show places a tile by a rect {x,y,w,h,rot} in screen pixels plus degrees, as
 * CamManager.show takes it, reusing the WebView when the URL is unchanged and rebuilding it when
 * the URL changes. Every call posts its work to the main thread, so the map and views change only
 * there. pauseAll and resumeAll follow the activity's onPause and onResume.
 */
package co.callevex.zer0steam.tv

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject

internal class WebViewManager(private val activity: MainActivity, private val layer: FrameLayout) {

    private class Tile(val view: WebView, val url: String)

    private val ui = Handler(Looper.getMainLooper())
    private val tiles = HashMap<String, Tile>()

    /** Shows or moves tile id; rectJson = {x,y,w,h,rot} (px on screen + degrees). */
    fun show(id: String, rectJson: String, url: String) {
        if (id.isBlank() || url.isBlank()) { log("show skipped: blank id/url"); return }
        ui.post {
            try {
                val o = JSONObject(rectJson)
                val x = o.optInt("x"); val y = o.optInt("y"); val w = o.optInt("w"); val h = o.optInt("h")
                if (w < 8 || h < 8) { log("show $id: rect too small (${w}x${h})"); return@post }
                val rot = ((o.optInt("rot") % 360) + 360) % 360
                var t = tiles[id]
                if (t != null && t.url != url) { destroy(id); t = null }
                if (t == null) {
                    val v = WebView(activity)
                    v.setBackgroundColor(Color.BLACK)
                    v.isFocusable = false
                    v.settings.javaScriptEnabled = true
                    v.settings.domStorageEnabled = true
                    v.settings.mediaPlaybackRequiresUserGesture = false
                    // Links stay inside the tile.
                    v.webViewClient = WebViewClient()
                    layer.addView(v, FrameLayout.LayoutParams(w, h))
                    t = Tile(v, url); tiles[id] = t
                    v.loadUrl(url)
                    log("create $id ${w}x${h} rot=$rot")
                }
                place(t.view, x, y, w, h, rot)
            } catch (e: Throwable) { log("show $id failed: ${e.message ?: e.javaClass.simpleName}") }
        }
    }

    fun hide(id: String) { ui.post { destroy(id) } }

    fun hideAll() { ui.post { tiles.keys.toList().forEach { destroy(it) } } }

    fun pauseAll() { ui.post { tiles.values.forEach { runCatching { it.view.onPause() } } } }

    fun resumeAll() { ui.post { tiles.values.forEach { runCatching { it.view.onResume() } } } }

    /** Same placement as CamManager: a 90/270 turn swaps the size, and the centre stays put. */
    private fun place(v: View, x: Int, y: Int, w: Int, h: Int, rot: Int) {
        val swap = rot == 90 || rot == 270
        val lw = if (swap) h else w; val lh = if (swap) w else h
        val lp = FrameLayout.LayoutParams(lw, lh)
        lp.gravity = Gravity.TOP or Gravity.START
        lp.leftMargin = x + w / 2 - lw / 2
        lp.topMargin = y + h / 2 - lh / 2
        v.layoutParams = lp
        v.rotation = rot.toFloat()
        v.visibility = View.VISIBLE
    }

    private fun destroy(id: String) {
        val t = tiles.remove(id) ?: return
        runCatching { layer.removeView(t.view) }
        runCatching { t.view.stopLoading(); t.view.destroy() }
        log("hide $id")
    }

    private fun log(msg: String) { runCatching { Log.w("ZSWEB", msg) } }
}
