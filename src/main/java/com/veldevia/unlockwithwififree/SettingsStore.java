package com.veldevia.unlockwithwififree;

import android.content.Context;

/**
 * Keep track of runtime settings.
 */
public final class SettingsStore extends PrefsBase {
	/**
	 * A separate private preference file for runtime state, apart from the user-facing
	 * preferences.
	 */
	protected static final String kSettingsName = "settings";
	
	/** True if the user would prefer that the service stay enabled. */
	protected static final String kEnableService = "enable_service";
	
	/** True if this is the first startup of the app. */
	protected static final String kFirstStart = "first_start";
	
	/**
	 * True if the user has indicated that the welcome screen
	 * should be shown on startup.
	 */
	protected static final String kShowWelcome = "show_welcome";
	
	/**
	 * Saved system sleep policy that is used to restore the sleep policy. 
	 */
	protected static final String kSleepPolicy = "sleep_policy";
	
	/**
	 * Construct a settings object. 
	 */
	public SettingsStore(Context context) {
		prefs = context.getSharedPreferences(kSettingsName, Context.MODE_PRIVATE);
	}
	
	/** Check if user would like the service enabled on start or not. */
	protected final boolean isServiceEnabled() {
		// Defaults to false, so the service does not run until the user enables it.
		return prefs.getBoolean(kEnableService, false);
	}
	
	/**
	 * Set sleep policy.
	 */
	protected final boolean setSleepPolicy(int value) {
		return prefs.edit().putInt(kSleepPolicy, value).commit();
	}
	
	/**
	 * Set to true if the service should be enabled on startup.
	 * By default it is false.
	 */
	protected final boolean setServiceEnabled(boolean value) {
		return prefs.edit().putBoolean(kEnableService, value).commit();
	}
	
	/**
	 * Returns the saved sleep policy or -1 if none is saved.
	 */
	protected final int getSleepPolicy() {
		// restoreSleepPolicy also writes -1 to mark that nothing is saved.
		return prefs.getInt(kSleepPolicy, -1);
	}
	
	/**
	 * Sets the current preference for showing the welcome screen to the user.
	 */
	protected final boolean setShowWelcome(boolean value) {
		return prefs.edit().putBoolean(kShowWelcome, value).commit();
	}
	
	/**
	 * Returns true until the first start flag is cleared.
	 */
    protected final boolean isFirstStart() {
		// Defaults to true, so a fresh install counts as a first start.
		return prefs.getBoolean(kFirstStart, true);
	}
	
	/**
	 * Clear the first start flag.
	 */
	protected final boolean clearFirstStart() {
		return prefs.edit().putBoolean(kFirstStart, false).commit();
	}
	
    /**
     * True if we should show the welcome screen on startup.
     */
	protected final boolean shouldShowWelcome() {
		return prefs.getBoolean(kShowWelcome, true);
	}
}
