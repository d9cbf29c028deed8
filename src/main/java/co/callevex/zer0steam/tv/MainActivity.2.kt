/*
 * Hosts a full-screen WebView in a FrameLayout with a text overlay on top, and manages three
 * things around it: the soft keyboard, synthetic taps, and renderer crashes. For the keyboard, a
 * global-layout listener pads the bottom of the WebView by the keyboard height. For taps, _asSet
 * stores a target rectangle as fractions of the view plus timing, and _asRunnable then taps that
 * rectangle's centre through the main-thread handler. Real touches go to TouchMap first; the rest
 * are timestamped for the tap loop and rescaled to the decor view size. When the renderer is lost,
 * recoverFromRendererGone replaces the WebView up to five times and reloads the URL from prefs.
 */
package co.callevex.zer0steam.tv

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    internal lateinit var web: WebView
    private lateinit var overlay: TextView
    private lateinit var prefs: Prefs
    /**
     * Counts WebView replacements for the whole activity and is never reset here, so the sixth
     * loss shows the permanent error text instead of reloading.
     */
    private var rendererRestarts = 0

    // กันคีย์บอร์ดบังช่องพิมพ์: แปะ padding-bottom ของ WebView = ความสูงคีย์บอร์ด
    // วัดเทียบกับ rootView ทั้งจอ (ไม่ใช่ root) เพื่อให้ค่า padding นิ่ง
    private var kbLayoutListener: android.view.ViewTreeObserver.OnGlobalLayoutListener? = null
    private fun setupKeyboardResize() {
        // Repeated calls must not stack listeners, so only the first call registers one.
        if (kbLayoutListener != null) return
        val rect = android.graphics.Rect()
        val listener = android.view.ViewTreeObserver.OnGlobalLayoutListener {
            runCatching {
                if (!::web.isInitialized) return@runCatching
                root.getWindowVisibleDisplayFrame(rect)
                val visibleBottom = rect.bottom
                // Example: the screen is 2000 px and the visible frame ends at 1200, so kb = 800,
                // which is above 300 (15%) and gives 800 px of padding. A 100 px gap from a
                // navigation bar stays under the threshold and gives 0.
                val fullHeight = root.rootView.height   // ความสูงจอทั้งจอ
                // คีย์บอร์ด = ส่วนล่างของจอนอกพื้นที่ที่มองเห็น (นับเมื่อเกิน 15% ของจอ)
                val kb = fullHeight - visibleBottom
                val p = if (kb > fullHeight * 0.15) kb else 0
                // Padding is set only when it changes, because setPadding requests a layout, which
                // would fire this listener again.
                if (web.paddingBottom != p)
                    web.setPadding(web.paddingLeft, web.paddingTop, web.paddingRight, p)
            }
        }
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        kbLayoutListener = listener
    }

    // ── Anti-Sleep scripted-drag ──
    // rect (_asLeft/_asTop/_asW/_asH) เป็นสัดส่วน 0..1 ของขนาด WebView
    private val _asHandler = Handler(Looper.getMainLooper())
    private var _asEnabled = false
    private var _asLeft = 0f
    private var _asTop = 0f
    private var _asW = 0f
    private var _asH = 0f
    private var _asRot = 0           // มุมแกนลาก (0/90/180/270)
    private var _asDir = 1           // ทิศการลาก (รีเซ็ตเป็น 1 ใน _asSet)
    private var _asStep = 0
    private var _asIntervalMs = 0L
    private var _asIdleMs = 0L
    private var _asOneWay = false
    private var _lastUserTouchMs = 0L
    @Volatile private var _sseSeen = false
    private val _asRunnable: Runnable = object : Runnable {
        override fun run() {
            // Returning here does not repost the runnable, so the cycle stays stopped until _asSet
            // posts it again.
            if (!_asEnabled || !::web.isInitialized) return
            // กันค่า idle ผิด
            if (_asIdleMs <= 0) _asIdleMs = 15_000L
            // ────── เช็ค user activity ──────
            // ผู้ใช้แตะจอภายใน 5s ล่าสุด = กำลังใช้งาน
            val userActive = android.os.SystemClock.elapsedRealtime() - _lastUserTouchMs < 5000L
            // When _sseSeen is set and no real touch came in the last 5 s, the run ends before
            // tapping and before rescheduling.
            if (_sseSeen && !userActive) return
            // ────── แตะสั้นที่กลาง rect ──────
            val cx = (_asLeft + _asW / 2f) * web.width
            val cy = (_asTop + _asH / 2f) * web.height
            // ข้าม _asDrag เพราะ motion ยาว; ใช้ dispatch tap สั้น
            val downT = android.os.SystemClock.uptimeMillis()
            _asDispatch(MotionEvent.ACTION_DOWN, cx, cy, downT, downT)
            // UP reuses downT, so the DOWN/UP pair forms one gesture lasting about 60 ms.
            _asHandler.postDelayed({ _asDispatch(MotionEvent.ACTION_UP, cx, cy, downT, android.os.SystemClock.uptimeMillis()) }, 60)
            // ────── นัดรอบถัดไปหลัง _asIdleMs ──────
            ++_asStep
            // After the first run, the repeat delay is _asIdleMs; _asIntervalMs only sets the
            // first delay, in _asSet.
            _asHandler.postDelayed(this, _asIdleMs)
        }
    }

    /** ลากนิ้วเสมือนบน web ตามแกนของ rect (หมุนตาม _asRot) จาก fromFrac ไป toFrac ภายใน durMs แบ่ง 12 สเต็ป */
    private fun _asDrag(fromFrac: Float, toFrac: Float, durMs: Long) {
        if (!::web.isInitialized) return
        val w = web.width; val h = web.height
        if (w <= 0 || h <= 0) return
        val fw = w.toFloat(); val fh = h.toFloat()
        val ax = _asLeft * fw; val ay = _asTop * fh
        val aw = _asW * fw; val ah = _asH * fh
        val cx = ax + aw / 2f; val cy = ay + ah / 2f
        val rImg = Math.toRadians(_asRot.toDouble())
        // The sine is negated. At rot 0, sinA = 0 and cosA = 1, so the drag runs vertically from
        // cy − ah/2 (fromFrac 0) to cy + ah/2 (fromFrac 1). At rot 90, sinA = −1, so the drag runs
        // along x with radius aw.
        val cosA = Math.cos(rImg).toFloat(); val sinA = (-Math.sin(rImg)).toFloat()
        // ความยาวแกนลากตาม rect ที่หมุน
        val radius = Math.abs(sinA) * aw + Math.abs(cosA) * ah
        val tipX = cx + (fromFrac - 0.5f) * radius * sinA
        val tipY = cy + (fromFrac - 0.5f) * radius * cosA
        val endX = cx + (toFrac - 0.5f) * radius * sinA
        val endY = cy + (toFrac - 0.5f) * radius * cosA
        val downT = android.os.SystemClock.uptimeMillis()
        _asDispatch(MotionEvent.ACTION_DOWN, tipX, tipY, downT, downT)
        val steps = 12L
        // For durMs 600, stepDelay is 50: the moves post at 50…600 ms and UP at 650. maxOf keeps
        // the delay at least 1 ms when durMs is below 12.
        val stepDelay = maxOf(1L, durMs / steps)
        for (i in 1..steps) {
            val f = i.toFloat() / steps.toFloat()
            val mx = tipX + (endX - tipX) * f
            val my = tipY + (endY - tipY) * f
            _asHandler.postDelayed({ _asDispatch(MotionEvent.ACTION_MOVE, mx, my, downT, android.os.SystemClock.uptimeMillis()) }, i * stepDelay)
        }
        _asHandler.postDelayed({ _asDispatch(MotionEvent.ACTION_UP, endX, endY, downT, android.os.SystemClock.uptimeMillis()) }, steps * stepDelay + stepDelay)
    }

    private fun _asDispatch(action: Int, x: Float, y: Float, downT: Long, evT: Long) {
        if (!::web.isInitialized) return
        // The event has metaState 0. runCatching lets recycle run even if dispatch throws, which
        // returns the event to the pool.
        val ev = MotionEvent.obtain(downT, evT, action, x, y, 0)
        runCatching { web.dispatchTouchEvent(ev) }
        ev.recycle()
    }

    private fun _asSet(enabled: Boolean, sec: Int, idle: Int, oneWay: Boolean, left: Float, top: Float, w: Float, h: Float, rot: Int) {
        // Out-of-range values fall back to defaults: sec 1 becomes 5000 ms, and idle 4000 becomes
        // 15000 ms.
        val interval = (if (sec in 2..600) sec else 5) * 1000L
        val idleMs = (if (idle in 2..3600) idle else 15) * 1000L
        val nl = left.coerceIn(0f, 1f); val nt = top.coerceIn(0f, 1f)
        val nw = w.coerceIn(0.02f, 1f); val nh = h.coerceIn(0.02f, 1f)
        // Rounds to the nearest quarter turn and wraps negatives. For example, −80 → round(−0.89)
        // = −1 → −90 → 270; 450 → 450 % 360 = 90.
        val nr = ((Math.round(rot / 90.0).toInt() * 90) % 360 + 360) % 360
        // Identical settings return early, so repeated calls leave the running schedule and step
        // count untouched.
        if (enabled == _asEnabled && interval == _asIntervalMs &&
            idleMs == _asIdleMs && oneWay == _asOneWay &&
            nl == _asLeft && nt == _asTop && nw == _asW && nh == _asH &&
            nr == _asRot) return
        _asEnabled = enabled; _asIntervalMs = interval; _asIdleMs = idleMs; _asOneWay = oneWay
        _asLeft = nl; _asTop = nt; _asW = nw; _asH = nh; _asRot = nr
        _asStep = 0; _asDir = 1
        // Pending runs are removed before reposting, so two tap loops never run at once.
        _asHandler.removeCallbacks(_asRunnable)
        if (_asEnabled) _asHandler.postDelayed(_asRunnable, _asIntervalMs)
    }

    // TouchMap ได้ touch ก่อน; ที่เหลือแปลงพิกัดตามขนาด decorView แล้วส่งต่อ
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches consumed by TouchMap return true without updating _lastUserTouchMs.
        if (TouchMap.handleTouch(this, ev)) return true
        // ทุก touch ของผู้ใช้ = รีเซ็ต idle counter ของ Anti-Sleep
        _lastUserTouchMs = android.os.SystemClock.elapsedRealtime()
        // แปลงไม่ได้ (null/throw) → dispatch ต้นฉบับ
        val scaled =
            try {
                TouchMap.transformed(ev, window.decorView.width, window.decorView.height)
            } catch (_: Throwable) {
                null
            }
        // The transformed copy is owned here and is recycled in finally even if dispatch throws;
        // the original ev is left alone.
        if (scaled != null) return try {
            super.dispatchTouchEvent(scaled)
        } finally {
            scaled.recycle()
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun recoverFromRendererGone() {
        // Each cleanup step is in its own runCatching, so a failure in one does not skip removing
        // and destroying the old WebView.
        runCatching { getEdgeCam().stop() }
        runCatching {
            root.removeView(web)
            web.destroy()
        }
        if (++rendererRestarts > 5) {
            overlay.text = "การแสดงผลขัดข้องซ้ำหลายครั้ง (WebView renderer)\nอุปกรณ์อาจมีหน่วยความจำไม่พอกับหน้านี้\nลองลดจำนวนกล้อง/ปิดวิดเจ็ตหนัก ๆ"
            overlay.visibility = View.VISIBLE
            return
        }
        // Adding at index 0 places the new WebView first among the FrameLayout children, so it
        // draws beneath the overlay.
        web = WebView(this).also { configureWebView(it) }
        root.addView(web, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        overlay.visibility = View.VISIBLE
        overlay.text = "การแสดงผลขัดข้อง กำลังโหลดใหม่… ($rendererRestarts)"
        // Clearing the flag makes the tap loop's skip condition start false for the reloaded page.
        _sseSeen = false
        armTokenCookie()
        web.loadUrl(prefs.buildUrl())
    }
}
