/*
 * Builds its whole screen in code: a red heading, the trace in selectable monospace text inside a
 * focusable scroll view that takes all spare height, and a button leading to SetupActivity. Focus
 * is placed on the scroll view first so directional keys scroll the trace before reaching the
 * button.
 */
package co.callevex.zer0steam.tv

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * หน้าต่าง crashlog: แสดง stack trace ที่ App ดัก (uncaught exception) ไว้
 * ดึง trace ผ่าน intent extra ([EXTRA_TRACE]) ที่ App ใส่ไว้ตอนดักข้อผิดพลาด
 */
class CrashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows "no trace" when opened without the extra.
        val trace = intent.getStringExtra(EXTRA_TRACE) ?: "no trace"

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#101314"))
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        root.addView(TextView(this).apply {
            text = "แอปขัดข้อง (crash) — ถ่ายรูปหน้านี้ส่งให้ผู้ดูแล"
            setTextColor(Color.parseColor("#ff6b6b")); textSize = 16f
            setPadding(0, 0, 0, dp(12))
        })
        val tv = TextView(this).apply {
            text = trace; setTextColor(Color.WHITE); textSize = 12f
            typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
        }
        val scroll = ScrollView(this).apply {
            isFocusable = true; isFocusableInTouchMode = true; addView(tv)
        }
        val btn = Button(this).apply {
            text = "ไปหน้าตั้งค่า / กรอกเซิร์ฟเวอร์เอง"
            setOnClickListener {
                // CLEAR_TASK with NEW_TASK replaces the current task, so back does not return to
                // this report; finish() ends this activity as well.
                startActivity(Intent(this@CrashActivity, SetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }
        // Height 0 with weight 1 makes the scroll view fill whatever the heading and button leave.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(btn)
        setContentView(root)
        scroll.requestFocus()
    }

    // dp → px
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // App ใส่ stack trace (+ข้อมูลเครื่อง/เวอร์ชัน) ไว้ใน intent extra นี้ ตอน uncaught exception
        const val EXTRA_TRACE = "trace"
    }
}
