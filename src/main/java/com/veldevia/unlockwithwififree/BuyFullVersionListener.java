/*
 * Dialog button handler that removes dialog 5 from the held Main activity, passes a label string
 * to an SDK call, then calls buyFullVersion.
 */
package com.veldevia.unlockwithwififree;

import android.content.DialogInterface;

final class BuyFullVersionListener implements DialogInterface.OnClickListener {
	
	private Main activity;
	
	BuyFullVersionListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(5);
		com.apsalar.sdk.i.a("Buy Full Version - Dialog");
		activity.buyFullVersion();
	}
}
