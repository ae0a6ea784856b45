/*
 * Explains device administration and, when the next button is pressed, either sends the user to
 * the system security settings or asks the system to activate AdminReceiver as a device admin.
 * onResume reads the secure setting lock_pattern_autolock into lockPatternAutolock. That value
 * picks the message and button label shown and decides what the next button does. When admin
 * activation returns RESULT_OK under request code 0, the use_admin preference is set and
 * SetPassword is started in place of this screen.
 */
package com.veldevia.unlockwithwififree;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DeviceAdminIntro extends UWWActivity {
	/**
	 * Holds the value of the secure setting lock_pattern_autolock; only 1 changes behaviour, and
	 * if the setting is missing the previous value (initially 0) is kept.
	 */
	private int lockPatternAutolock = 0;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch( requestCode )
        {
        /*
         * The return code from Activating Device Admin.
         */
        case 0:
        {
            // Only success moves on; a failed or cancelled activation leaves this screen open so
            // the user can try again.
            if( resultCode == RESULT_OK )
            {
                Log.i( "UnlockWithWiFiFree", "Device Administration enabled." );
                
                com.apsalar.sdk.i.a("Device Admin - Result Enabled");
                
            	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            	defaultPrefs.edit().putBoolean("use_admin", true).commit();

        		/*
        		 * Launch the next Activity
        		 */
        		Intent intent = new Intent(this, SetPassword.class);
        		// FORWARD_RESULT hands SetPassword's result on to whichever activity started this
        		// one.
        		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        		startActivity(intent);
        		finish(); // Remove from history
            }
            else
            {
                Log.i( "UnlockWithWiFiFree", "Enable Device Administration FAILED." );
            	
            	com.apsalar.sdk.i.a("Device Admin - Result Failed");
            }
            break;
        }

        default:
        {
            super.onActivityResult( requestCode, resultCode, data );
            break;
        }
        }
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			// When the lock pattern autolock setting is 1, the security settings page is opened
			// instead of requesting admin rights.
			if (lockPatternAutolock == 1) {
				com.apsalar.sdk.i.a("Go To Security Settings");
				
	            /*
	             * Notify the service before opening the security settings
	             */
				Intent serviceIntent = new Intent(this, UnlockService.class);
				serviceIntent.putExtra("Command", 19);
				startService(serviceIntent);
				
				startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
			} else {
	            // Launch the activity to have the user enable our admin.
            	ComponentName deviceAdmin = new ComponentName(this, AdminReceiver.class);
	            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
	            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explanation));
	            // Request code 0 is the case handled in onActivityResult.
	            startActivityForResult(intent, 0);
			}
			break;
		case R.id.btn_cancel:
			// Reports cancellation to the caller before closing.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		com.apsalar.sdk.i.a("Activity DeviceAdminIntro");
		setContentView(R.layout.device_admin_intro);
        findTintedButton(R.id.btn_cancel);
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
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
        /*
         * Notify the service that this screen is showing
         */
		Intent serviceIntent = new Intent(this, UnlockService.class);
		serviceIntent.putExtra("Command", 20);
		startService(serviceIntent);
        
		TextView messageView = (TextView) findViewById(R.id.message);

		try {
			// Read on every resume, so returning from the security settings picks up a changed
			// setting.
			lockPatternAutolock = android.provider.Settings.Secure.getInt(this.getContentResolver(), "lock_pattern_autolock");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// The text is built as HTML so the red labels and line breaks render once it is parsed by
		// Html.fromHtml; the last part and the button label depend on lockPatternAutolock.
		String message = colorize(getString(R.string.important), "#FF0000") + ": " + getString(R.string.device_admin_intro) + "<br/><br/>" +
				colorize(getString(R.string.warning), "#FF0000") + ": " +  getString(R.string.root_warning) + "<br/><br/>";

		if (lockPatternAutolock == 1) {
			message += colorize(getString(R.string.warning), "#FF0000") + ": " + getString(R.string.lock_pattern_detected);
			messageView.setText( Html.fromHtml(message));
			((Button)findViewById(R.id.btn_next)).setText(R.string.next_button);
		} else {
			message += getString(R.string.device_admin_next_screen);
			messageView.setText( Html.fromHtml(message));
			((Button)findViewById(R.id.btn_next)).setText(R.string.i_understand);
		}
	}
}
