/*
 * Robolectric tests for the Preferences settings screen and the device-admin wizard it opens. Each
 * test instance builds a Preferences activity in a field initializer, and click looks up a
 * preference by key and clicks it through the screen. Allowed changes go to the default shared
 * preferences and are reported to UnlockService through an int Command extra, which nextCommand
 * takes from the started-service queue. Options the free version lacks raise an upgrade dialog
 * instead. The wizard runs Preferences, DeviceAdminIntro, the system add-admin screen and
 * SetPassword in turn, and the tests hand each result back explicitly.
 */
package com.veldevia.unlockwithwififree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and the device-admin wizard. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so each test gets its own screen.
     */
    private final Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();

    private Preference click(String key) {
        Preference preference = prefs.getPreferenceScreen().findPreference(key);
        // Clicking through the PreferenceScreen runs the preference's change and click handling as
        // a tap would.
        preference.performClick(prefs.getPreferenceScreen());
        return preference;
    }

    private int nextCommand() {
        // Each call takes the oldest remaining started service, so repeated calls return commands
        // in the order they were sent; an absent extra gives 0.
        return shadowOf(app).getNextStartedService().getIntExtra("Command", 0);
    }

    @Test
    public void fullVersionOptionIsRefusedWithTheUpgradeDialog() {
        // The option stays unchecked: the change is refused, no service is started and the upgrade
        // dialog appears.
        assertFalse(((CheckBoxPreference) click("turn_bt_on")).isChecked());
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.free_limited_prefs), ((TextView) upgrade.findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        // The positive button goes to the store, and with no store installed the market-missing
        // toast appears.
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.market_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allowedChangeIsStoredAndSendsCommand9() {
        // Notifications are allowed, so the checkbox keeps its new state, the value is saved and
        // Command 9 is sent.
        assertTrue(((CheckBoxPreference) click("notifications")).isChecked());
        assertTrue(new AppPreferences(app).isNotificationsEnabled());
        assertEquals(9, nextCommand());
    }

    @Test
    public void optionsTheDeviceLacksAreDisabled() {
        // The host has no settings widget receiver, so GPS switching is unavailable; it has Bluetooth.
        Preference gps = prefs.getPreferenceScreen().findPreference("turn_gps_on");
        // An option the device cannot support is disabled and its summary is replaced with the
        // option-disabled text.
        assertFalse(gps.isEnabled());
        assertEquals(app.getString(R.string.option_disabled), gps.getSummary());
        assertTrue(prefs.getPreferenceScreen().findPreference("turn_bt_off").isEnabled());
    }

    @Test
    public void passwordAndWifiOnOpenTheirScreens() {
        click("password");
        // The password preference opens SetPassword for a result, in finish mode.
        ShadowActivity.IntentForResult setPassword = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(SetPassword.class.getName(), setPassword.intent.getComponent().getClassName());
        assertEquals(SetPassword.modeFinish, setPassword.intent.getIntExtra(SetPassword.modeExtraKey, 0));
        // Handing back RESULT_OK makes Preferences send Command 9.
        shadowOf(prefs).receiveResult(setPassword.intent, Activity.RESULT_OK, null);
        assertEquals(9, nextCommand());

        click("wifi_on");
        // wifi_on opens a store link instead of changing a setting.
        assertEquals("market", shadowOf(prefs).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void uncheckingUseAdminSendsCommand16() {
        // use_admin is set before the screen is built, so the box starts checked and the click
        // unchecks it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_admin", true).commit();
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        prefs.getPreferenceScreen().findPreference("use_admin").performClick(prefs.getPreferenceScreen());
        // Unchecking sends Command 16 and then Command 9, in that order, and clears the admin
        // flag.
        assertEquals(16, nextCommand());
        assertEquals(9, nextCommand());
        assertFalse(new AppPreferences(app).isAdminEnabled());
    }

    @Test
    public void adminWizardRunsThroughToCommand17() {
        // Checking use_admin does not tick the box at once; it starts the DeviceAdminIntro wizard
        // for a result.
        CheckBoxPreference useAdmin = (CheckBoxPreference) click("use_admin");
        assertFalse(useAdmin.isChecked());
        Intent introIntent = shadowOf(prefs).getNextStartedActivityForResult().intent;
        // The intro is built from the exact intent Preferences started, and starting it sends
        // Command 20.
        DeviceAdminIntro intro = Robolectric.buildActivity(DeviceAdminIntro.class, introIntent).setup().get();
        assertEquals(20, nextCommand());

        // Next asks the system to add AdminReceiver as a device administrator.
        intro.findViewById(R.id.btn_next).performClick();
        ShadowActivity.IntentForResult add = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.intent.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class), add.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // When the admin is granted, the flag is stored and SetPassword is started with
        // FLAG_ACTIVITY_FORWARD_RESULT. The intro then finishes, so SetPassword's result goes
        // straight to Preferences.
        shadowOf(intro).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertTrue(new AppPreferences(app).isAdminEnabled());
        Intent setPassword = shadowOf(intro).getNextStartedActivity();
        assertEquals(SetPassword.class.getName(), setPassword.getComponent().getClassName());
        assertTrue((setPassword.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(intro.isFinishing());

        // SetPassword's result is forwarded to the intro's caller.
        shadowOf(prefs).receiveResult(introIntent, Activity.RESULT_OK, null);
        // The forwarded OK opens a OneButtonScreen and sends Command 17, and only then is
        // use_admin ticked.
        assertEquals(OneButtonScreen.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        assertEquals(17, nextCommand());
        assertTrue(useAdmin.isChecked());
    }

    @Test
    public void introWithAutolockSendsToSecuritySettings() {
        // An autolock value of 1 makes the intro show the lock-pattern notice.
        Settings.Secure.putInt(app.getContentResolver(), "lock_pattern_autolock", 1);
        DeviceAdminIntro intro = Robolectric.buildActivity(DeviceAdminIntro.class).setup().get();
        assertTrue(((TextView) intro.findViewById(R.id.message)).getText().toString().contains(app.getString(R.string.lock_pattern_detected)));
        // Clearing drops the command sent when the intro started.
        shadowOf(app).clearStartedServices();
        intro.findViewById(R.id.btn_next).performClick();
        // With autolock on, Next sends Command 19 and opens the system security settings instead
        // of the add-admin screen.
        assertEquals(19, nextCommand());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
    }
}
