package co.callevex.zer0steam.tv

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin receiver — ใช้เป็น admin component สำหรับ DevicePolicyManager
 */
class KioskAdmin : DeviceAdminReceiver()
