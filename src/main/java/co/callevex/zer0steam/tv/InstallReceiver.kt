/*
 * Receives PackageInstaller status broadcasts and, when the system asks the user to confirm,
 * launches the confirmation intent carried in the broadcast. All other statuses are ignored.
 */
package co.callevex.zer0steam.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * InstallReceiver — รับผลการติดตั้งจาก PackageInstaller
 * ถ้าระบบต้องให้ผู้ใช้ยืนยัน (STATUS_PENDING_USER_ACTION) → เปิดหน้ายืนยันที่ระบบส่งมาให้
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing extra gives -999, which never equals STATUS_PENDING_USER_ACTION (-1), so nothing
        // happens.
        val status = intent.getIntExtra("android.content.pm.extra.STATUS", -999)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirmIntent != null) {
                try {
                    // NEW_TASK is needed because a receiver's context is not an activity.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(confirmIntent)
                } catch (_: Exception) {}
            }
        }
    }

    companion object {
        const val ACTION = "co.callevex.zer0steam.tv.INSTALL_STATUS"
    }
}
