/*
 * Base class holding a SharedPreferences handle that subclass constructors must assign.
 */
package com.veldevia.unlockwithwififree;

import android.content.SharedPreferences;

public abstract class PrefsBase {
	protected SharedPreferences prefs;
}
