/*
 * Robolectric tests that drive UnlockService through its start-command interface and check the
 * effects it leaves on the platform: keyguard state, the status notification, the WiFi sleep
 * policy, alarms and device-admin passwords. Each test starts from the same setup: a saved home
 * network, notifications on, the service enabled and the device connected to that network.
 * Commands are sent as numbered "Command" extras with an optional "BSSID" on the running service
 * controller, so start must run before send. The shared helpers read state back only through
 * Robolectric shadows.
 */
package com.veldevia.unlockwithwififree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UnlockServiceTest {
    /**
     * BSSID of the home network: the setup saves it in "networks" and connects to it, and tests
     * send it back as the command 5 BSSID.
     */
    static final String HOME = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * Set by each test through start; send fails with a NullPointerException if called before it.
     */
    private ServiceController<UnlockService> service;

    @Before
    public void homeNetworkSavedAndServiceOn() throws Exception {
        app.getSharedPreferences("networks", 0).edit().putString(HOME, "Home").commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications", true).commit();
        new SettingsStore(app).setServiceEnabled(true);
        // Connecting to the saved network before any test starts the service lets startup see the
        // home network, which atHomeUnlocksAndAwayRelocks asserts as an unlocked guard.
        AddNetworkTest.connect("Home", HOME);
    }

    static ServiceController<UnlockService> start() {
        // The first start carries no extras, so the service starts with start id 1; later sends
        // use id 2 and the alarm replay uses id 3.
        return Robolectric.buildService(UnlockService.class).create().startCommand(0, 1);
    }

    private void send(int command, String bssid) {
        Intent intent = new Intent(app, UnlockService.class).putExtra("Command", command).putExtra("BSSID", bssid);
        service.withIntent(intent).startCommand(0, 2);
    }

    static boolean keyguardEnabled() {
        KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // Reads the enabled flag from the shadow of a lock tagged "test"; every guard assertion
        // here relies on that shadow reflecting the service's own disable and reenable calls.
        return shadowOf(km.newKeyguardLock("test")).isEnabled();
    }

    static String status() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // 808 is the notification id the service posts its status under; null means nothing is
        // shown, as after notifications are switched off or the service is destroyed.
        Notification n = shadowOf(nm).getNotification(808);
        return n == null ? null : n.tickerText.toString();
    }

    private int sleepPolicy() {
        // The -1 default only appears if the setting was never written.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1);
    }

    private void screenOff() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
    }

    @Test
    public void atHomeUnlocksAndAwayRelocks() throws Exception {
        // Writing the default first makes the switch to NEVER while at home, and the return to
        // DEFAULT on leaving, both visible.
        Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        service = start();
        assertFalse(keyguardEnabled());
        assertEquals(app.getString(R.string.device_unlocked), status());
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, sleepPolicy());

        AddNetworkTest.connect("Other", "66:77:88:99:aa:bb");
        send(5, "66:77:88:99:aa:bb"); // another network, screen on: the guard goes back at the next event
        assertEquals(app.getString(R.string.device_locked), status());
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT, sleepPolicy());
        send(4, null); // screen on away from home
        assertTrue(keyguardEnabled());

        AddNetworkTest.connect("Home", HOME);
        send(5, HOME);
        assertFalse(keyguardEnabled());
        assertEquals(app.getString(R.string.device_unlocked), status());
        send(11, null); // WiFi off
        assertTrue(keyguardEnabled());
        assertEquals(app.getString(R.string.device_locked), status());
    }

    @Test
    public void wifiLostWithScreenOffRelocksAfterTheGracePeriod() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wifi_timeout", "30").commit();
        service = start();
        // With the screen off, command 6 leaves the guard off and schedules an alarm instead of
        // relocking at once.
        screenOff();
        long before = System.currentTimeMillis();
        send(6, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The delay is rounded to whole seconds, so a small lag between before and scheduling does
        // not matter: a trigger 30012 ms after before gives (30012 + 500) / 1000 = 30.
        assertEquals(30, (alarm.triggerAtTime - before + 500) / 1000);
        Intent expiry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(12, expiry.getIntExtra("Command", 0));
        assertFalse(keyguardEnabled());

        // Sending the alarm's saved intent stands in for the alarm firing; it must relock and
        // leave no alarm pending.
        service.withIntent(expiry).startCommand(0, 3);
        assertTrue(keyguardEnabled());
        assertEquals(app.getString(R.string.device_locked), status());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void lockDelayHoldsTheGuardOffUntilScreenOffAwayFromHome() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_lock_delay", true).commit();
        // Clearing the saved networks means no home is known, so the guard starts enabled and only
        // the lock delay turns it off.
        app.getSharedPreferences("networks", 0).edit().clear().commit();
        service = start();
        assertTrue(keyguardEnabled());
        send(3, null); // user present
        assertFalse(keyguardEnabled());
        send(7, null); // screen off
        assertTrue(keyguardEnabled());
    }

    @Test
    public void command9RereadsTheSettings() {
        service = start();
        // The preference changes after start, so only command 9 makes the service pick it up: off
        // cancels the notification, on posts it again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications", false).commit();
        send(9, null);
        assertNull(status());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications", true).commit();
        send(9, null);
        assertEquals(app.getString(R.string.device_unlocked), status());
    }

    @Test
    public void fullVersionDisablesTheService() {
        Main.enableService(app);
        service = start();
        send(15, null);
        assertFalse(new SettingsStore(app).isServiceEnabled());
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, WifiReceiver.class)));
        // Command 15 clears the enabled flag, disables WifiReceiver and stops the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Destroying the service must re-enable the guard and remove its notification.
        service.destroy();
        assertTrue(keyguardEnabled());
        assertNull(status());
    }

    @Test
    public void disabledServiceStopsItself() {
        new SettingsStore(app).setServiceEnabled(false);
        service = start();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(status());
    }

    @Test
    public void guardCommands() {
        service = start();
        send(1, null);
        assertTrue(keyguardEnabled());
        send(2, null);
        assertFalse(keyguardEnabled());
        send(10, null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void adminModeLocksAndUnlocksWithTheStoredPassword() {
        service = start();
        // The admin must be active before command 17, or admin mode cannot set passwords.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("use_admin", true).putString("password", "secret").commit();
        send(17, null); // admin on, at home: password cleared, keyguard back in the system's hands
        // At home the password is set to the empty string, leaving the keyguard to the system.
        assertEquals("", shadowOf(dpm).getLastSetPassword());
        assertTrue(keyguardEnabled());

        // The screen is off before WiFi is lost, so the stored password is applied and the device
        // is locked at once.
        screenOff();
        send(11, null); // WiFi off: the password is set and the screen locked now
        assertEquals("secret", shadowOf(dpm).getLastSetPassword());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        send(16, null); // admin turned off by the user
        // Command 16 deactivates the admin and resets both stored admin settings.
        assertFalse(dpm.isAdminActive(new ComponentName(app, AdminReceiver.class)));
        assertFalse(new AppPreferences(app).isAdminEnabled());
        assertEquals("", new AppPreferences(app).getPassword());
    }
}
