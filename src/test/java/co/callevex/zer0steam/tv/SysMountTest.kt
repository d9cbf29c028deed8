/*
 * Exercises SysMount against Robolectric shadows. setUserRotation depends on the WRITE_SETTINGS
 * app op and writes the user rotation into Settings.System. setOverlay depends on the overlay
 * permission and keeps at most one view in the window manager, and clearOverlay removes that view.
 * writeSettings sets the app op mode for this app's uid and package before each call.
 */
package co.callevex.zer0steam.tv

import android.app.AppOpsManager
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The SysMount parts the rotation bridge uses. */
@RunWith(RobolectricTestRunner::class)
class SysMountTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun writeSettings(mode: Int) = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, ctx.applicationInfo.uid, ctx.packageName, mode)

    @Test
    fun userRotationNeedsWriteSettings() {
        val prefs = Prefs(ctx)
        writeSettings(AppOpsManager.MODE_ERRORED)
        // Refused while the app op is errored.
        assertFalse(SysMount.setUserRotation(ctx, prefs, 90))
        writeSettings(AppOpsManager.MODE_ALLOWED)
        // 45 is not a quarter turn, so it is refused even with the permission.
        assertFalse(SysMount.setUserRotation(ctx, prefs, 45))
        assertTrue(SysMount.setUserRotation(ctx, prefs, 270))
        // 270° is stored as Surface rotation index 3, since 0, 90, 180 and 270 map to 0 to 3.
        // Accelerometer rotation is switched off, so the fixed rotation is not overridden.
        assertEquals(3, Settings.System.getInt(ctx.contentResolver, Settings.System.USER_ROTATION))
        assertEquals(0, Settings.System.getInt(ctx.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
    }

    @Test
    fun overlayNeedsPermissionIsAddedOnceAndCleared() {
        val wm = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java))
        ShadowSettings.setCanDrawOverlays(false)
        // Without the permission nothing is added. Calling clearOverlay when no view exists must
        // still leave zero views.
        assertFalse(SysMount.setOverlay(ctx, SysMount.orientationFor(90)))
        SysMount.clearOverlay(ctx)
        assertEquals(0, wm.views.size)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(SysMount.setOverlay(ctx, SysMount.orientationFor(90)))
        assertTrue(SysMount.setOverlay(ctx, SysMount.orientationFor(270)))
        assertEquals(1, wm.views.size)                       // the second angle updates the same view
        val lp = wm.views[0].layoutParams as WindowManager.LayoutParams
        assertEquals(SysMount.orientationFor(270), lp.screenOrientation)
        SysMount.clearOverlay(ctx)
        assertEquals(0, wm.views.size)
    }
}
