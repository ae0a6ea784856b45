/*
 * Dialog button handler whose only effect is removing dialog 5 from the held Main activity, with
 * no further action.
 */
package com.veldevia.unlockwithwififree;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
	
	private Main activity;
	
	CancelDialogListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(5);
	}
}
