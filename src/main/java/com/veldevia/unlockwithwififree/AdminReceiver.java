package com.veldevia.unlockwithwififree;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator component that DevicePolicyManager is asked about. Its policies are in
 * res/xml/device_admin.xml.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
