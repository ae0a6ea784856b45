/*
 * Shows a two-button screen whose title, message and destination depend on the int "mode" extra,
 * which defaults to the blank-password mode. onResume fills in the text and sets nextIntent. The
 * next button starts that intent if it is set and then finishes, and cancel only finishes. Modes 1
 * and 2 lead to Preferences with mode 101, mode 3 warns about a password restriction and then
 * leads to AddNetwork, and mode 4 is a welcome screen. The welcome screen stores its "don't show
 * again" choice through SettingsStore and leads either to AddNetwork or to this same screen in
 * mode 3.
 */
package com.veldevia.unlockwithwififree;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class TwoButtonScreen extends UWWActivity {

    protected static String modeExtraKey = "mode";
    protected static int modeBlankPassword = 1;
    protected static int modeLockTypeChanged = 2;
    private static int modePasswordRestricted = 3;
    protected static int modeWelcome = 4;
    private static int defaultMode = modeBlankPassword;
    
    private int mode;
    
    /**
     * Set in onResume for each known mode; it stays null for an unknown mode, so next then just
     * finishes.
     */
    private Intent nextIntent;

    @Override
    public void onClick(View v) {
        // In welcome mode the checkbox choice is saved whichever button is pressed, including
        // skip.
        if (mode == modeWelcome) {
            CheckBox dontShow = (CheckBox) findViewById(R.id.cbox_dont_show_again);
            SettingsStore s = new SettingsStore(this.getApplicationContext());
            if (dontShow.isChecked()) {
                s.setShowWelcome(false);
            } else {
                s.setShowWelcome(true);
            }
        }
        switch (v.getId()) {
        case R.id.btn_next:
            if (nextIntent != null) {
                startActivity(nextIntent);
            }
            finish();
            break;
        case R.id.btn_cancel:
            finish();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_button_screen);
        // Read once in onCreate; onResume relies on it to choose the content.
        mode = getIntExtraOr(modeExtraKey, defaultMode);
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
    
    @Override 
    protected void onResume() {
        super.onResume();
        TextView title = (TextView) findViewById(R.id.title);
        TextView message = (TextView) findViewById(R.id.message);
        Button cancel = (Button) findViewById(R.id.btn_cancel);
        Button next = (Button) findViewById(R.id.btn_next);
        // The content is rebuilt on every resume, so nextIntent is recalculated each time the
        // screen returns.
        if (mode == modeBlankPassword) {
            com.apsalar.sdk.i.a("Activity - TwoButtonScreen.BlankPassword");
            title.setText(R.string.device_admin_disabled);
            message.setText(R.string.blank_password_explanation);
            nextIntent = new Intent(this, Preferences.class);
            // Mode 101 makes Preferences uncheck its admin box and start the device admin intro at
            // once.
            nextIntent.putExtra("mode", 101);
        } else if (mode == modeLockTypeChanged) {
            com.apsalar.sdk.i.a("Activity - TwoButtonScreen.LockTypeChanged");
            title.setText(R.string.device_admin_disabled);
            message.setText(R.string.lock_type_changed_explanation);
            nextIntent = new Intent(this, Preferences.class);
            nextIntent.putExtra("mode", 101);
        } else if (mode == modePasswordRestricted) {
            com.apsalar.sdk.i.a("Activity - TwoButtonScreen.PasswordConstricted");
            title.setText(R.string.warning);
            String warning = getString(R.string.password_restricted);
            String restrictingApp = DeviceAdminDescriber
                .getActiveAdminDescription(getApplicationContext());
            // An empty description adds no naming text, leaving just the generic warning.
            if (restrictingApp.length() > 0) {
                warning += " " + getString(R.string.password_restricted_app)
                    + "\n\n" + restrictingApp;
            }
            // Appended with no separator, so any spacing must come from the string resource
            // itself.
            warning += getString(R.string.you_can_still_use_it);
            // Html.fromHtml treats newlines as plain whitespace, so they become br tags to keep
            // the line breaks.
            warning = warning.replace("\n", "<br/>"); // line breaks for HTML
            message.setText(Html.fromHtml(warning));
            nextIntent = new Intent(this, AddNetwork.class);
        } else if (mode == modeWelcome) {
            com.apsalar.sdk.i.a("Activity - TwoButtonScreen.Welcome");
            title.setText(R.string.welcome);
            title.setTextColor(Color.BLACK);
            message.setText(R.string.welcome_message);
            cancel.setText(R.string.skip);
            CheckBox dontShow = (CheckBox) findViewById(R.id.cbox_dont_show_again);
            dontShow.setVisibility(View.VISIBLE);
            
            int minPasswordLength = 0;
            // Only Froyo and later query DevicePolicyManager; older versions keep a minimum of 0
            // and go straight to AddNetwork.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                // call dpm.getPasswordMinimumLength for Froyo or higher
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                minPasswordLength = dpm.getPasswordMinimumLength(null);
            }
            // For example, a policy minimum of 4 sends the user to this screen in mode 3 before
            // AddNetwork.
            if (minPasswordLength <= 0) {
                nextIntent = new Intent(this, AddNetwork.class);
            } else { 
                nextIntent = new Intent(this, TwoButtonScreen.class);
                nextIntent.putExtra(modeExtraKey, modePasswordRestricted);
            }
        } else { // unknown mode
            // No nextIntent is set here, so the OK button only closes the screen.
            title.setText(R.string.error);
            message.setText("Unknown Mode");
            next.setText(android.R.string.ok);
        }
        
    }
    
}
