/*
 * Robolectric tests showing that broadcasts and system setting changes reach UnlockService as int
 * Command extras. The broadcast helper sends an intent, idles the main looper so receivers run,
 * and returns the next started service intent. Manifest receivers are switched on first through
 * Main.enableService. Screen broadcasts and setting observers need a running service, which
 * UnlockServiceTest.start provides. The last test covers SleepPolicy saving the WiFi sleep policy
 * and restoring it.
 */
package com.veldevia.unlockwithwififree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Broadcasts and setting changes that reach the service. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so without idling no receiver would have
        // run yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheService() {
        // BootReceiver is only enabled together with the service, so both are enabled first.
        Main.enableService(app);
        Intent started = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(UnlockService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void adminReceiverDeclaresThePoliciesTheCodeUses() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        // The receiver for this package's admin-enabled action is found with its metadata, so the
        // manifest entry and the policy XML are checked together.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
        DeviceAdminInfo info = new DeviceAdminInfo(app, receiver);
        assertEquals(new ComponentName(app, AdminReceiver.class), info.getComponent());
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_RESET_PASSWORD));
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }

    @Test
    public void wifiBroadcastsBecomeCommands() throws Exception {
        Main.enableService(app);
        // With no connection info the state change reads as a lost connection and becomes Command
        // 6.
        Intent lost = broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertEquals(6, lost.getIntExtra("Command", 0));

        AddNetworkTest.connect("Home", UnlockServiceTest.HOME);
        // After connect the same broadcast becomes Command 5, carrying the quoted SSID and the
        // BSSID.
        Intent connected = broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertEquals(5, connected.getIntExtra("Command", 0));
        assertEquals("\"Home\"", connected.getStringExtra("SSID"));
        assertEquals(UnlockServiceTest.HOME, connected.getStringExtra("BSSID"));

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Turning WiFi off yields Command 11 from the WiFi state broadcast.
        assertEquals(11, broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION).getIntExtra("Command", 0));
    }

    @Test
    public void screenBroadcastsReachTheRunningService() {
        new SettingsStore(app).setServiceEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_lock_delay", true).commit();
        // These broadcasts go to the running service, so it is started only after its settings are
        // in place.
        UnlockServiceTest.start();
        // User present, screen on and screen off map to Commands 3, 4 and 7.
        assertEquals(3, broadcast(Intent.ACTION_USER_PRESENT).getIntExtra("Command", 0));
        assertEquals(4, broadcast(Intent.ACTION_SCREEN_ON).getIntExtra("Command", 0));
        assertEquals(7, broadcast(Intent.ACTION_SCREEN_OFF).getIntExtra("Command", 0));
    }

    private void changeAutolock(int value) {
        // Writing the secure setting notifies content observers, and idling delivers that change
        // to the service.
        Settings.Secure.putInt(app.getContentResolver(), "lock_pattern_autolock", value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockSettingChangeRelocksTheHeldGuard() throws Exception {
        app.getSharedPreferences("networks", 0).edit().putString(UnlockServiceTest.HOME, "Home").commit();
        new SettingsStore(app).setServiceEnabled(true);
        AddNetworkTest.connect("Home", UnlockServiceTest.HOME);
        UnlockServiceTest.start();
        // While connected to a stored network the running service keeps the keyguard disabled; the
        // autolock change makes it enable the keyguard again.
        assertFalse(UnlockServiceTest.keyguardEnabled());
        changeAutolock(1);
        assertTrue(UnlockServiceTest.keyguardEnabled());
    }

    @Test
    public void lockSettingChangeInAdminModeWarnsUnlessSuppressed() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // Admin mode here needs an active AdminReceiver, use_admin on and a stored password.
        shadowOf(dpm).setActiveAdmin(admin);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("use_admin", true).putString("password", "secret").commit();
        new SettingsStore(app).setServiceEnabled(true);
        ServiceController<UnlockService> service = UnlockServiceTest.start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Command 19, sent first with start id 2, suppresses the warning for the next change, so
        // autolock going to 1 keeps the admin active and posts nothing under id 809.
        service.withIntent(new Intent().putExtra("Command", 19)).startCommand(0, 2);
        changeAutolock(1);
        assertTrue(dpm.isAdminActive(admin));
        assertNull(shadowOf(nm).getNotification(809));

        // A second change with no Command 19 before it removes the admin and posts notification
        // 809, whose intent opens the lock-type-changed screen.
        changeAutolock(0);
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(app.getString(R.string.device_admin_disabled), shadowOf(nm).getNotification(809).tickerText.toString());
        Intent warning = shadowOf(shadowOf(nm).getNotification(809).contentIntent).getSavedIntent();
        assertEquals(TwoButtonScreen.modeLockTypeChanged, warning.getIntExtra(TwoButtonScreen.modeExtraKey, 0));
    }

    @Test
    public void sleepPolicyKeepsTheFirstSavedValue() {
        // The policy starts at default. Two calls to disableWifiSleep still restore that default,
        // because the value saved by the first call is kept.
        Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        SleepPolicy.disableWifiSleep(app);
        SleepPolicy.disableWifiSleep(app);
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1));
        SleepPolicy.restoreSleepPolicy(app);
        assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT, Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1));
        // After the restore the stored sleep policy reads -1.
        assertEquals(-1, new SettingsStore(app).getSleepPolicy());
    }
}
