/*
 * Runs the USB stock-enrolment flow for a TV box. Server host, scheme and `src` come from the
 * config embedded in the APK, and the hwid comes from Prefs. The activity builds a remote-friendly
 * screen with three step lines, a message box and buttons, then starts the flow automatically.
 * `start` runs `run` on a worker thread and uses `busy` so only one run happens at a time. `run`
 * first tries to become Device Owner by root, wireless pairing or local ADB, then posts the
 * hardware report to the server, saves the stock-screen URL and later hands over to MainActivity.
 * Every view change from the worker goes through the main-thread handler `ui`.
 */
package co.callevex.zer0steam.tv

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class UsbStockActivity : Activity() {
    /**
     * Assigned first thing in onCreate; every later read of hwid, PIN or URL goes through it.
     */
    private lateinit var prefs: Prefs
    /**
     * Main-looper handler; the worker thread never touches views directly, only through posts on
     * this handler.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * A blank host stops the flow in onCreate; `https` picks the URL scheme for both the enrolment
     * POST and the saved screen URL.
     */
    private var host = ""
    private var https = true
    /**
     * Sent only when non-blank; the value "www" also selects the alternative closing message after
     * enrolment.
     */
    private var src = ""
    private var hwid = ""

    /**
     * These views are assigned in buildUi, which must run before any set, showMsg or fail call.
     */
    private lateinit var stepOwner: TextView
    private lateinit var stepEnrol: TextView
    private lateinit var stepStock: TextView
    private lateinit var msg: TextView
    private lateinit var btnGo: Button
    private lateinit var btnSkip: Button
    private lateinit var btnCancel: Button

    /**
     * Volatile because the worker thread clears it in `finally` while the main thread reads it in
     * start and onBackPressed.
     */
    @Volatile
    private var busy = false

    /**
     * Converts dp to pixels and truncates, e.g. 40 dp at density 1.5 gives 60 px.
     */
    private fun px(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Thai text, a line break, then the English text. */
    private fun bilingual(th: String, en: String) = "$th\n$en"

    /**
     * Order matters: config and hwid are read before buildUi because the header text uses them,
     * and buildUi runs before fail because fail changes the message box and buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        // Server settings come from the config embedded in this APK.
        runCatching {
            // A missing config parses as "{}", so host stays blank; malformed JSON is swallowed by
            // runCatching and the defaults stay.
            val conf = JSONObject(ApkConfig.readEmbeddedConfig(this) ?: "{}")
            host = conf.optString("host", "").trim()
            https = conf.optBoolean("https", true)
            src = conf.optString("src", "").trim()
        }
        // Use the stored hwid, else one detected from the hardware.
        hwid = runCatching { prefs.hwid.ifEmpty { prefs.hardwareHwid() } }.getOrDefault("")
        // Store the detected hwid if none was saved yet.
        runCatching { if (prefs.hwid.isBlank() && hwid.isNotBlank()) prefs.hwid = hwid }

        // The header captures hwid and host here; later changes to them would not show.
        buildUi()

        if (host.isBlank()) {
            fail(bilingual(
                "APK นี้ไม่มีที่อยู่ server ฝังมา — ดาวน์โหลด APK สำหรับ USB ใหม่จาก Device Manager",
                "This APK has no server address — download the USB APK again from Device Manager"
            ))
            // Returning skips the automatic start, so only the error is shown; the buttons that
            // fail reveals remain the only way on.
            return
        }
        // Start automatically after a short delay.
        ui.postDelayed({ start(skipOwner = false) }, 600)
    }

    // ---------------- UI (D-pad addressable) ----------------

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(40), px(28), px(40), px(28))
            setBackgroundColor(Color.parseColor("#0b0f14"))
        }
        root.addView(makeText("📦  ลงทะเบียนเข้าสต็อก · Stock enrolment (USB)", 24f, bold = true))
        root.addView(makeText("Device ID: $hwid   ·   Server: $host", 16f, color = "#8b97a7"))

        stepOwner = makeText("○  ① Device Owner", 19f)
        stepEnrol = makeText("○  ② ส่งสเปก + ลงทะเบียนเข้าสต็อก · Report specs + enrol", 19f)
        stepStock = makeText("○  ③ ตั้งจอเป็นหน้ารอขาย · Switch to the stock screen", 19f)
        root.addView(stepOwner)
        root.addView(stepEnrol)
        root.addView(stepStock)

        msg = makeText("", 17f, color = "#f5b544").apply {
            setPadding(px(16), px(12), px(16), px(12))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#141a22"))
                cornerRadius = px(10).toFloat()
            }
        }
        // Placed in a ScrollView with zero height and weight 1, so the message box fills the
        // leftover height and long error text scrolls while the buttons stay visible at the
        // bottom.
        val msgScroll = ScrollView(this).apply { addView(msg) }
        root.addView(
            msgScroll,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f
            ).apply { topMargin = px(12); bottomMargin = px(12) }
        )

        val btnRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
        }
        // Retry, enrol without Device Owner, and cancel.
        btnGo = makeButton("↻  ลองใหม่ · Retry", primary = true)
        // Starts the same flow with skipOwner = true, so step ① is marked skipped and enrolment
        // continues without Device Owner.
        btnSkip = makeButton("ลงสต็อกโดยไม่เป็น Device Owner · Enrol without Device Owner", primary = false)
        btnCancel = makeButton("ยกเลิก — ตั้งค่าเอง · Cancel", primary = false)
        // Builds new params for each button, each with a 12 dp end margin as the gap between
        // buttons.
        fun lp() = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = px(12) }
        btnRow.addView(btnGo, lp())
        btnRow.addView(btnSkip, lp())
        btnRow.addView(btnCancel, lp())
        root.addView(btnRow)

        btnGo.setOnClickListener { start(skipOwner = false) }
        btnSkip.setOnClickListener { start(skipOwner = true) }
        btnCancel.setOnClickListener { finishFlow(enrolled = false) }
        // Retry and skip stay hidden until fail shows them; Cancel is always visible and leaves
        // with enrolled = false.
        btnGo.visibility = android.view.View.GONE
        btnSkip.visibility = android.view.View.GONE

        setContentView(root)
    }

    /**
     * Every text line on the screen uses this: a colour given as a hex string, optional bold, and
     * 4 dp of vertical padding.
     */
    private fun makeText(s: String, size: Float, color: String = "#e8edf4", bold: Boolean = false) =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(Color.parseColor(color))
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, px(4), 0, px(4))
        }

    /**
     * Buttons are focusable so the D-pad can reach them; each has its own GradientDrawable, which
     * lets the focus listener change only that button's stroke.
     */
    private fun makeButton(s: String, primary: Boolean) = Button(this).apply {
        text = s
        textSize = 16f
        isAllCaps = false
        setTextColor(Color.WHITE)
        isFocusable = true
        background = GradientDrawable().apply {
            setColor(Color.parseColor(if (primary) "#2563eb" else "#1f2630"))
            cornerRadius = px(10).toFloat()
            setStroke(px(2), Color.parseColor("#33415a"))
        }
        // D-pad focus ring.
        setOnFocusChangeListener { v, focused ->
            (v.background as? GradientDrawable)?.setStroke(
                px(3), Color.parseColor(if (focused) "#ffffff" else "#33415a")
            )
        }
        setPadding(px(20), px(10), px(20), px(10))
    }

    /**
     * Safe to call from the worker thread because the text change is posted to `ui`; the mark (✓,
     * ✗, …, –, ○) is followed by two spaces.
     */
    private fun set(t: TextView, mark: String, text: String) {
        ui.post { t.text = "$mark  $text" }
    }

    /**
     * Posts the change, so messages from the worker appear in the order they were posted.
     */
    private fun showMsg(s: String, color: String = "#f5b544") = ui.post {
        msg.text = s
        msg.setTextColor(Color.parseColor(color))
    }

    /**
     * Besides the red message, this reveals Retry and skip and moves focus to Retry so the remote
     * lands on it.
     */
    private fun fail(s: String) {
        showMsg(s, "#ff8a8a")
        ui.post {
            btnGo.visibility = android.view.View.VISIBLE
            btnSkip.visibility = android.view.View.VISIBLE
            btnGo.requestFocus()
        }
    }

    // ---------------- Device Owner state, root and local ADB ----------------

    private fun isOwner(): Boolean = try {
        (getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(packageName)
    } catch (_: Throwable) {
        // Any error from the policy service counts as not owner, which sends the flow down the
        // setup path.
        false
    }

    /**
     * Component name in the form `dpm set-device-owner` expects, with the class relative to the
     * package.
     */
    private val admin get() = "$packageName/.KioskAdmin"

    /**
     * Extra shell commands run one by one after the dpm command, through root or local ADB, to
     * grant overlay, settings and secure-settings access and enable HDMI-CEC settings.
     */
    private val grants
        get() = listOf(
            "appops set $packageName SYSTEM_ALERT_WINDOW allow",
            "appops set $packageName WRITE_SETTINGS allow",
            "pm grant $packageName android.permission.WRITE_SECURE_SETTINGS",
            "settings put global hdmi_control_enabled 1",
            "settings put global hdmi_control_auto_device_off_enabled 1"
        )

    /** Runs the enrolment flow on a background thread. */
    private fun start(skipOwner: Boolean) {
        // Called only on the main thread (delayed start and clicks), so the check and the set
        // cannot interleave; a press during a run is ignored.
        if (busy) return
        busy = true
        // While running, Retry and skip are hidden and focus moves to Cancel.
        ui.post { btnGo.visibility = android.view.View.GONE; btnSkip.visibility = android.view.View.GONE; btnCancel.requestFocus() }
        Thread {
            try {
                run(skipOwner)
            } catch (t: Throwable) {
                // Anything thrown by the flow ends as a fail message with the exception message,
                // or the class name when there is no message.
                fail("❌ ${t.message ?: t.javaClass.simpleName}")
            } finally {
                // Cleared even after a failure so Retry can start a new run.
                busy = false
            }
        }.start()
    }

    /**
     * Step ① either confirms, obtains or skips Device Owner; a failed attempt returns early
     * without contacting the server.
     */
    private fun run(skipOwner: Boolean) {
        // ① Device Owner.
        var owned = isOwner()
        if (owned) {
            set(stepOwner, "✓", "① Device Owner — เป็นอยู่แล้ว · already set")
        } else if (skipOwner.not()) {
            set(stepOwner, "…", "① Device Owner")
            // setOwner's text is used only for the error message; ownership is decided by checking
            // isOwner again.
            val owErr = setOwner()
            owned = isOwner()
            if (owned.not()) {
                set(stepOwner, "✗", "① Device Owner")
                // Offer retry, or enrolment without Device Owner (no kiosk lock).
                fail(
                    owErr + "\n\n" + bilingual(
                        "แก้แล้วกด \"ลองใหม่\" · หรือกด \"ลงสต็อกโดยไม่เป็น Device Owner\" (จอใช้ได้ แต่ไม่ล็อก kiosk)",
                        "Fix it and press Retry · or enrol without Device Owner (works, but no full kiosk lock)"
                    )
                )
                // The user can now press Retry, which tries ownership again, or skip, which enrols
                // without ownership.
                return
            }
            set(stepOwner, "✓", "① Device Owner")
        } else {
            set(stepOwner, "–", "① Device Owner — ข้าม · skipped")
        }

        // ② Enrolment + ③ stock screen.
        set(stepEnrol, "…", "② ส่งสเปก + ลงทะเบียนเข้าสต็อก · Report specs + enrol")
        showMsg(bilingual("กำลังลงทะเบียนกับ $host ...", "Enrolling with $host ..."), "#8b97a7")

        // versionName can be null, in which case an empty string is sent as `app`.
        val ver = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Throwable) {
            ""
        }
        // Request body: hwid, owner flag, app version, optional src, and `hw` only if HwReport's
        // output parses as JSON.
        val body = JSONObject().apply {
            put("hwid", hwid)
            put("owner", owned)
            put("app", ver)
            if (src.isNotBlank()) put("src", src)
            // Hardware spec report; failures are ignored.
            runCatching { put("hw", JSONObject(HwReport.json(applicationContext, ver))) }
        }
        val scheme = if (https) "https" else "http"
        // Code -1 means the request failed before any HTTP status; `resp` then holds the error
        // text.
        val (code, resp) = post("$scheme://$host/api/stock/usb-enroll", body.toString())
        // A body that is not JSON becomes an empty object, so `ok` reads false and the error
        // branch runs.
        val j = runCatching { JSONObject(resp) }.getOrNull() ?: JSONObject()
        // Success needs both status 200 and `ok` true; for example, a 200 with no `ok` field shows
        // "HTTP 200" unless the server sent an `error`.
        if (code == 200 && j.optBoolean("ok")) {
            set(stepEnrol, "✓", "② เข้าสต็อกแล้ว · Enrolled — เกรด/Grade ${j.optString("grade").ifBlank { "?" }} · ${j.optString("lot")}")

            // ③ Point the screen at the stock page, with the local unlock PIN.
            val pin = runCatching { prefs.unlockPin.ifBlank { "12345" } }.getOrDefault("12345")
            // The screen URL carries ui=0, the fixed STOCK_ID as company and the local unlock PIN;
            // applyUrl returns false, or throws (caught as false), when it cannot save.
            val saved = runCatching { prefs.applyUrl("$scheme://$host/?ui=0&company=$STOCK_ID&pin=$pin") }.getOrDefault(false)
            if (!saved) {
                set(stepStock, "✗", "③")
                fail(bilingual("ตั้งที่อยู่ server ไม่สำเร็จ", "Could not save the server address"))
                return
            }
            set(stepStock, "✓", "③ ตั้งจอเป็นหน้ารอขาย · Stock screen")
            // A non-empty `flags` array from the server adds a spec-mismatch warning line to the
            // success message.
            val flags = j.optJSONArray("flags")
            val flagNote = if (flags != null && flags.length() > 0)
                "\n⚑ " + bilingual("สเปกไม่ตรงที่โฆษณา — แจ้งผู้ดูแลก่อนขาย",
                    "Spec does not match the label — tell the admin before selling")
            else ""
            // Only src "www" gets the contact-our-team ending; any other value gets the in-stock
            // ending.
            val tail = if (src == "www")
                bilingual(
                    "เสร็จแล้ว — ลงทะเบียนกล่องแล้ว · แจ้งทีมงานเพื่อผูกเข้าบริษัทของคุณ (สแกน QR บนจอเพื่อติดต่อ) · ถอดแฟลชไดรฟ์ได้",
                    "Done — the box is registered · contact our team to link it to your company (scan the QR on screen) · you can remove the flash drive"
                )
            else bilingual(
                "เสร็จแล้ว — กล่องอยู่ในสต็อก (Device Management ติดป้าย USB) · ถอด USB ได้",
                "Done — the box is in stock (USB tag in Device Management) · you can remove the USB"
            )
            // The success message joins the chosen ending, any spec warning and, when not owner, a
            // Not Device Owner line.
            showMsg(
                "✅ " + tail + flagNote + (if (owned) "" else "\n" + bilingual("ไม่ได้เป็น Device Owner", "Not Device Owner")),
                "#4ade80"
            )
            // Go on to the main screen after a few seconds.
            ui.postDelayed({ finishFlow(enrolled = true) }, 6000)
        } else {
            set(stepEnrol, "✗", "② ส่งสเปก + ลงทะเบียนเข้าสต็อก · Report specs + enrol")
            // The server's `error` field comes first; otherwise a code of 0 or less shows the
            // unreachable-server text plus the error in parentheses, and any other code shows, for
            // example, "HTTP 500".
            val errRaw = j.optString("error").ifBlank {
                if (code <= 0) bilingual(
                    "ต่อ server ไม่ได้ — ตรวจเน็ตของกล่อง",
                    "Cannot reach the server — check the box's network"
                ) + " ($resp)" else "HTTP $code"
            }
            fail("❌ $errRaw")
        }
    }

    // ---- device-owner recipe ----

    /**
     * Tries root first, then wireless-debugging pairing, then local ADB.
     * Returns "" on success, otherwise a message for the user.
     */
    private fun setOwner(): String {
        // Root route: grants are tried only when the dpm command exits 0, and ownership is then
        // confirmed with isOwner; otherwise the next routes are tried.
        if (tryRoot("dpm set-device-owner $admin")) {
            runCatching { grants.forEach { tryRoot(it) } }
            if (isOwner()) return ""
        }
        // Android 11+: pair over wireless debugging when the local ADB port is closed.
        if (!LocalAdb.portOpen() && WirelessSetup.supported()) {
            // Shown before the pairing helper starts, so the user knows to follow the floating
            // keypad.
            showMsg(
                "👉 " + bilingual(
                    "Android 11+: ทำตามแป้นลอยมุมขวาบน — เปิด \"การแก้ไขข้อบกพร่องแบบไร้สาย\" › \"จับคู่อุปกรณ์ด้วยรหัสการจับคู่\" แล้วกดรหัส 6 หลักบนแป้นลอย",
                    "Android 11+: follow the floating keypad - turn on Wireless debugging › Pair device with pairing code, then enter the 6-digit code"
                ),
                "#ffd166"
            )
            // This latch lets the worker thread wait for the pairing callback, which runs
            // elsewhere; the worker blocks here meanwhile.
            val done = java.util.concurrent.CountDownLatch(1)
            // Stays (false, "") unless the callback reports, which lets the code after the wait
            // tell "no report" apart from a reported result.
            var result = false to ""
            // WirelessSetup.start runs on the main thread through `ui`, because it shows UI.
            ui.post {
                val started = WirelessSetup.start(this) { ok, m ->
                    result = ok to m
                    done.countDown()
                }
                // If start fails and the callback has not reported, the latch is released at once
                // so the worker does not wait the full timeout.
                if (!started && result.second.isEmpty()) done.countDown()
            }
            // Waits at most 11 minutes; when the timeout passes, the flow carries on as if no
            // result came.
            done.await(11, java.util.concurrent.TimeUnit.MINUTES)
            if (isOwner()) return ""
            // A reported message is returned, with ❌ only when not ok; with no message, the flow
            // falls through to the local ADB checks.
            if (result.second.isNotBlank())
                return (if (!result.first) "❌ " else "") + result.second
        }

        // No root and no local ADB port: nothing else to try.
        if (!LocalAdb.portOpen()) {
            // Returned when the local ADB port is closed, which happens when root failed and
            // pairing was unsupported or did not lead to ownership.
            return "❌ " + bilingual(
                "เปิดสิทธิ์ไม่ได้ — กล่องไม่ได้เปิด ADB ทางเครือข่าย\n" +
                    "เปิด: ตั้งค่า › เกี่ยวกับ › กด \"หมายเลขบิลด์\" 7 ครั้ง → ตั้งค่า › ตัวเลือกสำหรับนักพัฒนา › เปิด \"การแก้ไขข้อบกพร่อง USB/ADB\" (และ \"ADB ผ่านเครือข่าย\" ถ้ามี) แล้วกด ลองใหม่\n" +
                    "กล่องที่ไม่มีตัวเลือกนี้ ใช้ตัวติดตั้งบนคอมแทน",
                "No permission route — network ADB is off.\n" +
                    "Enable: Settings › About › press \"Build number\" 7 times → Developer options › turn on USB/ADB debugging (and \"ADB over network\" if present), then Retry.\n" +
                    "Boxes without it: use the PC installer instead."
            )
        }

        // Fall back to local ADB; the connection may ask for authorization on screen.
        val adb = LocalAdb(File(filesDir, "adbkey"), "zsteam@" + Build.MODEL)
        // The key is kept in filesDir under a fixed name; the lambda runs when the TV shows the
        // authorization prompt, and a non-null return from connect is treated as an error and
        // returned.
        adb.connect {
            showMsg("👉 " + bilingual(
                "กด \"อนุญาต\" (Allow) ที่หน้าต่างบนจอด้วยรีโมต — ติ๊ก \"อนุญาตจากคอมพิวเตอร์นี้เสมอ\" ด้วย",
                "Press \"Allow\" on the dialog with the remote — tick \"Always allow from this computer\""
            ), "#ffd166")
        }?.let { return "❌ $it" }
        // The `finally` block closes the ADB connection on every return and exception below.
        try {
            showMsg(bilingual("กำลังตั้ง Device Owner ...", "Setting Device Owner ..."), "#8b97a7")
            // The dpm output is kept, because its last line and its wording are used to diagnose a
            // failure.
            val out = adb.shell("dpm set-device-owner $admin")
            grants.forEach { adb.shell(it) }
            // Short pause before checking ownership again after the dpm and grant commands.
            Thread.sleep(900)
            if (isOwner()) return ""
            // Takes the last non-blank line, e.g. output "Java exception\nError: not allowed\n"
            // gives "Error: not allowed".
            val last = out.trim().lines().lastOrNull { it.isNotBlank() } ?: ""
            return "❌ $last\n" + blockers(adb, out)
        } finally {
            adb.close()
        }
    }

    /** Lists likely reasons why setting Device Owner failed, each with its fix. */
    private fun blockers(adb: LocalAdb, dpmOut: String): String {
        val out = ArrayList<String>()

        // 1. The device lacks the device_admin feature.
        val features = adb.shell("pm list features")
        // Judged only when the output contains "feature:", so an empty or failed listing does not
        // raise a false alarm.
        if (features.contains("feature:") && !features.contains("android.software.device_admin")) {
            out += bilingual(
                "• รุ่นนี้ผู้ผลิตปิดฟีเจอร์ Device Owner → ตั้งไม่ได้ทุกวิธี",
                "• The maker removed Device Owner on this model"
            )
        }

        // 2. Accounts on the device.
        val accounts = Regex("Account\\s*\\{name=[^,}]*,\\s*type=([^}\\s]+)\\}")
            .findAll(adb.shell("dumpsys account")).map { it.groupValues[1] }.toList()
        // The regex captures the account type; e.g. two accounts of one type count as 2, but the
        // type is listed once through distinct().
        if (accounts.isNotEmpty()) {
            out += bilingual(
                "• มีบัญชีค้าง ${accounts.size} บัญชี (${accounts.distinct().joinToString()}) → " +
                    "ตั้งค่า › บัญชีและการลงชื่อเข้าใช้ › ลบออกทั้งหมด แล้วกด ลองใหม่ (ไม่ต้อง factory reset)",
                "• ${accounts.size} account(s) (${accounts.distinct().joinToString()}) → " +
                    "Settings › Accounts & sign-in › remove all, then Retry"
            )
        }

        // 3. Extra users besides user 0 are removed here.
        val users = Regex("UserInfo\\{(\\d+):([^:}]*)")
            .findAll(adb.shell("pm list users"))
            .filter { it.groupValues[1] != "0" }.toList()
        // This step also removes every user except 0, using the id from group 1; e.g.
        // "UserInfo{10:Guest:..." removes user 10 and reports "Guest".
        if (users.isNotEmpty()) {
            users.forEach { adb.shell("pm remove-user ${it.groupValues[1]}") }
            out += bilingual(
                "• ลบผู้ใช้เสริมให้แล้ว (${users.joinToString { it.groupValues[2] }}) → กด ลองใหม่",
                "• Removed extra user(s) (${users.joinToString { it.groupValues[2] }}) → press Retry"
            )
        }

        // 4. dpm reports the device as already set up / provisioned.
        if (Regex("(?i)already set up|already provisioned|is provisioned").containsMatchIn(dpmOut)) {
            // Matched case-insensitively against the dpm output, not a separate command.
            out += bilingual(
                "• ROM นี้ไม่ยอมตั้งหลังผ่านหน้าตั้งค่าครั้งแรก → factory reset แล้วติดตั้งก่อนลงชื่อบัญชีใด ๆ",
                "• This ROM refuses after first-time setup → factory reset, then install before signing in"
            )
        }

        // Empty when no cause matched, so the caller's message ends with just the dpm line.
        return out.joinToString("\n")
    }

    /**
     * Succeeds only when `su -c` finishes within 15 s with exit code 0; if `su` cannot be started,
     * exec throws and the result is false.
     */
    private fun tryRoot(cmd: String): Boolean = try {
        val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
        (waitFor(p, 15_000) && p.exitValue() == 0).also { p.destroy() }   // closes its pipes
    } catch (_: Throwable) {
        false
    }

    /**
     * Process.exitValue throws until the process ends, so the loop polls it every 150 ms; when
     * time runs out, the process is destroyed and false is returned.
     */
    private fun waitFor(p: Process, ms: Long): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            try {
                p.exitValue(); return true
            } catch (_: IllegalThreadStateException) {
                Thread.sleep(150)
            }
        }
        try {
            p.destroy()
        } catch (_: Throwable) {
        }
        return false
    }

    /** @return HTTP code and the response body, or -1 and the error message. */
    private fun post(url: String, json: String): Pair<Int, String> = try {
        // Connect timeout 10 s and read timeout 20 s, so a dead server fails in about 30 s at
        // most.
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        // `use` closes the output stream after writing the UTF-8 body; reading responseCode then
        // sends the request.
        c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        // A 2xx reply is read from inputStream and other codes from errorStream; if errorStream is
        // null, inputStream is read instead, and an exception there becomes -1 through the catch.
        Pair(code, (if (code in 200..299) c.inputStream else c.errorStream ?: c.inputStream).bufferedReader().use { it.readText() })
    } catch (t: Throwable) {
        Pair(-1, t.message ?: t.javaClass.simpleName)
    }

    /**
     * `commit` writes synchronously before MainActivity starts, so shouldRun already sees done =
     * true; NEW_TASK together with CLEAR_TASK replaces this task.
     */
    private fun finishFlow(enrolled: Boolean) {
        ui.removeCallbacksAndMessages(null)   // a pending hand-off must not finish the flow twice
        runCatching {
            getSharedPreferences(SP, MODE_PRIVATE).edit().putBoolean("done", true)
                .putBoolean("enrolled", enrolled).commit()
        }
        val i = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        startActivity(i)
        finish()
    }

    /**
     * Back finishes the flow as not enrolled, but only while no run is in progress.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Ignored while the flow is running.
        if (busy.not()) finishFlow(enrolled = false)
    }

    companion object {
        /**
         * Preferences file that holds the `done` and `enrolled` flags written by finishFlow.
         */
        private const val SP = "zs_usbstock"
        private const val STOCK_ID = "zs-stock"

        /** True when the embedded config enables USB stock enrolment and it has not finished yet. */
        fun shouldRun(ctx: Context): Boolean {
            // False when there is no embedded config (the elvis returns early), when `stockUsb` is
            // false or missing, after a finished flow, or on any parse error.
            return try {
                val conf = JSONObject(ApkConfig.readEmbeddedConfig(ctx) ?: return false)
                conf.optBoolean("stockUsb", false) &&
                        !ctx.getSharedPreferences(SP, MODE_PRIVATE).getBoolean("done", false)
            } catch (_: Throwable) {
                false
            }
        }
    }
}
