/*
 * Forces the system screen orientation for a TV mounted on its side or upside down. setOverlay
 * adds an invisible, untouchable overlay window whose screenOrientation the window manager obeys
 * for the whole screen (needs canDrawOverlays); setUserRotation writes Settings.System
 * user_rotation with auto-rotate off (needs Settings.System.canWrite). Angles map to Surface
 * rotations as on a landscape-native display: portrait is ROTATION_270, reverse portrait
 * ROTATION_90.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager

object SysMount {
    /** The overlay window while one is added; touched only on the UI thread. */
    private var overlay: View? = null

    /** Only the four right angles are mounts. */
    fun valid(deg: Int): Boolean = deg == 0 || deg == 90 || deg == 180 || deg == 270

    /** ActivityInfo orientation for a mount angle; anything else is landscape. */
    fun orientationFor(deg: Int): Int = when (((deg % 360) + 360) % 360) {
        90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        270 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /** Adds (or updates) the overlay with this orientation; false without the permission or on failure. */
    fun setOverlay(ctx: Context, orientation: Int): Boolean = try {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(ctx)) false else {
            val app = ctx.applicationContext ?: ctx
            val wm = app.getSystemService(WindowManager::class.java)!!
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                       else WindowManager.LayoutParams.TYPE_PHONE
            val lp = WindowManager.LayoutParams(0, 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT)
            lp.screenOrientation = orientation
            val v = overlay
            if (v != null) wm.updateViewLayout(v, lp)
            else { val n = View(app); wm.addView(n, lp); overlay = n }
            true
        }
    } catch (_: Throwable) { false }

    /** Removes the overlay if one is added; never throws (onDestroy calls it outside a try). */
    fun clearOverlay(ctx: Context) {
        try {
            val v = overlay ?: return
            overlay = null
            (ctx.applicationContext ?: ctx).getSystemService(WindowManager::class.java)?.removeViewImmediate(v)
        } catch (_: Throwable) {}
    }

    /**
     * Turns auto-rotate off and sets user_rotation to deg's Surface rotation (0..3); false for an
     * invalid angle, without the permission or on failure. prefs is taken for the callers' form;
     * nothing is stored in it.
     */
    fun setUserRotation(ctx: Context, prefs: Prefs, deg: Int): Boolean = try {
        if (!valid(deg) || (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(ctx))) false else {
            val cr = ctx.contentResolver
            Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) &&
                Settings.System.putInt(cr, Settings.System.USER_ROTATION, deg / 90)
        }
    } catch (_: Throwable) { false }
}
