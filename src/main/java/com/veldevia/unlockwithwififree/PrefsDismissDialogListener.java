/*
 * Removes the Preferences screen's managed dialog with id 2 when a dialog button is clicked, so a
 * later showDialog builds it afresh.
 */
package com.veldevia.unlockwithwififree;

import android.content.DialogInterface;

final class PrefsDismissDialogListener implements DialogInterface.OnClickListener {
	private Preferences prefs;
	
	PrefsDismissDialogListener(Preferences preferences) {
		this.prefs = preferences;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		prefs.removeDialog(2);
		
	}

}
