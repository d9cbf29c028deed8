/*
 * Overlays RTSP camera video on a FrameLayout, keyed by camera id, and reports each camera's
 * connection state. Each camera gets a positioned, rotated wrapper holding a TextureView and a
 * clock label. show, hide and hideAll may be called from any thread, but they post their work to
 * the main-thread Handler, so views, the cams map and Cam fields change only on the UI thread;
 * status, count and summary read the concurrent map directly. show either updates an existing Cam
 * in place or destroys and rebuilds it. start then creates a RtspTexturePlayer whose callbacks are
 * posted back to the UI thread and dropped once that Cam is no longer the map's entry for its id.
 * Player errors and 25-second stalls go through scheduleRetry, which reconnects with stepped
 * delays until destroy cancels every pending Runnable.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * จัดการ RTSP → TextureView ซ้อนบน UI ตาม slot (เลขกล้อง)
 * + รายงานสถานะเพื่อดีบัก + โควตา + ป้ายวันที่เหตุการณ์ + retry พร้อม backoff
 */
internal class CamManager(private val ctx: Context, private val layer: FrameLayout) {

    /**
     * Holds one camera's views, settings, player and pending Runnables; state, err, vw, vh, off
     * and camClock are volatile because status and summary may read them off the UI thread.
     */
    private class Cam(val id: String, val view: TextureView) {
        /**
         * place sizes, moves and rotates only this wrapper, so the video and label as its children
         * follow it.
         */
        val wrap = FrameLayout(view.context) // ภาพ + ป้าย (หมุนไปด้วยกัน)
        val label = TextView(view.context)
        var url = ""
        var tcp = true
        var muted = true
        var player: RtspTexturePlayer? = null
        /**
         * Only "playing" counts as ok in summary, and only "playing" and "error" stop the stall
         * watchdog from retrying.
         */
        @Volatile var state = "connecting"      // playing | connecting | retry | error | idle
        @Volatile var err = ""
        /**
         * Video pixel size from onSize; zero until known, and fit does nothing while either is
         * zero.
         */
        @Volatile var vw = 0
        @Volatile var vh = 0
        /**
         * Reset to 0 whenever the player reports playing, so the next failure waits the shortest
         * delay again.
         */
        var backoffIdx = 0            // ตำแหน่งใน BACKOFF
        var retry: Runnable? = null   // ตั้งเวลาต่อใหม่
        var stall: Runnable? = null   // เฝ้า "ค้าง-ไม่มีภาพ"
        var clock: Runnable? = null   // แสดงนาฬิกาเหตุการณ์
        var name = ""                 // ชื่อ/ตำแหน่งกล้อง (แสดงบนป้าย)
        /**
         * For example, if the camera reads 10:00:05 while the device reads 10:00:00, off is 5000
         * and the label shows device time plus 5 s.
         */
        @Volatile var off = 0L        // นาฬิกากล้อง - นาฬิกาเรา (ms) ไว้แก้เวลาเพี้ยน
        /**
         * Once true, later "now" values passed to show no longer overwrite off.
         */
        @Volatile var camClock = false // true = ได้เวลาจริงจากกล้อง (เชื่อถือ) / false = fallback เวลาเรา
    }

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Player callbacks compare their Cam by identity (!==) against this map to decide whether they
     * are still current.
     */
    private val cams = ConcurrentHashMap<String, Cam>()
    /**
     * Keys are never removed, so each key logs at most once for the manager's lifetime.
     */
    private val loggedOnce = ConcurrentHashMap<String, Boolean>()
    /**
     * Checked only when a new Cam is created; lowering it does not remove cameras already shown.
     */
    var maxCams = DEFAULT_MAX // เพดานจำนวนกล้องต่อจอ

    /** โชว์/อัปเดตกล้อง 1 ตัว — rectJson = {x,y,w,h,rot} (px บนจอ + องศาหมุน) */
    fun show(id: String, rectJson: String, url: String, muted: Boolean) {
        // This check runs on the caller's thread before anything is posted.
        if (id.isBlank() || url.isBlank()) {
            log("show ถูกข้าม: id/url ว่าง"); return
        }
        ui.post {
          try { // wrapper — ให้ throwable ใด ๆ log เหตุผลลง logcat
            val o = JSONObject(rectJson)
            var x = o.optInt("x"); var y = o.optInt("y")
            var w = o.optInt("w"); var h = o.optInt("h")
            // Frames under 8 px are taken as not yet laid out; the call returns without touching
            // an existing Cam and logs once per id.
            if (w < 8 || h < 8) { logOnce("small-$id", "show $id: กรอบเล็กเกิน (${w}x${h}) — รอ layout"); return@post }
            // Normalizes into 0..359, e.g. -90 gives (-90 + 360) % 360 = 270, and 450 gives 90.
            val rot = ((o.optInt("rot") % 360) + 360) % 360
            // Any "tr" value other than "udp", including a missing one, selects TCP.
            val newTcp = o.optString("tr", "tcp") != "udp" // default TCP (udp เฉพาะที่ตั้ง)
            val name = o.optString("name", "")
            val now = o.optLong("now", 0L)
            val ex = cams[id]
            // Same URL and transport means no reconnect: only the name, clock offset, placement
            // and mute state are refreshed. A camera refused over the cap was never placed, so it
            // is made again.
            if (ex != null && ex.url == url && ex.tcp == newTcp && ex.wrap.parent != null) {
                // URL เดิม → อัปเดตตำแหน่ง/mute/ป้าย โดยไม่ต่อใหม่
                if (ex.name != name) ex.name = name
                if (now > 0 && !ex.camClock) ex.off = now - System.currentTimeMillis()
                place(ex, x, y, w, h, rot)
                if (ex.muted != muted) {
                    log("mute $id -> $muted"); ex.muted = muted // ปรับเสียงบน player เดิม ไม่รีเริ่ม
                    runCatching { ex.player?.setMuted(muted) }
                }
                return@post
            }
            // destroy removes the old Cam from the map first, so callbacks still queued from its
            // player are ignored.
            if (ex != null) destroy(ex) // URL เปลี่ยน → รื้อใหม่
            // เพดานจำนวนกล้อง — เกินแล้วเก็บไว้เป็นสถานะ error
            if (cams.size >= maxCams) {
                val cam = Cam(id, TextureView(ctx))
                cam.url = url; cam.tcp = newTcp; cam.muted = muted
                cam.state = "error"; cam.err = "เกินเพดาน $maxCams กล้องต่อจอ"
                cams[id] = cam
                log("over-limit $id (max $maxCams) ${mask(url)}")
                return@post
            }
            val cam = Cam(id, TextureView(ctx))
            cam.url = url; cam.tcp = newTcp; cam.muted = muted
            cam.view.isOpaque = true
            // ไม่แย่ง touch/โฟกัส
            cam.view.isClickable = false; cam.view.isFocusable = false
            // View width and height change whenever place resizes the wrapper, so fit recomputes
            // the transform on every layout.
            cam.view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fit(cam) }
            cam.name = name
            // ภาพและป้ายอยู่ใน wrap → หมุนไปด้วยกัน
            cam.wrap.isClickable = false; cam.wrap.isFocusable = false
            cam.wrap.addView(cam.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            cam.label.setTextColor(Color.WHITE)
            cam.label.setTextSize(13f)
            cam.label.setShadowLayer(4f, 1f, 1f, 0xCC000000.toInt()) // เงาดำคมอ่านบนทุกพื้นหลัง
            cam.label.setBackgroundColor(0x55000000)
            cam.label.setPadding(14, 5, 14, 5)
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            lp.gravity = Gravity.START or Gravity.BOTTOM
            lp.leftMargin = 10; lp.bottomMargin = 10
            cam.wrap.addView(cam.label, lp) // ป้ายเป็นลูกของ wrap → หมุนตามพร้อมกัน
            // นาฬิกาเหตุการณ์: now ใน rectJson → offset จากนาฬิกาเรา
            if (now > 0) cam.off = now - System.currentTimeMillis()
            // Each camera has its own formatter, used only by its clock Runnable on the UI thread.
            val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            // Reposts itself every 1000 ms until destroy removes it; runCatching stops a label
            // failure from breaking the chain.
            cam.clock = object : Runnable {
                override fun run() {
                    runCatching {
                        val pre = if (cam.name.isBlank()) "" else cam.name + "  "
                        cam.label.text = pre + fmt.format(Date(System.currentTimeMillis() + cam.off))
                    }
                    ui.postDelayed(this, 1000)
                }
            }
            // Runs once immediately so the label has text before the first tick.
            cam.clock!!.run()
            // These width and height are only initial; place replaces the LayoutParams right
            // after.
            layer.addView(cam.wrap, FrameLayout.LayoutParams(w, h))
            // Stored before start so the player callbacks pass their identity check.
            cams[id] = cam
            place(cam, x, y, w, h, rot)
            log("create $id ${mask(url)} ${w}x${h} rot=$rot tr=${if (newTcp) "tcp" else "udp"} muted=$muted")
            start(cam)
          } catch (t: Throwable) {
            log("show $id ล้มเหลว: ${t.message ?: t.javaClass.simpleName}")
          }
        }
    }

    /** ปิดกล้อง */
    fun hide(id: String) { ui.post { cams[id]?.let { destroy(it) } } }

    /** ปิดทั้งหมด */
    fun hideAll() { ui.post { cams.values.toList().forEach { destroy(it) } } }

    /** สถานะ + ขนาดวิดีโอ (JSON) */
    @Throws(JSONException::class)
    fun status(id: String): String {
        // An unknown or hidden id reports "gone", because destroy removes the entry from the map.
        val c = cams[id] ?: return "{\"state\":\"gone\"}"
        return JSONObject().apply {
            put("state", c.state); put("w", c.vw); put("h", c.vh); put("err", c.err)
        }.toString()
    }

    fun count(): Int = cams.size

    /**
     * The host is taken after any user:password@ part and before the port or path, so credentials
     * never appear here; each error is cut to 30 characters.
     */
    fun summary(): String { // สถานะสรุปของทุกกล้อง
        val all = cams.values.toList()
        if (all.isEmpty()) return "cam: —"
        val ok = all.count { it.state == "playing" }
        val parts = all.joinToString(" · ") { c ->
            val host = Regex("""^rtsps?://(?:[^/@]*@)?\[?([^\]/:?#]+)""").find(c.url)?.groupValues?.getOrNull(1) ?: "?"
            "$host ${c.state}" + (if (c.err.isNotBlank()) " (${c.err.take(30)})" else "")
        }
        // For example, one playing camera and one retrying camera give "cam: 1/2 ok · ...".
        return "cam: $ok/${all.size} ok · $parts"
    }

    private fun mask(u: String): String =
        Regex("""^(rtsps?://)([^/?#]*)([\s\S]*)$""", RegexOption.IGNORE_CASE).find(u)
            ?.let { m ->
                val auth = m.groupValues[2]; val at = auth.lastIndexOf('@')
                if (at >= 0) {
                    val creds = auth.substring(0, at); val ci = creds.indexOf(':')
                    if (ci >= 0) m.groupValues[1] + creds.substring(0, ci) + ":****" + auth.substring(at) + m.groupValues[3] else u
                } else u
            } ?: u

    /** logcat สำหรับดู `adb ... logcat -s ZSCAM` */
    private fun log(msg: String) { runCatching { Log.w("ZSCAM", msg) } }

    /** เหตุถาวร (เช่น กรอบเล็ก) ให้บันทึก "ครั้งเดียว" ต่อ key — กันรัว logcat ผ่าน show ทุกครั้ง */
    private fun logOnce(key: String, msg: String) {
        // putIfAbsent returns null only for the first caller of a key, so concurrent calls still
        // log once.
        if (loggedOnce.putIfAbsent(key, true) == null) log(msg)
    }

    // ── วาง/หมุน/fit ─────────────────────────────────────────
    private fun place(cam: Cam, x: Int, y: Int, w: Int, h: Int, rot: Int) {
        // Example: frame 400x200 at (0,0) with rot 90 gives a 200x400 wrapper centred at
        // (200,100), with margins left 100 and top -100. Rotating it about its centre makes it
        // cover the 400x200 frame.
        val swap = rot == 90 || rot == 270
        val lw = if (swap) h else w   // หมุน 90/270 ต้องสลับกว้าง-สูง
        val lh = if (swap) w else h
        runCatching {
            val cx = x + w / 2; val cy = y + h / 2 // ศูนย์กลางของกรอบ
            val lp = FrameLayout.LayoutParams(lw, lh)
            lp.gravity = Gravity.TOP or Gravity.START
            lp.leftMargin = cx - lw / 2
            lp.topMargin = cy - lh / 2
            cam.wrap.layoutParams = lp // ทั้ง wrap (ภาพ+ป้าย) หมุน+ขยับตามจอ
            cam.wrap.rotation = rot.toFloat()
            cam.wrap.visibility = View.VISIBLE
            cam.wrap.requestLayout() // บังคับ re-layout
        }
    }

    /** เต็มกรอบ (Fill): ขยายวิดีโอให้เต็มกรอบ ตรงกลาง ขอบที่เกินถูกครอป */
    private fun fit(cam: Cam) {
        runCatching {
            val vw = cam.view.width; val vh = cam.view.height
            if (cam.vw <= 0 || cam.vh <= 0 || vw <= 0 || vh <= 0) return
            // TextureView stretches video to the view, so the matrix undoes that with the larger
            // ratio. Example: a 400x400 view and 1920x1080 video give s ≈ 0.370, x scale ≈ 1.78
            // and y scale 1.0; the width is cropped around the centre.
            val s = maxOf(vw.toFloat() / cam.vw, vh.toFloat() / cam.vh) // fill = max (เต็มกรอบ)
            cam.view.setTransform(Matrix().apply {
                setScale(cam.vw * s / vw, cam.vh * s / vh, vw / 2f, vh / 2f)
            })
            cam.view.invalidate()
        }
    }

    // ── เล่น RTSP + retry พร้อม backoff ───────────────────────
    /** เริ่มต่อ (หรือต่อใหม่หลัง error) — ไม่แตะ container ที่ place() ปูไว้แล้ว */
    private fun start(cam: Cam) {
        // If any step throws, onFailure records a shortened error and schedules a retry like a
        // player error.
        runCatching {
            // Stops the previous player first so each Cam has at most one running.
            releasePlayer(cam)
            cam.state = "connecting"; cam.err = ""
            log("start ${cam.id} (${if (cam.tcp) "tcp" else "udp"}) ${mask(cam.url)}")
            // callback จาก player → อัปเดตสถานะบน UI thread
            cam.player = RtspTexturePlayer(cam.view, cam.url, cam.id, cam.muted, mask(cam.url), object : RtspTexturePlayer.Callback {
                override fun onState(state: String) { ui.post {
                    // Drops callbacks from a Cam that has been destroyed or replaced under the
                    // same id.
                    if (cams[cam.id] !== cam) return@post
                    if (state == "playing") {
                        if (cam.state != "playing") log("playing ${cam.id} ${cam.vw}x${cam.vh}")
                        // Going live resets the backoff and cancels the stall watchdog.
                        cam.state = "playing"; cam.err = ""; cam.backoffIdx = 0
                        cam.stall?.let { ui.removeCallbacks(it) }; cam.stall = null
                    }
                }}
                override fun onSize(w: Int, h: Int) { ui.post {
                    if (cams[cam.id] !== cam) return@post
                    cam.vw = w; cam.vh = h
                    fit(cam) // ได้ขนาดแล้ว → คำนวณ transform ให้ภาพไม่ยืด
                }}
                override fun onError(msg: String) { ui.post {
                    if (cams[cam.id] !== cam) return@post
                    cam.err = shortErr(msg); scheduleRetry(cam)
                }}
                override fun log(msg: String) { this@CamManager.log(msg) }
                override fun onCamClock(epochMs: Long) { ui.post {
                    if (cams[cam.id] !== cam) return@post
                    // The camera's own time replaces any offset taken from show's "now" value, and
                    // blocks later ones.
                    cam.off = epochMs - System.currentTimeMillis() // เวลาจริงจากกล้อง
                    cam.camClock = true
                }}
            })
            cam.player!!.start()
            // เฝ้า: 25 วิ แล้วยังไม่มีภาพ → นับว่าค้าง → ต่อใหม่
            cam.stall?.let { ui.removeCallbacks(it) }
            val stall = Runnable {
                if (cams[cam.id] === cam && cam.state != "playing" && cam.state != "error") {
                    cam.err = "ต่อกล้องได้แต่ไม่มีภาพมาใน 25 วิ (โคเดก/ความละเอียดเกินกำลังกล่อง?)"
                    log("stall ${cam.id} · ${cam.err}")
                    scheduleRetry(cam)
                }
            }
            cam.stall = stall
            ui.postDelayed(stall, 25_000)
        }.onFailure { e -> cam.err = shortErr(e.message ?: e.javaClass.simpleName); scheduleRetry(cam) }
    }

    /** ปล่อย player แล้วตั้งเวลาต่อใหม่ตาม backoff */
    private fun scheduleRetry(cam: Cam) {
        // Ignores Cams that are no longer current, so a destroyed camera never reconnects.
        if (cams[cam.id] !== cam) return
        cam.state = "retry"
        releasePlayer(cam)
        // A stall and a player error can both arrive; cancelling the pending Runnable keeps only
        // one reconnect scheduled.
        cam.retry?.let { ui.removeCallbacks(it) }
        // เริ่ม 2s แล้วถอยเป็น 5s, 15s (ค้างที่ 15s)
        val delay = BACKOFF[minOf(cam.backoffIdx, BACKOFF.size - 1)]
        if (cam.backoffIdx < BACKOFF.size - 1) cam.backoffIdx++
        val r = Runnable { if (cams[cam.id] === cam) start(cam) }
        cam.retry = r
        ui.postDelayed(r, delay)
        log("retry ${cam.id} in ${delay}ms · ${cam.err}")
    }

    /** แปลง error เป็นข้อความสั้น ๆ */
    private fun shortErr(raw: String): String = when {
        // The first matching case wins, so a message containing both "404" and "timeout" reports
        // 404; unmatched text is cut to 60 characters.
        raw.contains("401", true) || raw.contains("Unauthorized", true) -> "รหัสผ่านกล้องไม่ถูก (401)"
        raw.contains("404", true) || raw.contains("not found", true) -> "path ของสตรีมไม่ถูก (404)"
        raw.contains("timed out", true) || raw.contains("timeout", true) -> "ต่อกล้องไม่ทัน (timeout)"
        raw.contains("refused", true) -> "กล้องปฏิเสธการเชื่อมต่อ"
        raw.contains("ENETUNREACH", true) || raw.contains("No route", true) -> "เข้าไม่ถึงกล้อง (คนละวง/IP ผิด)"
        raw.contains("decoder", true) || raw.contains("codec", true) || raw.contains("configure", true) ->
            "กล่องถอดรหัสภาพนี้ไม่ได้"
        else -> raw.take(60)
    }

    private fun releasePlayer(cam: Cam) {
        // Errors from stop are swallowed, and the reference is cleared either way.
        runCatching { cam.player?.stop() }
        cam.player = null
    }

    private fun destroy(cam: Cam) {
        log("hide ${cam.id} (was ${cam.state})")
        // Removed first, so any queued callback, stall or retry Runnable fails its identity check.
        cams.remove(cam.id)
        cam.retry?.let { ui.removeCallbacks(it) }; cam.retry = null
        cam.stall?.let { ui.removeCallbacks(it) }; cam.stall = null
        cam.clock?.let { ui.removeCallbacks(it) }; cam.clock = null
        releasePlayer(cam)
        cam.state = "idle"
        runCatching { layer.removeView(cam.wrap) } // ออกจาก UI ด้วย
    }

    companion object {
        // Backoff ของ retry (ms)
        private val BACKOFF = longArrayOf(2000, 5000, 15000)
        const val DEFAULT_MAX = 2 // ค่าเริ่มต้นของ maxCams
    }
}
