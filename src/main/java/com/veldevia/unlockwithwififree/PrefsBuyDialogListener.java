/*
 * On a dialog button click, removes the Preferences screen's dialog with id 2, then opens the full
 * version's market listing through Main using the application context.
 */
package com.veldevia.unlockwithwififree;

import android.content.DialogInterface;

final class PrefsBuyDialogListener implements DialogInterface.OnClickListener {
	private Preferences prefs;
	
	PrefsBuyDialogListener(Preferences preferences) {
		this.prefs = preferences;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		prefs.removeDialog(2);
		com.apsalar.sdk.i.a("Buy Full Version - Prefs Dialog");
		Main.openFullVersionInMarket(prefs.getApplicationContext());
	}
}
