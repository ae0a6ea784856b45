/*
 * Dialog button handler that dismisses dialog 8 on the held Main activity, then asks that activity
 * to show its help.
 */
package com.veldevia.unlockwithwififree;

import android.content.DialogInterface;

final class AdminDialogListener implements DialogInterface.OnClickListener {
	
	private Main activity;
	
	AdminDialogListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(8);
		activity.showHelp();
	}
}
