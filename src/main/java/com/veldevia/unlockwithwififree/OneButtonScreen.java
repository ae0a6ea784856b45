/*
 * Single-button screen whose title, message and button label depend on a mode read from the
 * launching intent: the device-admin outro, a password-restricted warning, or an error text for
 * any other value. The mode is read once in onCreate, and the texts are set on each resume. Only
 * the admin outro reports RESULT_OK when its button is pressed; the other modes just close.
 */
package com.veldevia.unlockwithwififree;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OneButtonScreen extends UWWActivity {
	protected static String modeExtra = "mode";
	private static int modeAdminOutro = 1;
	protected static int modePasswordRestricted = 2;
	/**
	 * Fallback passed to getIntExtraOr alongside modeExtra.
	 */
	private static int defaultMode = modeAdminOutro;

	private int mode;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			if (mode == modeAdminOutro) {
				setResult(RESULT_OK);
			}
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode = getIntExtraOr(modeExtra, defaultMode);
		setContentView(R.layout.one_button_screen);
        findTintedButton(R.id.btn_next);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView title = (TextView) findViewById(R.id.title);
		TextView message = (TextView) findViewById(R.id.message);
		Button next = (Button) findViewById(R.id.btn_next);
        
		if (mode == modeAdminOutro) {
    		com.apsalar.sdk.i.a("Activity - OneButtonScreen.DeviceAdminOutro");
			title.setText(R.string.device_admin_enabled);
			message.setText(R.string.device_admin_outro);
			next.setText(R.string.finish_button);
		} else if (mode == modePasswordRestricted) {
    		com.apsalar.sdk.i.a("Activity - OneButtonScreen.PasswordConstricted");
			title.setText(R.string.warning);
			title.setTextColor(Color.RED);
			String s = getString(R.string.password_restricted);
			String activeAdminDescription = DeviceAdminDescriber.getActiveAdminDescription(getApplicationContext());
			// The active admin description is appended only when it is non-empty, after the
			// restricted-app text and a blank line.
			if (activeAdminDescription.length() > 0)
				s += " " + getString(R.string.password_restricted_app) + "\n\n" + activeAdminDescription;
			s += getString(R.string.you_can_still_use_it);
			message.setText(s);
			next.setText(android.R.string.ok);
		} else {
			// Any other mode value shows a fixed error text with an OK button.
			title.setText(R.string.error);
			title.setTextColor(Color.RED);
			message.setText("Unknown Mode");
			next.setText(android.R.string.ok);
		}
	}
}
