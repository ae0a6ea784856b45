/*
 * Shows the app's settings screen from an XML resource and switches off the GPS, Bluetooth and
 * admin options that the device cannot support. It then acts as the change and click listener for
 * those options. Several options are refused with an upgrade dialog. Other accepted changes are
 * reported to UnlockService as an integer command through startService. Turning on the admin
 * option does not take effect straight away: DeviceAdminIntro is launched for result 0, and only
 * an OK result checks the box, shows OneButtonScreen and sends command 17. Launching this activity
 * with extra "mode" set to 101 starts that same admin flow as soon as it is created.
 */
package com.veldevia.unlockwithwififree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * One instance serves as the listener for every preference registered in onCreate, so both
 * callbacks branch on the preference key.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    /**
     * Id passed to showDialog and matched in onCreateDialog; no other dialog id is handled.
     */
    private static final int DIALOG_BUY = 2;

    /**
     * Value of the launching intent's "mode" extra, or 100 when it is absent; only 101 changes
     * behaviour.
     */
    private int mode;

    /**
     * Puts the integer under the "Command" extra and hands it to UnlockService through
     * startService; the command's meaning lives in the service.
     */
    private void sendCommand(int command) {  
        Intent intent = new Intent(Preferences.this, UnlockService.class);
        intent.putExtra("Command", command);
        startService(intent);
    }
    
    /**
     * Sets the checkbox from code rather than from a user tap; the cast requires the XML to define
     * "use_admin" as a CheckBoxPreference.
     */
    private void setUseAdminChecked(boolean isChecked) {    
        PreferenceScreen prefScreen = getPreferenceScreen();
        CheckBoxPreference useAdmin = (CheckBoxPreference) 
        prefScreen.findPreference("use_admin");
        useAdmin.setChecked(isChecked);
    }

    /**
     * Returns true only when the Settings package declares a receiver with exactly this class name
     * that is also marked exported. A missing package prints its stack trace and returns false.
     */
    private boolean hasExportedSettingsReceiver() {

        final String packageName = "com.android.settings";
        final String receiverName = "com.android.settings.widget.SettingsAppWidgetProvider";
        PackageManager pckMgr = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pckMgr.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (packageInfo != null) {
            for (ActivityInfo info : packageInfo.receivers) {
                if (info.name.equals(receiverName) && info.exported) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void startDeviceAdminIntro() {
        Intent intro = new Intent(this, DeviceAdminIntro.class);
        startActivityForResult(intro, 0);
    }
    
    /**
     * Request 0 comes from startDeviceAdminIntro and request 2 from the password preference click.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 0: // device admin intro
            if (resultCode == Activity.RESULT_OK) {
                Intent oneButtonScreen = new Intent(this, OneButtonScreen.class);
                // NO_HISTORY keeps OneButtonScreen out of the back stack once the user leaves it.
                oneButtonScreen.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(oneButtonScreen);
                sendCommand(17);
                // The box is checked only here, because onPreferenceChange refused the user's tap
                // while the intro was pending.
                setUseAdminChecked(true);
            }
            break;
        // This case has no break, so after an OK result sends command 9, control continues into
        // default and super also receives the result.
        case 2: // set password
            if (resultCode == Activity.RESULT_OK) {
                sendCommand(9);
            }
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.apsalar.sdk.i.a("View Preferences");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen prefScreen = getPreferenceScreen();

        Preference wifi_off_on_disconnect = prefScreen.findPreference("wifi_off_on_disconnect");

        Preference wifi_timeout = prefScreen.findPreference("wifi_timeout");

        Preference notifications = prefScreen.findPreference("notifications");

        Preference vibrate = prefScreen.findPreference("vibrate");

        Preference ringtone = prefScreen.findPreference("ringtone");

        Preference enable_lock_delay = prefScreen.findPreference("enable_lock_delay");

        Preference lock_delay_time = prefScreen.findPreference("lock_delay_time");

        Preference turn_gps_on = prefScreen.findPreference("turn_gps_on");

        Preference turn_gps_off = prefScreen.findPreference("turn_gps_off");

        Preference use_admin = prefScreen.findPreference("use_admin");

        Preference password = prefScreen.findPreference("password");

        Preference turn_bt_on = prefScreen.findPreference("turn_bt_on");

        Preference turn_bt_off = prefScreen.findPreference("turn_bt_off");

        Preference turn_sync_on = prefScreen.findPreference("turn_sync_on");

        Preference turn_sync_off = prefScreen.findPreference("turn_sync_off");

        Preference wifi_on = prefScreen.findPreference("wifi_on");
        
        Preference hide_buttons = prefScreen.findPreference("hide_buttons");

        /******************************************/
        /* Disable GPS preferences conditionally  */
        /******************************************/

        // 1. Disable GPS feature if it is not available.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS counts as available only if the LocationManager lists the GPS provider among all its
        // providers.
        List<String> providers = lm.getAllProviders();
        boolean gpsExists = false;
        for (String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                gpsExists = true;
                break;
            }
        }

        // 2. Disable GPS feature if the settings widget receiver is not exported
        boolean broadcastExists = hasExportedSettingsReceiver();

        // Either missing condition disables both GPS options and replaces their summaries.
        if (!gpsExists || !broadcastExists) {
            turn_gps_on.setEnabled(false);
            turn_gps_on.setSummary(R.string.option_disabled);

            turn_gps_off.setEnabled(false);
            turn_gps_off.setSummary(R.string.option_disabled);
        }

        /***************************************************/
        /* Disable Bluetooth preferences conditionally     */
        /***************************************************/

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth.
        boolean bluetoothExists = adapter != null;

        if (!bluetoothExists) {
            turn_bt_on.setEnabled(false);
            turn_bt_on.setSummary(R.string.option_disabled);

            turn_bt_off.setEnabled(false);
            turn_bt_off.setSummary(R.string.option_disabled);
        }

        /*****************************************************/
        /* Disable admin/password preference if old Android  */
        /*****************************************************/

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // On versions below Froyo the admin checkbox is disabled; its change listener is still
            // attached further down.
            use_admin.setEnabled(false);
            use_admin.setSummary(R.string.disabled_eclair);
        }

        /*******************************/
        /* Add on preference click/change handlers */
        /*******************************/
        
        wifi_off_on_disconnect.setOnPreferenceChangeListener(this);
        // Options that were disabled above still get listeners, but the user cannot change a
        // disabled preference.
        wifi_timeout.setOnPreferenceChangeListener(this);
        notifications.setOnPreferenceChangeListener(this);
        vibrate.setOnPreferenceChangeListener(this);
        ringtone.setOnPreferenceChangeListener(this);
        enable_lock_delay.setOnPreferenceChangeListener(this);
        lock_delay_time.setOnPreferenceChangeListener(this);
        turn_gps_on.setOnPreferenceChangeListener(this);
        turn_gps_off.setOnPreferenceChangeListener(this);
        use_admin.setOnPreferenceChangeListener(this);
        // The password and wifi_on entries use click listeners because they launch other screens
        // instead of storing a value.
        password.setOnPreferenceClickListener(this);

        turn_bt_on.setOnPreferenceChangeListener(this);
        turn_bt_off.setOnPreferenceChangeListener(this);
        turn_sync_on.setOnPreferenceChangeListener(this);
        turn_sync_off.setOnPreferenceChangeListener(this);
        
        wifi_on.setOnPreferenceClickListener(this);
        
        hide_buttons.setOnPreferenceChangeListener(this);
        
        /**********************************/
        /* Handle Device Admin Activation */
        /**********************************/
        
        Bundle extras = getIntent().getExtras();
        // For example, an intent from TwoButtonScreen's blank-password mode carries 101, while a
        // plain launch yields 100.
        mode = extras != null ? extras.getInt("mode", 100) : 100;
        // The box is unchecked before the intro starts, so it stays off unless DeviceAdminIntro
        // returns RESULT_OK.
        if (mode == 101) {
            // Enable device administration
            setUseAdminChecked(false);
            startDeviceAdminIntro();
        }
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // builder.show() both displays the dialog and returns it to the framework; any id other
        // than DIALOG_BUY gets null.
        switch (id) {
        case DIALOG_BUY:
            com.apsalar.sdk.i.a("View Upgrade Dialog Prefs");
            View view = getLayoutInflater().inflate(R.layout.dialog, null, false);
            ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.free_limited_prefs));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.buy_full).setIcon(R.drawable.icon)
            .setView(view)
            .setPositiveButton(android.R.string.ok, new PrefsBuyDialogListener(this))
            .setNegativeButton(android.R.string.cancel, new PrefsDismissDialogListener(this));
            dialog = builder.show();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The return value decides whether the new value is stored: false rejects it and true lets
        // it be saved.
        final String key = preference.getKey();
        // Each of these nine keys is always refused, so its stored value never changes here; the
        // buy dialog is shown instead.
        if (key.equals("enable_lock_delay") || 
                key.equals("wifi_off_on_disconnect") ||
                key.equals("turn_gps_off") ||
                key.equals("turn_gps_on") ||
                key.equals("hide_buttons") ||
                key.equals("turn_bt_off") ||
                key.equals("turn_bt_on") ||
                key.equals("turn_sync_off") ||
                key.equals("turn_sync_on")) {
            showDialog(DIALOG_BUY);
            return false;
        } else if (key.equals("use_admin")) {
            // The cast assumes "use_admin" delivers a Boolean, as a CheckBoxPreference does.
            Boolean use = (Boolean) newValue;
            if (use) {
                startDeviceAdminIntro();
                // The tap is rejected so the box stays unchecked until onActivityResult sees
                // RESULT_OK.
                return false; 
            } else { // !use
                // Turning admin off sends 16 and then falls through to send 9 as well, and the
                // false value is stored.
                sendCommand(16);
            }
        }
            
        // Reached for every change that was not refused above, including the unchecking of
        // use_admin.
        sendCommand(9);
        return true;

    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        final String key = preference.getKey();
        
        if (key.equals("password")) {
            /* Launch Set New Password activity */
            Intent setPassword = new Intent(this, SetPassword.class);
            // modeFinish makes SetPassword label its button Finish and skip its cancel
            // notification.
            setPassword.putExtra(SetPassword.modeExtraKey, SetPassword.modeFinish);
            // Request code 2 is what onActivityResult matches to send command 9 after a successful
            // save.
            startActivityForResult(setPassword, 2);
            return true;
        
        } else if (key.equals("wifi_on")) {
            com.apsalar.sdk.i.a("Download Auto Wifi Enabler");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.martinutils.autowifi"));
            // When no installed app can handle the market URI, a toast is shown instead of the
            // activity crashing.
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.market_missing, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        
        // Any other key reports the click as unhandled, so default preference handling continues.
        return false;
    }

}
