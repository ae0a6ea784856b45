package com.veldevia.unlockwithwififree;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Manage turning wifi sleep on or off.
 */
public final class SleepPolicy {
	/** Set the wifi sleep policy to never, saving the current policy first. */
	public static void disableWifiSleep(Context context) {
		// If the policy is already NEVER, nothing is saved or written, and restoreSleepPolicy
		// later leaves it alone.
		int current = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		int saved = readSavedSleepPolicy(context);
		if (current != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
			// Keep the first saved value so repeated calls do not overwrite the user's original
			// policy.
			if (saved < 0) {
				saveSleepPolicy(context, current);
			}
			
			// disable sleep by updating system settings.
			if (writeSleepPolicy(context, Settings.System.WIFI_SLEEP_POLICY_NEVER)) {
				Log.i("UnlockWithWiFiFree", "Set system sleep policy to WIFI_SLEEP_POLICY_NEVER");
			} else {
				Log.d("UnlockWithWiFiFree", "Failed to set system sleep policy to WIFI_SLEEP_POLICY_NEVER");
			}
		}
	}
	
	/**
	 * Writes sleep policy to the system settings.
	 */
	private static boolean writeSleepPolicy(Context context, int value) {
		return Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, value);
	}
	
	/** 
	 * Restore sleep policy if it has been changed.
	 * Safe to call if the value hasn't been changed; does nothing in this case.
	 */
	public static void restoreSleepPolicy(Context context) {
		int saved = readSavedSleepPolicy(context);
		int value = Settings.System.WIFI_SLEEP_POLICY_DEFAULT; // in case saved is undefined;
		// only restore if the sleep policy was changed by us:
		if (saved >= 0 && saved != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
			value = saved;
			saveSleepPolicy(context, -1);
			if (writeSleepPolicy(context, value)) {
				Log.i("UnlockWithWiFiFree", "Restored system sleep policy to " + String.valueOf(value));
			} else {
				Log.d("UnlockWithWiFiFree", "Failed to restore system sleep policy to " + String.valueOf(value));
			}
		}
	}
	
	private static boolean saveSleepPolicy(Context context, int value) {
		return new SettingsStore(context.getApplicationContext()).setSleepPolicy(value);
	}
	
	private static int readSavedSleepPolicy(Context context) {
		return new SettingsStore(context.getApplicationContext()).getSleepPolicy();
	}
}
