/*
 * Asks for a password typed twice, saves it in the default shared preferences under "password",
 * and applies it as the device password through DevicePolicyManager.resetPassword. On success the
 * activity finishes with RESULT_OK. The "mode" extra picks setup (1, the default) or finish (2):
 * finish relabels the next button, and cancelling in setup mode sends command 18 to UnlockService.
 * Each onResume checks the device's minimum password length. When a minimum is set, the fields are
 * hidden, next is disabled, the restriction is explained and command 18 is sent.
 */
package com.veldevia.unlockwithwififree;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class SetPassword extends UWWActivity {
    
    protected static String modeExtraKey = "mode";
    private static int modeSetup = 1;
    protected static int modeFinish = 2;
    /**
     * Used when the intent has no "mode" extra, so a bare launch behaves as setup.
     */
    private static int defaultMode = modeSetup;
    
    private int mode;
    
    /**
     * Uses the same "Command" extra to UnlockService as Preferences.sendCommand, with the value
     * 18.
     */
    private void notifyAdminDisabled() {
        Intent service = new Intent(this, UnlockService.class);
        service.putExtra("Command", 18);
        startService(service);        
    }
    
    /**
     * Hides the soft keyboard and scrolls down so the error message is not left covered or off
     * screen.
     */
    private void showError(int message) {
        TextView messageView = (TextView) findViewById(R.id.error_message);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageView.getWindowToken(), 0);
        ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
        sv.scrollTo(0, sv.getBottom());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_next:
            /* If invalid, show error, otherwise set password and continue */
            EditText password1EditText = (EditText) findViewById(R.id.password1);
            EditText password2EditText = (EditText) findViewById(R.id.password2);
            String password1 = password1EditText.getText().toString();
            String password2 = password2EditText.getText().toString();
            // Mismatch is checked before blankness, so entries of "" and " " report a mismatch.
            // The same "   " typed twice passes this check and is then rejected as blank by trim.
            if (!password1.equals(password2)) {
                showError(R.string.password_mismatch);
            } else if (password1.trim().length() <= 0) {
                showError(R.string.password_blank);
            } else {
                // Set password
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // The password is committed before resetPassword runs, so it stays stored even
                // when that call returns false.
                sp.edit().putString("password", password1).commit();
                DevicePolicyManager dpm = 
                    (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // RESET_PASSWORD_REQUIRE_ENTRY is passed with the new password; a false result
                // sends control to the error branch instead of finishing.
                boolean rc = dpm.resetPassword(password1, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                Log.i("UnlockWithWiFiFree", "Password set");
                if (rc) {
                    com.apsalar.sdk.i.a("Device Admin - Finish Wizard");  
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showError(R.string.set_password_failed);
                }
                    
            }
            break;
        case R.id.btn_cancel:
            // Only setup mode notifies the service; when started from Preferences in finish mode,
            // cancelling just returns RESULT_CANCELED.
            if (mode == modeSetup) {
                notifyAdminDisabled();
            }
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.apsalar.sdk.i.a("Activity SetPassword");
        
        setContentView(R.layout.set_password);
        
        findTintedButton(R.id.btn_cancel);
        findTintedButton(R.id.btn_next);
        
        // Falls back to modeSetup when there are no extras or no "mode" key.
        mode = getIntExtraOr(modeExtraKey, defaultMode);
        
        if (mode == modeFinish) {
            Button next = (Button) findViewById(R.id.btn_next);
            next.setText(R.string.finish_button);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView message = (TextView) findViewById(R.id.message);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Passing null asks for the minimum length across all active device admins; any value
        // above 0 blocks this screen.
        int minPasswordLength = dpm.getPasswordMinimumLength(null);
        if (minPasswordLength > 0) {
            String errorMessage = DeviceAdminDescriber.getActiveAdminDescription(getApplicationContext());
            // An empty description means no admin can be named, so only the generic restriction
            // text is shown.
            if (errorMessage.length() > 0) {
                errorMessage = getString(R.string.password_restricted) + " "
                + getString(R.string.password_restricted_app) + "\n\n" + errorMessage;
            } else {
                errorMessage = getString(R.string.password_restricted);
            }
            message.setText(errorMessage);
            
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.error);
            title.setTextColor(Color.RED);
            
            View fields = findViewById(R.id.password_fields);
            fields.setVisibility(View.GONE);
            
            Button next = (Button) findViewById(R.id.btn_next);
            next.setEnabled(false);
            
            // The notification is sent again on every resume while the restriction stays in place.
            notifyAdminDisabled();
        } else {
            String source = getString(R.string.set_password_intro);
            // The resource holds escaped angle brackets; restoring them lets Html.fromHtml render
            // the real tags.
            source = source.replace("&lt;", "<");
            source = source.replace("&gt;", ">");
            message.setText(Html.fromHtml(source));
        }
    }

}
