package co.callevex.zer0steam.tv

import android.app.AppOpsManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** J16: the SysMount parts the rotation bridge uses. */
@RunWith(RobolectricTestRunner::class)
class SysMountTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun writeSettings(mode: Int) = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, ctx.applicationInfo.uid, ctx.packageName, mode)

    @Test
    fun userRotationNeedsWriteSettings() {
        val prefs = Prefs(ctx)
        writeSettings(AppOpsManager.MODE_ERRORED)
        assertFalse(SysMount.setUserRotation(ctx, prefs, 90))
        writeSettings(AppOpsManager.MODE_ALLOWED)
        assertFalse(SysMount.setUserRotation(ctx, prefs, 45))
        assertTrue(SysMount.setUserRotation(ctx, prefs, 270))
        assertEquals(3, Settings.System.getInt(ctx.contentResolver, Settings.System.USER_ROTATION))
        assertEquals(0, Settings.System.getInt(ctx.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
    }

    @Test
    fun overlayNeedsPermissionAndClearNeverThrows() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(SysMount.setOverlay(ctx, SysMount.orientationFor(90)))
        SysMount.clearOverlay(ctx)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(SysMount.setOverlay(ctx, SysMount.orientationFor(90)))
        assertTrue(SysMount.setOverlay(ctx, SysMount.orientationFor(270)))
        SysMount.clearOverlay(ctx)
        SysMount.clearOverlay(ctx)
    }
}
