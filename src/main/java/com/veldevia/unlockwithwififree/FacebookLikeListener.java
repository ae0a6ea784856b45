/*
 * Dialog button handler that removes dialog 6 from the held Main activity, passes a label to an
 * SDK call, then opens a fixed web page with a view intent. The new-task flag lets that page start
 * in its own task.
 */
package com.veldevia.unlockwithwififree;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class FacebookLikeListener implements DialogInterface.OnClickListener {
	
	private Main activity;
	
	FacebookLikeListener(Main activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(6);
		com.apsalar.sdk.i.a("Facebook Like");
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://touch.facebook.com/examplepage"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
