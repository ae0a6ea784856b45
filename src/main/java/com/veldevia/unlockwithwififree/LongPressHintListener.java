/*
 * Shows a short toast with the long-press hint text, read from the Main activity's resources,
 * whenever an item of the attached adapter view is clicked.
 */
package com.veldevia.unlockwithwififree;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class LongPressHintListener implements AdapterView.OnItemClickListener {
	private Main activity;
	
	LongPressHintListener(Main act) {
		this.activity = act;
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View view, int pos, long id) {
		Toast.makeText(view.getContext(), activity.getString(R.string.long_press_hint), Toast.LENGTH_SHORT).show();
	}
}
