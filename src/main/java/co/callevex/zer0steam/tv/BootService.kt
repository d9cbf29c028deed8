/*
 * Runs entirely on the main looper: the first MainActivity launch happens inside onStartCommand,
 * the later ones and the final stop are delayed posts to a Handler. Every platform call (channel
 * creation, startForeground, startActivity, stopForeground) has its failures swallowed so the rest
 * of the sequence still runs. START_NOT_STICKY means the system will not recreate the service if
 * its process is killed, and any posts still pending are lost with it.
 */
package co.callevex.zer0steam.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Foreground service สำหรับบูต: แสดง notification แบบ full-screen-intent
 * แล้วเปิด MainActivity ทันทีและซ้ำอีกสองครั้ง ก่อนเอา notification ออกและหยุดตัวเอง
 */
class BootService : Service() {

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from O on; a creation failure is ignored so the notification is
            // still built.
            val ch = NotificationChannel(CHANNEL_ID, "เปิดอัตโนมัติ", NotificationManager.IMPORTANCE_HIGH)
            try { nm?.createNotificationChannel(ch) } catch (t: Throwable) {}
        }
        // FLAG_IMMUTABLE is added from M on, and the one PendingIntent serves both the full-screen
        // intent and a tap.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val activityPi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), piFlags)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("zer0-steam TV")
            .setContentText("กำลังเปิดอัตโนมัติ…")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(activityPi, true)
            .setContentIntent(activityPi)
            .setOngoing(true)
            .build()
    }

    /**
     * If startForeground throws, the launches and the delayed stop are still scheduled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // เข้า foreground ทันทีพร้อม notification
        try { startForeground(NOTIF_ID, buildNotification()) } catch (t: Throwable) {}
        // เปิด MainActivity ทันที แล้วลองซ้ำที่ 1.5 และ 3.5 วินาที
        val handler = Handler(Looper.getMainLooper())
        val launch = object : Runnable {
            override fun run() {
                try { startActivity(Intent(this@BootService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (t: Throwable) {}
            }
        }
        // One synchronous attempt, then the same Runnable is reposted at 1500 and 3500 ms;
        // NEW_TASK is needed because a service has no task of its own.
        launch.run()
        handler.postDelayed(launch, 1500)
        handler.postDelayed(launch, 3500)
        // หลัง 6 วินาที เอา notification ออกแล้วหยุด service
        handler.postDelayed({
            try {
                // STOP_FOREGROUND_REMOVE from N on, the boolean overload before it; both also
                // remove the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
            } catch (t: Throwable) {}
            stopSelf()
        }, 6000)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "zer0steam_autostart"
        /**
         * A fixed ID means a repeated start replaces the same notification instead of adding
         * another.
         */
        private const val NOTIF_ID = 4201
    }
}
