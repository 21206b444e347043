/*
 * A device admin receiver that keeps DeviceAdminReceiver's default callbacks unchanged.
 */
package com.lormerix.tv

import android.app.admin.DeviceAdminReceiver

class SimitDeviceAdminReceiver : DeviceAdminReceiver()
