/*
 * Builds text naming the first active device admin that requires a password of at least one
 * character, or returns an empty string when none does or the platform lacks the admin API. The
 * admin's app label comes from the package manager, and its package name serves as a fallback.
 */
package com.veldevia.unlockwithwififree;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public final class DeviceAdminDescriber {
	/* describes the first active device admin that enforces a minimum password length */
	protected static String getActiveAdminDescription(Context context) {
		StringBuilder sb = new StringBuilder("");
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { // device admin API is only available above SDK 7
			DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			List<ComponentName> admins = mDPM.getActiveAdmins();
			if (admins != null) {
				for (ComponentName admin : admins) {
					// A minimum length of zero or less means this admin sets no password length
					// rule, so it is skipped.
					if (mDPM.getPasswordMinimumLength(admin) <= 0) {
						continue;
					}
					
					PackageManager packageManager = context.getPackageManager();
					String packageName = admin.getPackageName();
					
					ApplicationInfo info = null;
					try {
					    info = packageManager.getApplicationInfo(packageName, 0);
					} catch (final PackageManager.NameNotFoundException e) {
					    info = null;
					}
					
					String label = null;
					if (info != null) {
					    label = packageManager.getApplicationLabel(info).toString();
					}
					
					if (sb.length() > 0) {
						sb.append(", ");
					}
					
					// For example, a label Foo and package a.b give "Foo (a.b)" plus two newlines;
					// without a label, only "a.b" and the newlines are written.
					if (label != null) {
						sb.append(label).append(" (").append(packageName).append(")\n\n");
					}
					else {
						sb.append(packageName).append("\n\n");
					}
					return sb.toString();
				}
			}
		}
		
		return sb.toString();
	}
}
