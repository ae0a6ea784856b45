package com.veldevia.unlockwithwififree;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

/* wrapper around the default shared preferences */
public final class AppPreferences extends PrefsBase {
	
	
	public AppPreferences(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/* get value of wifi timeout */
	protected final int getWifiTimeout() {
		// Stored as a string, so it must be parsed; a missing key yields "60".
		final String timeout  = prefs.getString("wifi_timeout", String.valueOf(60));
		// Also the result when the stored text is not a whole number, e.g. "abc" gives 60.
		int parsed = 60;
		try {
			parsed = Integer.parseInt(timeout);
		} 
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return parsed;
	}
	
	/* get whether notifications are enabled */
	protected final boolean isNotificationsEnabled() {
		return prefs.getBoolean("notifications", false);
	}
	
	/* get whether vibration is enabled */
	protected final boolean isVibrateEnabled() {
		return prefs.getBoolean("vibrate", false);
	}
	
	/* get chosen ringtone */
	protected final Uri getRingtoneUri() {
		return Uri.parse(prefs.getString("ringtone", ""));
	}
	
	/* get whether lock delay is enabled */
	protected final boolean isLockDelayEnabled() {		
		return prefs.getBoolean("enable_lock_delay", false);
	}
	
	/* get whether device admin is enabled for password & lock functionality */
	protected final boolean isAdminEnabled() {
		return prefs.getBoolean("use_admin", false);
	}
	
	/* disable the admin functionality */
	protected final void disableAdmin() {
		// commit() writes synchronously, so a read right after this returns false.
		prefs.edit().putBoolean("use_admin", false).commit();
	}
	
	/* get password */
	protected final String getPassword() {
		return prefs.getString("password", "");
	}
	
}
