/*
 * Asks the package manager for this package's receivers of ACTION_DEVICE_ADMIN_ENABLED. It checks
 * that exactly one exists, that it is KioskAdmin, and that its admin metadata declares the
 * force-lock policy.
 */
package co.callevex.zer0steam.tv

import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** KioskAdmin is the app's declared device admin, with the force-lock policy SleepController uses. */
@RunWith(RobolectricTestRunner::class)
class KioskAdminTest {

    @Test
    fun declaredAdminUsesForceLock() {
        val app = RuntimeEnvironment.getApplication()
        // GET_META_DATA is needed: DeviceAdminInfo reads the policy list from the receiver's
        // device-admin metadata.
        val found = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName), PackageManager.GET_META_DATA)
        // single() throws if the manifest declares no admin receiver or more than one.
        assertEquals(KioskAdmin::class.java.name, found.single().activityInfo.name)
        assertTrue(DeviceAdminInfo(app, found.single()).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK))
    }
}
