package com.lantavio.sleeptimer.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets the app lock the screen (force-lock policy) when the timer ends.
 */
public class LocalDeviceAdminReceiver extends DeviceAdminReceiver {
}
