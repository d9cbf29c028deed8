/*
 * Maps touches onto the displayed picture through one of eight fixed affine transforms on 0..1
 * coordinates. The transform is chosen either by a two-tap calibration overlay or by an id from
 * the server, and it is persisted in the app's shared preferences. Callers register the foreground
 * activity with foreground, forward touches and keys to handleTouch and handleKey while an overlay
 * is up, and pass every other motion event through transformed. In CalibView, two taps are solved
 * against fixed targets, the winning candidate is tried live with dots and buttons, and accept
 * saves it; in auto mode it then opens the typing test panel. The current id, the overlay and the
 * test panel are process-wide state held in this object.
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference

/**
 * Transform between touch coordinates and the displayed picture.
 *
 * The transform is one of a fixed set of rotations/reflections, found by a two-target
 * tap calibration or set from the server, saved in shared preferences, and applied to
 * motion events by [transformed].
 */
object TouchMap {

    // Candidate transforms: identity, three rotations and four reflections.
    val IDS = listOf("none", "r90", "r180", "r270", "fx", "fy", "sw", "swr")

    /**
     * Read by input handling and written only by load and save. It is volatile so that a write on
     * one thread is seen by readers on another. Its value is always one of IDS.
     */
    @Volatile
    var current = "none"
        private set

    /**
     * Preference keys for the id, its source ("calib" or "console") and the save time in epoch
     * milliseconds.
     */
    private const val K_MAP = "touch_map"
    private const val K_SRC = "touch_src"
    private const val K_AT = "touch_at"
    private const val K_SRV_LAST = "touch_srv_last"   // last id received from the server

    /**
     * Set only after a successful load, so a failed read is retried on the next foreground call.
     */
    @Volatile
    private var loaded = false
    /**
     * The single calibration overlay on screen, or null. startCalibration refuses to open a second
     * one while this is set, and finish clears it.
     */
    private var calib: CalibView? = null
    /**
     * Held weakly so a removed panel does not keep its activity alive; closeTest clears it.
     */
    private var test: WeakReference<View>? = null
    /**
     * Held weakly so a finished activity can be collected. startCalibration falls back to its
     * argument when this is empty or the activity is finishing.
     */
    private var fg: WeakReference<Activity>? = null
    // supplies the current view rotation of the foreground activity
    private var fgRot: (() -> Int)? = null

    /** Affine coefficients (ax,ay,bx,by,cx,cy) such that x' = ax*x + ay*y + bx, y' = by*x + cx*y + cy. */
    private fun coef(id: String): FloatArray = when (id) {
        "r90"  -> floatArrayOf(0f, 1f, 0f, -1f, 0f, 1f)
        "r180" -> floatArrayOf(-1f, 0f, 1f, 0f, -1f, 1f)
        "r270" -> floatArrayOf(0f, -1f, 1f, 1f, 0f, 0f)
        // reflections, on normalized coordinates:
        "fx"   -> floatArrayOf(-1f, 0f, 1f, 0f, 1f, 0f)                 // mirror left↔right
        "fy"   -> floatArrayOf(1f, 0f, 0f, 0f, -1f, 1f)                 // mirror top↔bottom
        "sw"   -> floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f)                  // swap X/Y
        "swr"  -> floatArrayOf(0f, -1f, 1f, -1f, 0f, 1f)                // swap X/Y + mirror (≡ r90 + fx)
        else   -> floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f)                  // "none"
    }

    /**
     * Applies the coefficients of id to a normalized point. For example, r90 maps (0.2, 0.7) to
     * (0.7, 0.8), which is (v, 1 − u).
     */
    fun mapNorm(id: String, u: Float, v: Float): FloatArray {
        val c = coef(id)
        return floatArrayOf(c[0] * u + c[1] * v + c[2], c[3] * u + c[4] * v + c[5])
    }

    /**
     * Bilingual display name; an unknown id is shown as itself.
     */
    fun label(id: String): String = when (id) {
        "r90" -> "หมุน 90° · rotate 90°"
        "r180" -> "หมุน 180° · rotate 180°"
        "r270" -> "หมุน 270° · rotate 270°"
        "fx" -> "กลับซ้าย-ขวา · mirror left-right"
        "fy" -> "กลับบน-ล่าง · mirror top-bottom"
        "sw" -> "สลับแกน X/Y · swap X/Y"
        "swr" -> "สลับแกน + กลับทั้งคู่ · swap X/Y + mirror"
        "none" -> "ตามภาพ (ไม่แปลง) · same as picture"
        else -> id
    }

    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("zer0steam_tv", Context.MODE_PRIVATE)

    /**
     * A stored id outside IDS falls back to none. On an exception, current keeps its value and
     * loaded stays false.
     */
    fun load(ctx: Context) {
        try {
            val id = sp(ctx).getString(K_MAP, "none") ?: "none"
            current = if (id in IDS) id else "none"
            loaded = true
        } catch (_: Throwable) { /* keep default */ }
    }

    /** Remember the foreground activity and an optional supplier of its view rotation;
     *  loads the saved transform on first use. */
    fun foreground(act: Activity, rot: (() -> Int)? = null) {
        // The rotation supplier is replaced on every call, so passing none makes viewRot report 0
        // until the next call.
        fg = WeakReference(act); fgRot = rot; if (!loaded) load(act)
    }

    /** Current view rotation of the foreground activity, snapped to 0/90/180/270 (otherwise 0). */
    fun viewRot(): Int = try {
        // Brings any integer into 0..359 first, so −90 becomes 270. A value such as 45 is not a
        // right angle and yields 0, as does any exception thrown by the supplier.
        val r = ((fgRot?.invoke() ?: 0) % 360 + 360) % 360
        if (r == 90 || r == 180 || r == 270) r else 0
    } catch (_: Throwable) { 0 }

    /** View-normalized (x,y,0..1, oriented like the UI) → image-normalized for view rotation [deg]. */
    fun v2w(deg: Int, x: Float, y: Float): FloatArray = when (deg) {
        // With a 90° view rotation, view point (0.25, 0.1) becomes image point (0.9, 0.25); w2v
        // undoes each case.
        90  -> floatArrayOf(1f - y, x)
        180 -> floatArrayOf(1f - x, 1f - y)
        270 -> floatArrayOf(y, 1f - x)
        else -> floatArrayOf(x, y)
    }

    /** Image-normalized → view-normalized (x,y,0..1) for view rotation [deg]. Inverse of v2w. */
    fun w2v(deg: Int, u: Float, v: Float): FloatArray = when (deg) {
        // Each case inverts the matching v2w case: v2w(90) gives (1 − y, x), and feeding that here
        // returns (x, y).
        90  -> floatArrayOf(v, 1f - u)
        180 -> floatArrayOf(1f - u, 1f - v)
        270 -> floatArrayOf(1f - v, u)
        else -> floatArrayOf(u, v)
    }

    /**
     * Writes id, source and timestamp together. The server marker is written only when srvLast is
     * given, so a calibration leaves it unchanged.
     */
    private fun save(ctx: Context, id: String, src: String, srvLast: String?) {
        try {
            val ed = sp(ctx).edit().putString(K_MAP, id).putString(K_SRC, src)
                .putLong(K_AT, System.currentTimeMillis())
            srvLast?.let { ed.putString(K_SRV_LAST, it) }
            // commit writes synchronously, so the values are persisted before current changes
            // below.
            ed.commit()
        } catch (_: Throwable) {}
        // Set even when the preference write failed, so the transform still takes effect for this
        // process.
        current = id
    }

    /** A transform sent by the server. */
    fun setFromServer(ctx: Context, id: String) {
        // Unknown ids are dropped without touching stored state.
        if (id !in IDS) return
        // A read failure counts as no previous server id, so the new id is applied.
        val last = try { sp(ctx).getString(K_SRV_LAST, "") ?: "" } catch (_: Throwable) { "" }
        // The comparison is against the last server id, not current. After a local calibration
        // replaces a server-sent r90, sending r90 again is ignored, while a different id is
        // applied.
        if (id == last) return                  // already applied this one
        save(ctx, id, "console", id)
    }

    /**
     * Reports the state as a small JSON object; before any save, src is empty and at is 0.
     */
    fun infoJson(ctx: Context): String {
        val p = sp(ctx)
        val src = p.getString(K_SRC, "") ?: ""
        val at = p.getLong(K_AT, 0L)
        return "{\"map\":\"" + current + "\",\"src\":\"" + src + "\",\"at\":" + at + "}"
    }

    /** A copy of [ev] with the calibrated transform applied in pixel space.
     *  Returns null when no transform is active (identity) or the size is unknown. */
    fun transformed(ev: MotionEvent, w: Int, h: Int): MotionEvent? {
        // Identity needs no copy, and a zero or negative size would make the pixel scale factors
        // meaningless or divide by zero.
        if (current == "none" || w <= 0 || h <= 0) return null
        val c = coef(current)
        val fw = w.toFloat(); val fh = h.toFloat()
        // Pixel-space equivalent of the normalized affine: scale x by fw, y by fh.
        val m = Matrix()
        // Row-major 3×3 for Matrix.setValues. With u = x/w and v = y/h, x' = w·(ax·u + ay·v + bx)
        // = ax·x + ay·(w/h)·y + bx·w, and likewise for y'. With r90 on 1920×1080, pixel (0, 0)
        // goes to (0, 1080), matching normalized (0, 0) → (0, 1).
        m.setValues(floatArrayOf(
            c[0], c[1] * fw / fh, c[2] * fw,
            c[3] * fh / fw, c[4], c[5] * fh,
            0f, 0f, 1f))
        // obtain returns a new event, so ev itself stays untransformed for the caller.
        val t = MotionEvent.obtain(ev)
        t.transform(m)
        return t
    }

    // ────────────────────────────────────────────────────── calibration flow ──

    /** Show the calibration overlay on the foreground activity (or [fallback]).
     *  With [auto], an accepted result goes on to the live typing test; otherwise a toast is shown. */
    fun startCalibration(fallback: Activity, auto: Boolean = false) {
        // The registered foreground activity is preferred; the fallback is used when it was
        // collected or is finishing.
        val act = (fg?.get()?.takeIf { !it.isFinishing } ?: fallback)
        act.runOnUiThread {
            try {
                // Only one overlay runs at a time; a second request while one is shown is ignored.
                if (calib != null) return@runOnUiThread
                closeTest()   // a prior overlay must not overlap the new one
                val decor = act.window.decorView as ViewGroup
                val deg = viewRot()                       // 0/90/180/270
                val holder = FrameLayout(act)
                // Before the first layout the decor size is 0, so the display metrics are used
                // instead.
                val dw = decor.width.takeIf { it > 0 } ?: act.resources.displayMetrics.widthPixels
                val dh = decor.height.takeIf { it > 0 } ?: act.resources.displayMetrics.heightPixels
                val swap = deg == 90 || deg == 270
                val v = CalibView(act, holder, deg, auto)
                // Sized in the unrotated orientation, then rotated to the current view rotation.
                holder.addView(v, FrameLayout.LayoutParams(if (swap) dh else dw, if (swap) dw else dh, Gravity.CENTER))
                // View rotation turns around the view's center, so a dh×dw child rotated 90°
                // inside a dw×dh holder fills it exactly.
                v.rotation = deg.toFloat()
                // The holder is added at full size to the decor. CalibView defines no
                // onTouchEvent, so taps reach it only through handleTouch.
                decor.addView(holder, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                holder.bringToFront()       // render above the rest of the window
                calib = v
                // begin starts at the first target and arms the 30-second timeout.
                v.begin()
            } catch (_: Throwable) { }
        }
    }

    /**
     * The view's parent is the holder frame; removing that frame from its own parent takes the
     * whole overlay off the screen.
     */
    private fun finish(v: CalibView) {
        try { val decor = (v.parent as? ViewGroup)?.parent as? ViewGroup; (v.parent as? ViewGroup)?.let { decor?.removeView(it) } } catch (_: Throwable) { }
        // Cleared only when v is still the registered overlay, so a stale view cannot clear a
        // newer one.
        if (calib === v) calib = null
    }

    /**
     * Does nothing when no live panel is referenced.
     */
    private fun closeTest() {
        test?.get()?.let {
            try { (it.parent as? ViewGroup)?.removeView(it) } catch (_: Throwable) {}
            test = null
        }
    }

    /** Live test: a full-screen panel with a text field to try typing (Thai/English),
     *  plus Done and Redo. All UI text in Thai+English. */
    private fun showTest(act: Activity, deg: Int) {
        try {
            closeTest()
            // Attaches under the content view rather than the decor; without one, nothing is
            // shown.
            val content = act.findViewById<ViewGroup>(android.R.id.content) ?: return
            val dw = content.width.takeIf { it > 0 } ?: act.resources.displayMetrics.widthPixels
            val dh = content.height.takeIf { it > 0 } ?: act.resources.displayMetrics.heightPixels
            val swap = deg == 90 || deg == 270
            // Width and height are swapped for 90° and 270°, as in the calibration overlay, so the
            // rotated column fits the screen.
            val vw = if (swap) dh else dw; val vh = if (swap) dw else dh
            val s = minOf(vw, vh).toFloat()
            val panel = FrameLayout(act)
            // Clickable so that taps on the panel background are consumed instead of reaching
            // views underneath.
            panel.isClickable = true
            panel.setBackgroundColor(Color.argb(245, 5, 8, 13))
            val col = LinearLayout(act); col.orientation = LinearLayout.VERTICAL
            col.setPadding((s * 0.05f).toInt(), (s * 0.05f).toInt(), (s * 0.05f).toInt(), (s * 0.05f).toInt())
            col.addView(testText(act, s, "✓ ขั้น 2/2 · ลองพิมพ์ · Try typing", 22f, Color.rgb(53,196,138), true))
            // ZsKeyboard.effectiveFor selects which of two keyboard descriptions is shown on the
            // second line.
            val desc = "ทัช: " + label(current) + "\nคีย์บอร์ด: " +
                (if (ZsKeyboard.effectiveFor(act)) "ZS ไทย/อังกฤษ (หมุนตามภาพ ใช้ทิศทัชเดียวกับหน้าเล่น)" else "คีย์บอร์ดของระบบ Android (ภาพ/ทัชไม่ได้หมุนในแอป)")
            col.addView(testText(act, s, desc, 15f, Color.rgb(184,196,214)))
            col.addView(testText(act, s, "แตะช่องด้านล่าง → คีย์บอร์ดต้องขึ้นตั้งตรง และกดตรงปุ่มที่แตะ · Tap the box: the keyboard must be upright and type the key you touch", 14f, Color.rgb(138,151,171)))
            // Text field for trying the keyboard.
            val et = EditText(act); et.hint = "พิมพ์ทดสอบ ไทย / English"
            et.textSize = 20f; et.isSingleLine = true
            et.setTextColor(Color.WHITE); et.setHintTextColor(Color.rgb(111,124,145))
            col.addView(et, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val row = LinearLayout(act); row.orientation = LinearLayout.HORIZONTAL
            row.setPadding(0, (s * 0.03f).toInt(), 0, 0)
            fun tb(t: String): Button = Button(act).apply { text = t; isAllCaps = false }
            val done = tb("✓ ใช้ได้ เสร็จ · Done")
            val redo = tb("↻ ปรับทัชใหม่ · Redo touch")
            row.addView(done); row.addView(redo); col.addView(row)
            // Hides the soft keyboard before removing the panel, so it does not stay open over the
            // activity.
            fun closePanel() {
                try { et.clearFocus(); (act.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(et.windowToken, 0) } catch (_: Throwable) { }
                closeTest()
            }
            done.setOnClickListener { closePanel(); try { Toast.makeText(act, "ตั้งค่าจอเสร็จ · Setup done", Toast.LENGTH_LONG).show() } catch (_: Throwable) {} }
            // Redo reruns the automatic calibration, which ends in a new test panel if accepted.
            redo.setOnClickListener { closePanel(); startCalibration(act, true) }
            panel.addView(col, FrameLayout.LayoutParams(vw, vh, Gravity.CENTER))
            // Rotated like the calibration overlay so it appears upright.
            col.rotation = deg.toFloat()
            content.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Elevation lifts the panel above siblings with lower z, in addition to the child
            // order set by bringToFront.
            panel.translationZ = 900f
            panel.bringToFront()
            // The timer below compares against this reference, so a panel replaced by a newer one
            // is not closed later by its old timer.
            test = WeakReference(panel)
            et.requestFocus()
            // Close the panel automatically after three minutes if it is still shown.
            Handler(Looper.getMainLooper()).postDelayed({ if (test?.get() === panel) closePanel() }, 180_000)
        } catch (_: Throwable) { }
    }

    /**
     * Shared style for the panel's text lines; the bottom padding is 1.5% of the shorter side s.
     */
    private fun testText(act: Activity, s: Float, txt: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(act).apply {
        text = txt; setTextColor(color); textSize = size
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, 0, 0, (s * 0.015f).toInt())
    }

    /** Passes a touch to the calibration overlay when it is shown in [act].
     *  Returns true when the overlay consumed it. */
    fun handleTouch(act: Activity, ev: MotionEvent): Boolean {
        // Only an overlay created in this same activity receives the event; otherwise the caller
        // handles the touch normally.
        val v = calib ?: return false
        if (v.context !== act) return false
        v.onRawTouch(ev); return true
    }

    /** Passes a key to the calibration overlay when it is shown in [act]; key-down events are handled. */
    fun handleKey(act: Activity, ev: KeyEvent): Boolean {
        val v = calib ?: return false
        if (v.context !== act) return false
        // Key-up and other actions are still reported as consumed, so the activity does not act on
        // them while the overlay is shown.
        if (ev.action == KeyEvent.ACTION_DOWN) v.onKey(ev.keyCode)
        return true
    }

    /**
     * A state machine driven by onRawTouch, onKey and the timeout. It goes from two taps, to
     * solve, to a live test, then either saves through accept or leaves everything unchanged
     * through cancel.
     */
    private class CalibView(
        private val act: Activity, private val holder: ViewGroup,
        private val deg: Int, private val auto: Boolean
    ) : View(act) {
        // 0 first target | 1 second target | 2 dot test + confirm | 3 no clear match, restart
        private var phase = 0
        // fixed targets, in view-normalized space
        private val T1 = floatArrayOf(0.12f, 0.16f)
        private val T2 = floatArrayOf(0.88f, 0.16f)
        /**
         * The two raw taps, normalized to the holder.
         */
        private val raw = ArrayList<FloatArray>()
        /**
         * Best transform from solve; phase-2 taps are mapped through it and accept saves it.
         */
        private var cand = "none"
        /**
         * Phase-2 tap marks in view pixels, capped at the 12 newest.
         */
        private val dots = ArrayList<FloatArray>()
        /**
         * Index 0..2 of the button that the remote keys act on.
         */
        private var focus = 0
        /**
         * Set during each phase-2 draw and hit-tested in onRawTouch, so hits follow the layout of
         * the last draw.
         */
        private val btn = arrayOf(RectF(), RectF(), RectF())   // ใช้/ทำใหม่/ยกเลิก
        /**
         * All timers run on the main looper, the same thread that handles touches and draws.
         */
        private val ui = Handler(Looper.getMainLooper())
        // Cancels the calibration when no input arrives in time.
        private val timeout = Runnable { cancel() }
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Resets to the first target. The Retry button and the delayed restart after an unclear
         * result both come here.
         */
        fun begin() { phase = 0; raw.clear(); dots.clear(); arm(30_000); invalidate() }
        /**
         * Replaces any pending timeout, so each call restarts the countdown instead of adding a
         * second one.
         */
        private fun arm(ms: Long) { ui.removeCallbacks(timeout); ui.postDelayed(timeout, ms) }

        /**
         * Drops every pending callback, including a scheduled restart, before removing the
         * overlay; the saved transform is untouched.
         */
        private fun cancel() { ui.removeCallbacksAndMessages(null); finish(this)
            try { Toast.makeText(act, "ยกเลิกการปรับเทียบ — ใช้ค่าเดิม", Toast.LENGTH_SHORT).show() } catch (_: Throwable) {} }
        /**
         * Saves with source calib and no server marker, leaving the last server id as it was.
         */
        private fun accept() { ui.removeCallbacksAndMessages(null)
            save(act, cand, "calib", null); finish(this)
            if (auto) { showTest(act, deg) }
            else { try { Toast.makeText(act, "บันทึกทิศทัชแล้ว: " + label(cand), Toast.LENGTH_LONG).show() } catch (_: Throwable) {} } }

        /** Picks the candidate transform that maps both taps closest to the two targets,
         *  accepted only when clearly better than the runner-up. */
        private fun solve() {
            // The targets are defined in view space. Converting them to image space lets each
            // candidate be judged by where it sends the raw taps.
            val v1 = v2w(deg, T1[0], T1[1])
            val v2 = v2w(deg, T2[0], T2[1])
            var best = "none"; var bd = Float.MAX_VALUE; var sd = Float.MAX_VALUE
            for (c in IDS) {
                val m1 = mapNorm(c, raw[0][0], raw[0][1]); val m2 = mapNorm(c, raw[1][0], raw[1][1])
                val d = (m1[0]-v1[0])*(m1[0]-v1[0]) + (m1[1]-v1[1])*(m1[1]-v1[1]) +
                        (m2[0]-v2[0])*(m2[0]-v2[0]) + (m2[1]-v2[1])*(m2[1]-v2[1])
                // Keeps the best and second-best squared distances. A tie with the best falls to
                // the else branch and sets sd equal to bd.
                if (d < bd) { sd = bd; bd = d; best = c } else if (d < sd) sd = d
            }
            // Requires a near match and a clear margin. At 0° with taps exactly on the targets,
            // none scores 0 and the runner-up fy scores about 0.92, so none is accepted. A tie
            // leaves sd − bd at 0 and is rejected. A rejection shows phase 3 for 2.2 s with the
            // timeout removed, then starts again.
            if (bd < 0.06f && (sd - bd) > 0.10f) { cand = best; phase = 2; focus = 0; arm(60_000) }
            else { phase = 3; ui.removeCallbacks(timeout); ui.postDelayed({ begin() }, 2200) }
        }

        /** Raw touch, normalized to the holder. Per phase: phase 0 → target1; phase 1 →
         *  target2 + solve; phase 2 → mapped through the candidate into view space, a dot or a button. */
        fun onRawTouch(ev: MotionEvent) {
            // Only finger-down counts, so one tap gives one point regardless of moves and lifts.
            if (ev.actionMasked != MotionEvent.ACTION_DOWN) return
            // Sizes are clamped to at least 1, so a size of 0 before layout cannot turn
            // coordinates into infinity or NaN.
            val dw = holder.width.toFloat().coerceAtLeast(1f); val dh = holder.height.toFloat().coerceAtLeast(1f)
            val vw = width.toFloat().coerceAtLeast(1f); val vh = height.toFloat().coerceAtLeast(1f)
            val nx = ev.x / dw; val ny = ev.y / dh   // raw tap normalized to the holder
            when (phase) {
                // A new first tap discards old points and allows 30 s for the second.
                0 -> { raw.clear(); raw.add(floatArrayOf(nx, ny)); phase = 1; arm(30_000) }
                // The second tap triggers solve at once; solve reads raw[0] and raw[1], which
                // phases 0 and 1 have filled.
                1 -> { raw.add(floatArrayOf(nx, ny)); solve() }
                2 -> {
                    arm(60_000)
                    // Reverses the solve path: the candidate takes the raw tap into image space,
                    // and w2v brings it into this view's rotated frame, where buttons and dots are
                    // drawn. With a correct candidate, the dot lands under the finger.
                    val mapped = mapNorm(cand, nx, ny)
                    val vn = w2v(deg, mapped[0], mapped[1])
                    val vx = vn[0] * vw; val vy = vn[1] * vh
                    val hit = arrayOf(btn[0], btn[1], btn[2]).indexOfFirst { it.contains(vx, vy) }
                    // A hit on Use, Retry or Cancel acts at once. A miss adds a dot and drops the
                    // oldest one beyond 12.
                    when (hit) { 0 -> accept(); 1 -> begin(); 2 -> cancel(); else -> { dots.add(floatArrayOf(vx, vy)); if (dots.size > 12) dots.removeAt(0) } }
                }
            }
            invalidate()
        }

        /** Remote keys: left/right move the focus, OK/Enter activate it, Back/Escape cancel. */
        fun onKey(code: Int) {
            when (code) {
                // Back or Escape cancels in every phase, keeping the saved transform.
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { cancel(); return }
                // Left steps backwards with wrap-around, since (focus + 2) % 3 takes 0 to 2; right
                // takes 2 to 0.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT ->
                    if (phase == 2) focus = if (code == KeyEvent.KEYCODE_DPAD_LEFT) (focus + 2) % 3 else (focus + 1) % 3
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Returning skips the re-arm below, because each choice has already replaced
                    // or removed the timeout. Outside phase 2, Enter only redraws.
                    if (phase == 2) { when (focus) { 0 -> accept(); 1 -> begin(); else -> cancel() }; return }
                }
            }
            // Any key in phase 2 extends the 60-second timeout.
            if (phase == 2) arm(60_000)
            invalidate()
        }

        override fun onDraw(cv: Canvas) {
            val w = width.toFloat(); val h = height.toFloat(); val s = minOf(w, h)
            // An alpha of 250 out of 255 hides the activity almost completely.
            cv.drawColor(Color.argb(250, 5, 8, 13)) // opaque
            p.typeface = Typeface.DEFAULT
            when (phase) {
                2 -> {
                    p.textAlign = Paint.Align.LEFT
                    // All phase-2 sizes scale with the shorter side s, so the layout holds in
                    // either orientation.
                    val m = s * 0.06f
                    p.color = Color.rgb(53,196,138); p.textSize = s * 0.055f; p.isFakeBoldText = true
                    cv.drawText("✓ ได้ค่าแล้ว: " + label(cand), m, m + s * 0.05f, p)
                    p.isFakeBoldText = false; p.color = Color.rgb(184,196,214); p.textSize = s * 0.032f
                    cv.drawText("ลองแตะตรงไหนก็ได้ — จุดฟ้าต้องขึ้นใต้นิ้วพอดี · Tap anywhere: the dot must appear under your finger", m, m + s * 0.11f, p)
                    p.color = Color.rgb(127,178,255)
                    for (d in dots) cv.drawCircle(d[0], d[1], s * 0.022f, p)
                    // Buttons sit in one row above the bottom margin. Each is its label width plus
                    // 8% of s wide, with 2.5% of s between them.
                    val ey = h - m - s * 0.11f
                    val labels = arrayOf("✓ ใช้ค่านี้ · Use", "↻ ทำใหม่ · Retry", "ยกเลิก · Cancel")
                    var x = m
                    for (i in 0..2) {
                        p.textSize = s * 0.036f; p.isFakeBoldText = (i == 0)
                        val tw = p.measureText(labels[i]) + s * 0.08f
                        btn[i].set(x, ey, x + tw, ey + s * 0.11f)
                        p.style = Paint.Style.FILL
                        p.color = if (i == 0) Color.rgb(45,127,249) else Color.rgb(17,24,38)
                        cv.drawRoundRect(btn[i], s * 0.02f, s * 0.02f, p)
                        if (focus == i) { p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.006f; p.color = Color.WHITE; cv.drawRoundRect(btn[i], s * 0.02f, s * 0.02f, p) }
                        p.style = Paint.Style.FILL; p.color = Color.WHITE; p.textAlign = Paint.Align.CENTER
                        cv.drawText(labels[i], btn[i].centerX(), btn[i].centerY() + s * 0.013f, p)
                        p.textAlign = Paint.Align.LEFT; p.isFakeBoldText = false
                        x += tw + s * 0.025f
                    }
                    p.color = Color.rgb(111,124,145); p.textSize = s * 0.024f
                    cv.drawText("ใช้ปุ่มลูกศรซ้าย/ขวา + OK บนรีโมตได้ · บันทึกในจอ แล้วส่งกลับไปแสดงในคอนโซลเอง", m, ey - s * 0.03f, p)
                }
                else -> {
                    // The two targets; the one to tap next is highlighted.
                    val r = 0.045f * s
                    // Targets are placed in this view's own pixel space, which is rotated with the
                    // screen, matching the view-normalized T1 and T2 used by solve.
                    drawTarget(cv, T1[0] * w, T1[1] * h, r, phase == 0, "①")
                    drawTarget(cv, T2[0] * w, T2[1] * h, r, phase == 1, "②")
                    p.textAlign = Paint.Align.CENTER
                    p.color = Color.rgb(138,151,171); p.textSize = s * 0.032f
                    val modeTag = if (auto) "ตรวจจอ & ตั้งค่าอัตโนมัติ · ขั้น 1/2 ทัช · Auto setup" else "ปรับเทียบทัช · Touch calibration"
                    cv.drawText(modeTag, w / 2f, h * 0.42f, p)
                    p.color = Color.WHITE; p.textSize = s * 0.06f; p.isFakeBoldText = true
                    cv.drawText(when (phase) { 0 -> "แตะที่วงกลม ①"; 1 -> "แตะที่วงกลม ②"; else -> "ไม่แน่ใจ — แตะใหม่อีกครั้ง" }, w / 2f, h * 0.52f, p)
                    p.isFakeBoldText = false
                    p.color = Color.rgb(184,196,214); p.textSize = s * 0.034f
                    cv.drawText(when (phase) { 0 -> "Tap circle ①"; 1 -> "Tap circle ②"; else -> "Not sure — tap again" }, w / 2f, h * 0.59f, p)
                    p.color = Color.rgb(111,124,145); p.textSize = s * 0.026f
                    // minOf keeps the counter at 2 during phase 3.
                    cv.drawText("จุด ${minOf(phase, 1) + 1} จาก 2 · ไม่แตะใน 30 วิ หรือกด Back = ยกเลิก ค่าเดิมไม่เปลี่ยน", w / 2f, h * 0.67f, p)
                }
            }
        }

        /** Draws a numbered target; the active one gets halos and a crosshair. */
        private fun drawTarget(cv: Canvas, px: Float, py: Float, r: Float, active: Boolean, num: String) {
            // The active target gets two translucent halos at 2.4 and 1.7 times r, plus a solid
            // core.
            if (active) {
                p.style = Paint.Style.FILL
                p.color = Color.argb(60, 45,127,249); cv.drawCircle(px, py, r * 2.4f, p)
                p.color = Color.argb(120,45,127,249); cv.drawCircle(px, py, r * 1.7f, p)
                p.color = Color.rgb(45,127,249); cv.drawCircle(px, py, r, p)
                p.color = Color.WHITE; p.strokeWidth = r * 0.12f; p.style = Paint.Style.STROKE
                // The crosshair arms run from 0.5r to 1.6r from the center, leaving the core
                // clear.
                cv.drawLine(px - r * 1.6f, py, px - r * 0.5f, py, p); cv.drawLine(px + r * 0.5f, py, px + r * 1.6f, py, p)
                cv.drawLine(px, py - r * 1.6f, px, py - r * 0.5f, p); cv.drawLine(px, py + r * 0.5f, px, py + r * 1.6f, p)
            } else {
                p.style = Paint.Style.FILL; p.color = Color.argb(90,138,151,171); cv.drawCircle(px, py, r * 0.55f, p)
            }
            p.style = Paint.Style.FILL
            p.color = if (active) Color.rgb(127,178,255) else Color.rgb(111,124,145)
            p.textSize = r * 1.1f; p.isFakeBoldText = true; p.textAlign = Paint.Align.CENTER
            // The number sits 2.9r below the center, beneath the outer halo.
            cv.drawText(num, px, py + r * 2.9f, p)
            p.isFakeBoldText = false
        }

        /**
         * Stops the timeout and any pending restart once the view leaves the window, so they
         * cannot act on a removed overlay, and frees the slot for the next calibration.
         */
        override fun onDetachedFromWindow() { ui.removeCallbacksAndMessages(null); if (calib === this) calib = null; super.onDetachedFromWindow() }
    }
}
