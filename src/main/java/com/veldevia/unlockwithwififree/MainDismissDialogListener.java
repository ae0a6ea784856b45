/*
 * Removes Main's managed dialog with id 1 when a dialog button is clicked, so a later showDialog
 * builds it afresh.
 */
package com.veldevia.unlockwithwififree;

import android.content.DialogInterface;

final class MainDismissDialogListener implements DialogInterface.OnClickListener {
	private Main activity;
	
	MainDismissDialogListener(Main act) {
		this.activity = act;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(1);
		
	}

}
