/*
 * Draws a custom on-screen keyboard in an overlay inside the activity's content view and sends its
 * keys to whichever input field has focus. attach starts one Session, kept in the object's session
 * field, which polls every 300 ms on the main thread. Each poll decides whether the drawn keyboard
 * applies (stored mode, view rotation, TouchMap), blocks the system IME while it does, finds the
 * focused EditText or WebView field, and shows a numeric or text layout. KbView turns touches into
 * calls to the Session's type, backspace and enter. These reach the field through an
 * InputConnection, injected JavaScript, or raw key events for cross-origin iframes.
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout

import java.lang.ref.WeakReference

import org.json.JSONObject

// 自绘软键盘：叠加在 decor 内容（画面）之上、不 resize，画面可见且不缩放。
// 模式：auto（按画面角度与触控映射判定）/ system（强制系统键盘）/ 另一模式强制自绘。
object ZsKeyboard {

    /**
     * Preference key under which the chosen keyboard mode is stored.
     */
    private const val K_MODE = "kb_mode"

    // ---------------- 模式 ----------------

    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("", Context.MODE_PRIVATE)

    /**
     * A missing value or any exception while reading preferences falls back to "auto".
     */
    fun mode(ctx: Context): String = try { sp(ctx).getString(K_MODE, "auto") ?: "auto" } catch (e: Throwable) { "auto" }

    fun setMode(ctx: Context, m: String) {
        // Only the two explicit modes are stored as given. Any other string, including unknown
        // ones, is stored as "auto".
        val v = when (m) { "", "system" -> m; else -> "auto" }
        // apply() writes asynchronously. A failure is swallowed, so the previously stored mode
        // stays in effect.
        try { sp(ctx).edit().putString(K_MODE, v).apply() } catch (e: Throwable) {}
    }

    // 当前是否生效。auto：画面已旋转（角度 %360 != 0），或 TouchMap.current 不是 "none" 时用自绘键盘。
    fun decide(ctx: Context, rot: Int): Boolean {
        val m = mode(ctx)
        // The forced mode turns the drawn keyboard on whatever the rotation or mapping.
        if (m == "") return true
        // "system" always leaves input to the platform IME.
        if (m == "system") return false
        // Brings any integer angle into 0..359 so negative and large values also work: -90 gives
        // ((-90 % 360) + 360) % 360 = 270, and 450 gives 90.
        val viewRot = ((rot % 360) + 360) % 360
        val rotated = viewRot != 0
        // In auto mode, a touch mapping other than "none" enables the drawn keyboard even with no
        // rotation.
        val mapped = TouchMap.current != "none"
        return rotated || mapped
    }

    // 便捷版 decide：rot 取 TouchMap.viewRot()。
    fun effectiveFor(ctx: Context): Boolean = try { decide(ctx, TouchMap.viewRot()) } catch (e: Throwable) { false }

    // 当前模式与会话是否生效（1/0）的摘要。
    fun infoJson(ctx: Context): String {
        // With no attached session this reports not effective, regardless of mode.
        val eff = session?.let { it.effective() } ?: false
        // The effective flag is appended as 1 or 0 directly after the mode text.
        return """{"mode":"${mode(ctx)}${if (eff) 1 else 0}}"""
    }

    // ---------------- 绑定 ----------------

    private var session: Session? = null

    fun attach(act: Activity, rot: () -> Int) {
        val s = session
        // Re-attaching the same activity only calls start, which does nothing if the session is
        // already polling.
        if (s != null && s.act.get() === act) { s.start(); return }
        s?.stop()
        // A different activity first stops the old session, which hides its keyboard and lifts its
        // IME block, then starts a fresh one.
        val ns = Session(act, rot); ns.start(); session = ns
    }

    /**
     * Only a session bound to this exact activity is stopped, so a late detach from an older
     * activity leaves a newer session running.
     */
    fun detach(act: Activity) { session?.let { if (it.act.get() === act) { it.stop(); session = null } } }

    // 键盘可见时吞 BACK 用来关键盘。
    fun handleKey(act: Activity, ev: KeyEvent): Boolean {
        val s = session ?: return false
        // Key events pass through untouched unless they come from the bound activity while the
        // keyboard is visible.
        if (s.act.get() !== act || !s.visible()) return false
        if (ev.keyCode != KeyEvent.KEYCODE_BACK) return false
        // Both DOWN and UP of BACK are consumed, so the activity sees neither. The keyboard closes
        // only on UP, once per press.
        if (ev.action == KeyEvent.ACTION_UP) s.hideAndBlur() // BACK 收键盘并放弃焦点，类手机“收键盘”
        return true
    }

    // ---------------- 布局 ----------------

    private class Key(val label: String, val out: String, val type: Int, val w: Float = 1f) { val r = RectF() }
    /**
     * Key type codes; fire() uses them for behavior and onDraw for colors.
     */
    private const val CH = 0; private const val SHIFT = 1; private const val DEL = 2
    private const val LANG = 3; private const val SYM = 4; private const val SPACE = 5
    private const val ENTER = 6; private const val HIDE = 7; private const val MOVE = 8 // MOVE：键盘在上/下半屏间切换

    /**
     * Four Thai rows whose tokens are separated in the string. The shifted set keeps the same row
     * count, so rebuild places its extra keys on the same last row.
     */
    private val TH = listOf("ๅ / - ภ ถ ุ ึ ค ต จ ข ช", "ๆ ไ ำ พ ะ ั ี ร น ย บ ล", "ฟ ห ก ด เ ้ ่ า ส ว ง", "ผ ป แ อ ิ ื ท ม ใ ฝ")
    private val TH_S = listOf("+ ๑ ๒ ๓ ๔ ู ฿ ๕ ๖ ๗ ๘ ๙", "๐ \" ฎ ฑ ธ ํ ๊ ณ ฯ ญ ฐ ,", "ฤ ฆ ฏ โ ฌ ็ ๋ ษ ศ ซ .", "( ) ฉ ฮ ฺ ์ ? ฒ ฬ ฦ")
    private val EN = listOf("", "", "", "")
    private val EN_S = listOf("", "", "", "")
    private val SY = listOf("", "", "", "")

    /**
     * Builds one CH key per non-empty token, and out keeps the token itself. A lone Thai combining
     * mark gets its label built separately from out, so it can be drawn on its own key while the
     * raw character is still sent.
     */
    private fun chars(s: String, w: Float = 1f) = s.split(*charArrayOf()).filter { it.isNotEmpty() }.map { Key(if (it.length == 1 && isMark(it[0])) "" + it else it, it, CH, w) }
    // 泰文组合符号（上下元音、声调等，单独成码点）：键标签单独拼接，发送仍是原字符。
    private fun isMark(c: Char) = c == 'ั' || (c in 'ิ'..'ฺ') || (c in '\u0e47'..'\u0e4e')

    // ---------------- 视图 ----------------

    private class KbView(ctx: Context, val s: Session) : View(ctx) {
        // Changed only through useNumeric, which rebuilds the rows when the value flips.
        var numeric = false
        // Read by Session.show to choose top or bottom gravity.
        var atTop = false // 键盘贴上半屏；默认下半屏。由 MOVE 键切换。
        // shift is one-shot: fire() clears it after the next character.
        private var shift = false; private var sym = false; private var lang = ""
        private var rows: List<List<Key>> = emptyList()
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The key under the active finger. onDraw highlights it, and it fires on release.
        private var pressed: Key? = null
        private val ui = Handler(Looper.getMainLooper())
        // Backspace auto-repeat: after the 450 ms initial delay set on DEL press, it deletes every
        // 70 ms until the finger lifts or the gesture is cancelled.
        private val repeat = object : Runnable { override fun run() { s.backspace(); ui.postDelayed(this, 70) } }
        // Not focusable, so touching the keyboard never takes focus away from the field the
        // session keeps polling.
        init { isFocusable = false; isClickable = true; rebuild() }

        fun useNumeric(n: Boolean) { if (n != numeric) { numeric = n; rebuild() } }

        private fun rebuild() {
            val r = ArrayList<List<Key>>()
            if (numeric) {
                // Numeric layout: three digit rows, a row of dot, zero and DEL, then a control row
                // with a double-width ENTER.
                r.add(chars("1 2 3")); r.add(chars("4 5 6")); r.add(chars("7 8 9"))
                r.add(listOf(Key(".", ".", CH), Key("0", "0", CH), Key("", "", DEL))); r.add(listOf(Key("", "", HIDE), Key("", "", MOVE), Key("", "", ENTER, 2f)))
            } else {
                // Symbol mode takes precedence over language, and shift chooses between the
                // shifted and plain rows.
                val base = when { sym -> SY; lang == "" -> if (shift) TH_S else TH; else -> if (shift) EN_S else EN }
                base.forEachIndexed { i, row ->
                    val keys = ArrayList<Key>(chars(row))
                    // The last row gets SHIFT at its front (except in symbol mode) and DEL at its
                    // end, each 1.5 units wide.
                    if (i == base.size - 1) {
                        if (!sym) keys.add(0, Key("", "", SHIFT, 1.5f))
                        keys.add(Key("", "", DEL, 1.5f))
                    }
                    r.add(keys)
                }
                // The bottom row weights sum to 1.4+1.2+4+1.5+1+1.2 = 10.3 units, so space takes
                // about 39% of the width.
                r.add(listOf(Key(if (sym) { if (lang == "") "" else "" } else "?123", "", SYM, 1.4f), Key(if (lang == "") "" else "", "", LANG, 1.2f), Key(if (lang == "") "" else "space", " ", SPACE, 4f), Key("", "", ENTER, 1.5f), Key("", "", MOVE, 1f), Key("", "", HIDE, 1.2f)))
            }
            // Key rectangles are not computed here; onDraw calls layoutKeys on every draw.
            rows = r; requestLayout(); invalidate()
        }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            // Layout runs on each draw so rectangles follow size changes. Before the first draw
            // all rectangles are empty, so keyAt finds nothing.
            layoutKeys(w, h)
            c.drawColor(Color.rgb(11, 18, 32))
            // Every row has the same height, so the first key's height serves for corner radius
            // and text size. 40 is used only when there are no rows.
            val rh = if (rows.isNotEmpty()) rows[0][0].r.height() else 40f
            val rad = rh * 0.14f
            for (row in rows) for (k in row) {
                p.style = Paint.Style.FILL
                // Color priority: the pressed key wins, then ENTER, then an active SHIFT, then the
                // character and space color.
                p.color = when {
                    k === pressed -> Color.rgb(61, 111, 191)
                    k.type == ENTER -> Color.rgb(45, 127, 249)
                    k.type == SHIFT && shift -> Color.rgb(77, 143, 247)
                    k.type == CH || k.type == SPACE -> Color.rgb(28, 39, 54)
                    else -> Color.rgb(42, 58, 80)
                }
                c.drawRoundRect(k.r, rad, rad, p)
                p.color = Color.WHITE; p.textAlign = Paint.Align.CENTER
                // Character keys use text 0.46 of the row height; control keys use 0.32.
                p.textSize = rh * (if (k.type == CH) 0.46f else 0.32f)
                val fm = p.fontMetrics
                // ascent is negative, so subtracting half of (ascent + descent) centers the glyph
                // box. With ascent -20 and descent 5, the baseline sits 7.5 px below centerY.
                c.drawText(k.label, k.r.centerX(), k.r.centerY() - (fm.ascent + fm.descent) / 2, p)
            }
        }

        private fun layoutKeys(w: Float, h: Float) {
            if (w <= 0f || h <= 0f) return
            // The gap is 1.2% of the shorter side: 1000x400 gives 4.8 px.
            val gap = minOf(w, h) * 0.012f
            // Each rectangle is shrunk by gap on its right and bottom, and a leading gap starts
            // each row and column, so every key has a gap on all sides.
            val rowH = (h - gap) / rows.size
            var y = gap
            for (row in rows) {
                val totalW = row.sumOf { it.w.toDouble() }.toFloat()
                // Widths are relative weights. With w = 1000, gap = 5 and ten 1-unit keys, unit =
                // 99.5 and each drawn key is 94.5 wide.
                val unit = (w - gap) / totalW
                var x = gap
                for (k in row) {
                    val kw = unit * k.w
                    k.r.set(x, y, x + kw - gap, y + rowH - gap)
                    x += kw
                }
                y += rowH
            }
        }

        // Rectangles never overlap, so the first hit is the only one.
        private fun keyAt(x: Float, y: Float): Key? { for (row in rows) for (k in row) if (k.r.contains(x, y)) return k; return null }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pressed = keyAt(e.x, e.y); invalidate()
                    val k = pressed
                    // DEL deletes once on touch-down and then starts the repeat. Because of this
                    // it is excluded from firing on release, so it does not delete twice.
                    if (k != null && k.type == DEL) { s.backspace(); ui.postDelayed(repeat, 450) }
                }
                MotionEvent.ACTION_POINTER_DOWN -> { // 多指：先结算上一个按压（退格除外），再切到新指。
                    // A new finger settles the previous press first. ACTION_POINTER_UP is not
                    // handled, so the last finger's key fires on the final ACTION_UP.
                    ui.removeCallbacks(repeat); pressed?.let { if (it.type != DEL) fire(it) }
                    pressed = keyAt(e.getX(e.actionIndex), e.getY(e.actionIndex)); invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    ui.removeCallbacks(repeat)
                    pressed?.let { if (it.type != DEL) fire(it) }
                    pressed = null; invalidate()
                }
                MotionEvent.ACTION_CANCEL -> { ui.removeCallbacks(repeat); pressed = null; invalidate() }
            }
            // Every event is consumed, so touches on the keyboard never reach content below.
            return true
        }

        private fun fire(k: Key) {
            when (k.type) {
                // Typing one character releases a one-shot shift.
                CH -> { s.type(k.out); if (shift) { shift = false; rebuild() } }
                SPACE -> s.type(" ")
                DEL -> s.backspace()
                SHIFT -> { shift = !shift; rebuild() }
                // Switching symbols on or off also clears shift.
                SYM -> { sym = !sym; shift = false; rebuild() }
                // Changing language resets both shift and symbols before rebuilding.
                LANG -> { lang = if (lang == "") "" else ""; shift = false; sym = false; rebuild() }
                ENTER -> s.enter()
                HIDE -> s.hideAndBlur()
                MOVE -> s.toggleSide() // 键盘在上/下半屏间切换
            }
        }

        // Drops pending repeat callbacks so backspace stops once the view leaves the window.
        override fun onDetachedFromWindow() { ui.removeCallbacksAndMessages(null); super.onDetachedFromWindow() }
    }

    // ---------------- 会话（轮询聚焦输入框 → 显示/隐藏自绘键盘） ----------------

    private class Session(a: Activity, val rot: () -> Int) {
        /**
         * Held weakly so the session never keeps a destroyed activity alive. poll stops the
         * session once the reference clears.
         */
        val act = WeakReference(a)
        private val ui = Handler(Looper.getMainLooper())
        private var running = false
        private var holder: FrameLayout? = null
        private var kb: KbView? = null
        private var target: WeakReference<View>? = null
        private var kind = ""        // "text" | "number" | ""
        private var xframe = false   // WebView 是否焦在跨域 iframe（JS 注入进不去，只能发原始按键）
        private var lastSig = ""     // 上次检测签名（view/类型/name-id），变了才重建 IC + 取消“隐藏压制”
        private var suppressUntil = 0L // 隐藏压制：用户按隐藏键/返回关闭后，同一输入框的后续轮询不再自动弹出，直到焦点换框或离开文本框
        /**
         * Prevents overlapping evaluateJavascript calls when a result arrives slower than the 300
         * ms poll.
         */
        private var detectBusy = false
        /**
         * Cached per detected field and cleared in onDetected when the signature changes.
         */
        private var ic: InputConnection? = null
        /**
         * Mirrors the window flag, so setImeBlock touches the window only on a real change.
         */
        private var imeBlocked = false

        /**
         * Posting tick once starts the loop, and tick reschedules itself.
         */
        fun start() { if (!running) { running = true; ui.post(tick) } }
        /**
         * Removing all callbacks also cancels the pending tick, so polling ends right away.
         */
        fun stop() { running = false; ui.removeCallbacksAndMessages(null); hide(); setImeBlock(false) }
        fun visible() = kb?.visibility == View.VISIBLE
        /**
         * Calls the rotation supplier on every check, so rotation changes take effect on the next
         * poll.
         */
        fun effective(): Boolean { val a = act.get() ?: return false; return decide(a, rot()) }

        // 用 FLAG_ALT_FOCUSABLE_IM 阻止系统输入法为本窗口弹出。
        private fun setImeBlock(on: Boolean) {
            val a = act.get() ?: return
            // Skips repeated calls with the same state, which happen on every poll.
            if (on == imeBlocked) return
            imeBlocked = on
            try {
                if (on) {
                    a.window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                    // 若 IME 已恰在开着（FLAG 是后贴的，不能撤销已存在的键盘），主动收掉，避免盖住我们的自绘键盘。
                    (a.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(a.window.decorView.windowToken, 0)
                } else a.window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            } catch (e: Throwable) {}
        }

        private val tick = object : Runnable {
            override fun run() {
                if (!running) return
                try { poll() } catch (e: Throwable) {}
                // Reschedules even when poll throws, so one failure does not end polling. Only
                // stop, by clearing running, ends the loop.
                ui.postDelayed(this, 300)
            }
        }

        private fun poll() {
            // A collected activity stops the session, which also hides the keyboard and lifts the
            // IME block.
            val a = act.get() ?: return stop()
            if (a.isFinishing || a.isDestroyed) return stop()
            val eff = effective()
            setImeBlock(eff)            // 自绘键盘生效时阻止系统输入法弹出
            if (!eff) { hide(); return } // 非生效态：藏键盘，输入法阻止已撤销
            val f = a.currentFocus
            when (f) {
                is EditText -> { // 原生文本框：按 inputType 区分数字/文本
                    // Masks the class bits. NUMBER and PHONE select the numeric layout; every
                    // other class, such as datetime, gets text.
                    val cls = f.inputType and InputType.TYPE_MASK_CLASS
                    onDetected(f, if (cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE) "number" else "text", false)
                }
                is WebView -> { // WebView：JS 读 activeElement（同源；跨域 iframe 返回 xframe，用原始按键兜底）
                    // A detection already in flight skips this tick instead of queuing another
                    // script.
                    if (detectBusy) return
                    detectBusy = true
                    // The callback clears detectBusy, then trims the result and splits it into
                    // kind and signature. A blank result, "null" or "none" hides the keyboard. A
                    // result starting with "xframe" targets the WebView as text with raw-key
                    // input.
                    try { f.evaluateJavascript(DETECT_JS) { raw -> detectBusy = false; val t = (raw ?: "").trim().trim(*charArrayOf()); if (t.isEmpty() || t == "null" || t == "none") onDetected(null, "", false) else if (t.startsWith("xframe")) onDetected(f, "text", true) else { val x = t.split(*charArrayOf()); onDetected(f, x[0], false, x.getOrElse(1) { "" }) } } }
                    catch (e: Throwable) { detectBusy = false }
                }
                else -> onDetected(null, "", false)
            }
        }

        // 签名（view+类型+name/id）变→新一轮：清压制 + 重建 IC。
        private fun onDetected(v: View?, k: String, xf: Boolean, sig: String = "") {
            // Resetting the signature makes a later return to the same field count as a change,
            // which lifts suppression.
            if (v == null || k.isEmpty()) { lastSig = ""; hide(); return }
            // The signature joins view identity, the page-supplied name or id, and the kind. A
            // WebView with hash 1234 and sig "finputemail" of kind text gives
            // "1234/finputemail/text". An EditText passes no sig.
            val ns = (System.identityHashCode(v)).toString() + "/" + sig + "/" + k
            val changed = ns != lastSig
            // A new field resets suppression and drops the cached InputConnection, so the next key
            // makes a fresh one.
            if (changed) { lastSig = ns; suppressUntil = 0L; ic = null }
            if (!changed && SystemClock.uptimeMillis() < suppressUntil) return // 纯采样 + 隐藏压制中，不打断用户
            // hideAndBlur sets this value, and it lasts until the signature changes, however long
            // the same field stays focused.
            if (suppressUntil == Long.MAX_VALUE && !changed) return // 永久压制（按返回 / 隐藏键后）同一焦点框不再弹，直到焦点变
            target = WeakReference(v); kind = k; xframe = xf
            // Kind "number" selects the numeric layout.
            show(k == "number" || k == "")
            // Scrolls only on a change, so polling does not keep re-centering a field the user has
            // scrolled away from.
            if (changed && v is WebView && !xf) try { v.evaluateJavascript("try{var e=document.activeElement;e&&e.scrollIntoView&&e.scrollIntoView({block:'center'})}catch(x){}", null) } catch (e: Throwable) {} // 焦点框/类型刚变→把焦点框滚到画面中央
        }

        private fun ensureViews(): Boolean {
            val a = act.get() ?: return false
            // After the activity's content is replaced, the holder loses its parent and the views
            // are created again.
            if (holder?.parent != null) return true
            val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return false
            // The holder itself takes no clicks or focus, so outside the keyboard strip touches
            // reach the content below.
            val h = FrameLayout(a).apply { isClickable = false; isFocusable = false }
            val k = KbView(a, this)
            // The height of 10 is a placeholder; show sets the real height each time.
            h.addView(k, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10, Gravity.BOTTOM))
            // Added over android.R.id.content at full size, so the content is covered but never
            // resized.
            root.addView(h, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            holder = h; kb = k
            return true
        }

        private fun show(numeric: Boolean) {
            if (!ensureViews()) return
            val a = act.get() ?: return
            val h = holder ?: return
            val k = kb ?: return
            val parentV = h.parent as? ViewGroup ?: return
            // Before the parent has been laid out, the display size is used instead.
            val sw = parentV.width.takeIf { it > 0 } ?: a.resources.displayMetrics.widthPixels
            val sh = parentV.height.takeIf { it > 0 } ?: a.resources.displayMetrics.heightPixels
            // 画面转到 90/270 时宽高互换；holder 居中并与画面同角度旋转，半屏靠键盘自身贴上/下。
            val evRot = ((rot() % 360) + 360) % 360
            val portraitView = evRot == 90 || evRot == 270
            // With parent 1920x1080 and rotation 90, the holder becomes 1080 wide and 1920 tall.
            // It is centered, then rotated 90°, so it covers the screen again.
            val kbW = if (portraitView) sh else sw
            val kbFullH = if (portraitView) sw else sh
            val cur = h.layoutParams as? FrameLayout.LayoutParams
            // Layout params are replaced only when width or rotation change, so polling does not
            // force a relayout.
            if (cur == null || cur.width != kbW || h.rotation != evRot.toFloat()) {
                h.layoutParams = FrameLayout.LayoutParams(kbW, kbFullH, Gravity.CENTER)
                h.rotation = evRot.toFloat()
            }
            val density = a.resources.displayMetrics.density
            fun dp(v: Float) = (v * density).toInt()
            val ratio = if (kbFullH > kbW) (if (numeric) 0.2f else 0.24f) else (if (numeric) 0.3f else 0.36f)
            // Height is the ratio clamped between the dp minimum and maximum, capped at half the
            // holder. For a 1920x1080 text layout at density 2: 0.36×1080 = 388, raised to the 420
            // minimum, which is under 540.
            val kbH = minOf((kbFullH * 0.5f).toInt(), maxOf(dp(if (numeric) 170f else 210f), minOf(dp(if (numeric) 280f else 340f), (kbFullH * ratio).toInt())))
            val pos = if (k.atTop) Gravity.TOP else Gravity.BOTTOM
            k.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kbH, pos)
            k.useNumeric(numeric)
            // bringToFront and a high translationZ keep the holder above content siblings added
            // later or raised.
            if (k.visibility != View.VISIBLE) { k.visibility = View.VISIBLE; h.bringToFront(); h.translationZ = 1000f }
            h.requestLayout()
        }

        /**
         * The views stay attached and are only set to GONE, so showing again reuses them.
         */
        private fun hide() { val k = kb ?: return; if (k.visibility != View.GONE) k.visibility = View.GONE }

        // 收键盘 + 把后续轮询暂停（suppressUntil）——否则马上又弹出来。想重新输入就点/选别的输入框。
        // 用 Long.MAX_VALUE（永久，不随时间失效）；只有 onDetected 的焦点换框能解除。
        fun hideAndBlur() {
            hide()
            suppressUntil = Long.MAX_VALUE
            val t = target?.get()
            // Blurring is skipped for cross-origin frames, which script cannot reach.
            if (t is WebView && !xframe) try { t.evaluateJavascript("try{document.activeElement&&document.activeElement.blur()}catch(x){}", null) } catch (e: Throwable) {}
            if (t is EditText) try { t.clearFocus() } catch (e: Throwable) {}
        }

        fun toggleSide() {
            val k = kb ?: return
            k.atTop = !k.atTop
            // Re-running show applies the new gravity with the current layout.
            show(k.numeric)
        }

        // 发送通道：原生框走 InputConnection，同源 WebView 注入 TYPE_JS，跨域 iframe 发原始按键。
        fun type(text: String) { send("", text) }
        /**
         * These op strings are matched in send, in sendKeys and in the injected script.
         */
        fun backspace() { send("del", "") }
        fun enter() { send("enter", "") }

        private fun send(op: String, text: String) {
            // A collected or absent target makes every key a no-op.
            val t = target?.get() ?: return
            try {
                if (t is EditText) {
                    // The InputConnection is created lazily from the EditText with a fresh
                    // EditorInfo and reused until the signature changes. If none can be made,
                    // nothing is sent.
                    val c = ic ?: t.onCreateInputConnection(EditorInfo())?.also { ic = it } ?: return
                    when (op) {
                        "" -> c.commitText(text, 1) // INS
                        "del" -> { val sel = c.getSelectedText(0); if (sel != null && sel.length > 0) c.commitText("", 1) else c.deleteSurroundingText(1, 0) } // BS
                        else -> {
                            // 回车：多行框插换行，其余触发 IME_ACTION_DONE 编辑动作。
                            if (t.onCheckIsTextEditor() && (t.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) c.commitText("\n", 1)
                            else t.onEditorAction(EditorInfo.IME_ACTION_DONE)
                        }
                    }
                } else if (t is WebView && !xframe) { // 同源 WebView：JS 写入焦点框
                    // JSONObject.quote turns the text into a valid JavaScript string literal, with
                    // quotes and escapes. op is placed inside single quotes.
                    t.evaluateJavascript("(" + TYPE_JS + ")(" + JSONObject.quote(text) + ",'" + op + "')", null)
                } else if (t is WebView) sendKeys(t, op, text) // 跨域 iframe：JS 进不去，发裸按键
            } catch (e: Throwable) {}
        }

        // 原始按键：退格/回车直接发键码；字符经 KeyCharacterMap 转成按键序列，无法映射时退回字符串 KeyEvent。
        private fun sendKeys(v: WebView, op: String, text: String) {
            // DOWN and UP share one timestamp, so each press arrives as an instant tap.
            val now = SystemClock.uptimeMillis()
            when (op) {
                "del" -> { v.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0)); v.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0)) }
                "enter" -> { v.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0)); v.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0)) }
                else -> {
                    // getEvents gives null for characters the virtual keyboard map cannot produce,
                    // and a load failure also gives null.
                    val evs = try { KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()) } catch (e: Throwable) { null }
                    // When no key sequence exists, one KeyEvent carries the whole string.
                    if (evs != null) evs.forEach { v.dispatchKeyEvent(it) } else v.dispatchKeyEvent(KeyEvent(now, text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
                }
            }
        }
    }

    // WebView 焦点检测：穿过同源 iframe 取最深 activeElement，返回 "类型|签名"；跨域 iframe 返回 "xframe"，非输入框返回 "none"。
    private const val DETECT_JS = "(function(){try{var d=document,e=d.activeElement,p='';while(e&&e.tagName==='IFRAME'){try{d=e.contentDocument;if(!d)return 'xframe';e=d.activeElement;p+='f'}catch(x){return 'xframe'}}if(!e)return 'none';var t=(e.tagName||'').toLowerCase(),im=(e.getAttribute&&e.getAttribute('inputmode')||'').toLowerCase(),sig=p+t+(e.name||e.id||'');if(e.isContentEditable)return 'text|'+sig;if(t==='textarea')return 'text|'+sig;if(t==='input'){var ty=(e.type||'text').toLowerCase();if(e.readOnly||e.disabled)return 'none';if(im==='numeric'||im==='decimal'||im==='tel')return 'number|'+sig;if(['text','search','email','url','password'].indexOf(ty)>=0)return 'text|'+sig;if(ty==='number'||ty==='tel')return 'number|'+sig}return 'none'}catch(x){return 'none'}})()"

    // 向 WebView 焦点框写入：沿同源 iframe 找到最深 activeElement。
    // op='ins' 插入 t（execCommand，失败时改 value 并派发 input）；'del' 删除选区或光标左一字；
    // 'enter' 派发 Enter 键事件，未被拦截时在多行框换行、在表单里点提交按钮或提交表单。
    private const val TYPE_JS = "function(t,op){var d=document,e=d.activeElement;while(e&&e.tagName==='IFRAME'){try{d=e.contentDocument;e=d.activeElement}catch(x){return}}if(!e)return;function fire(){try{e.dispatchEvent(new Event('input',{bubbles:true}))}catch(x){}}function setv(v,c){try{e.value=v;if(c!=null){try{e.selectionStart=e.selectionEnd=c}catch(x){}}}catch(x){}fire()}if(op==='ins'){var ok=false;try{ok=d.execCommand('insertText',false,t)}catch(x){}if(!ok&&'value' in e){var s=null,en=null;try{s=e.selectionStart;en=e.selectionEnd}catch(x){}if(s==null){setv(e.value+t)}else{setv(e.value.slice(0,s)+t+e.value.slice(en),s+t.length)}}}else if(op==='del'){var ok2=false;try{ok2=d.execCommand('delete',false)}catch(x){}if(!ok2&&'value' in e){var a=null,b=null;try{a=e.selectionStart;b=e.selectionEnd}catch(x){}if(a==null){setv(e.value.slice(0,-1))}else if(a!==b){setv(e.value.slice(0,a)+e.value.slice(b),a)}else if(a>0){setv(e.value.slice(0,a-1)+e.value.slice(a),a-1)}}}else if(op==='enter'){var kd=new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true,cancelable:true});var go=e.dispatchEvent(kd);try{e.dispatchEvent(new KeyboardEvent('keypress',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true,cancelable:true}))}catch(x){}if(go){var tg=(e.tagName||'').toLowerCase();if(tg==='textarea'||e.isContentEditable){try{d.execCommand('insertLineBreak')||d.execCommand('insertText',false,'\\n')}catch(x){}}else if(e.form){var bt=e.form.querySelector('[type=submit],button:not([type])');if(bt)bt.click();else if(e.form.requestSubmit)e.form.requestSubmit();else e.form.submit()}}try{e.dispatchEvent(new KeyboardEvent('keyup',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true}))}catch(x){}}}"
}
