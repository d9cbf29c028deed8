/*
 * Application that, in every process except one whose name ends in ":crash", starts SetupServer
 * and Relaunch and installs a global uncaught-exception handler. The handler builds a report from
 * version, OS and device details plus the stack trace, opens CrashActivity with it in a fresh
 * task, then kills the process. The process-name check relies on currentProcessName, which uses
 * the platform API from P on and the running-process list before that.
 */
package co.callevex.zer0steam.tv

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Process-wide startup + global crash capture.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // process ":crash" ข้ามการเริ่มต้นทั้งหมด
        if (currentProcessName().endsWith(":crash")) return

        // Each start is guarded on its own so one failing does not stop the other or the handler
        // installation.
        try { SetupServer.start(this) } catch (e: Exception) { /* กัน start ล้ม */ }
        try { Relaunch.onProcessStart(this) } catch (t: Throwable) {}

        // The earlier handler is only a fallback, used when building or launching the crash screen
        // itself throws.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter()
                ex.printStackTrace(PrintWriter(sw))
                val trace = "zer0-steam TV v${versionName()}\n" +
                    "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n" +
                    "${Build.MANUFACTURER} ${Build.MODEL}\n" +
                    "thread: ${thread.name}\n\n" + sw.toString()
                val i = Intent(this, CrashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(CrashActivity.EXTRA_TRACE, trace)
                startActivity(i)
            } catch (t: Throwable) {
                previous?.uncaughtException(thread, ex)
            }
            // Both paths end here; exitProcess with code 10 follows in case killProcess returns.
            Process.killProcess(Process.myPid())
            kotlin.system.exitProcess(10)
        }
    }

    /**
     * Gives "?" when the lookup throws or versionName is null.
     */
    private fun versionName(): String = try {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }

    private fun currentProcessName(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return android.app.Application.getProcessName()
        }
        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // Empty when the list is null, lacks this pid or the query throws, and an empty name
            // is then treated as a normal process.
            am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName ?: ""
        } catch (e: Exception) { "" }
    }
}
