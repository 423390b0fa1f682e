package com.telnevel.phoneandpebblefinder;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin that lets the app lock the screen when the phone is stolen.
 */
public class AdminSettings extends DeviceAdminReceiver {
}
