/*
 * Robolectric tests for the AddNetwork screen, which reads the current WiFi connection and lets
 * the user store it. The static connect helper fakes a finished connection through the WifiManager
 * shadow, and other tests in the package reuse it. Each test fakes the connection either before
 * the screen is built or before a refresh. It then checks the message, the SSID and BSSID shown,
 * and whether the add button is enabled. The first test also checks what a click writes to the
 * "networks" preferences and sends to the service.
 */
package com.veldevia.unlockwithwififree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class AddNetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Puts the phone on the given WiFi network, with an address. */
    static void connect(String ssid, String bssid) throws Exception {
        // The info is filled in field by field through its shadow and only then installed as the
        // manager's connection info, so any screen created or refreshed afterwards reads this
        // network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 2}));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
    }

    private String text(AddNetwork screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void addsTheConnectedNetwork() throws Exception {
        connect("Home", "00:11:22:33:44:55");
        // setup() runs create, start and resume, so the screen has already read the connection
        // faked just above.
        AddNetwork screen = Robolectric.buildActivity(AddNetwork.class).setup().get();
        assertEquals(app.getString(R.string.connected_to), text(screen, R.id.message));
        assertEquals("\"Home\"", text(screen, R.id.ssid)); // WifiInfo quotes the SSID
        assertEquals("00:11:22:33:44:55", text(screen, R.id.bssid));
        assertTrue(screen.findViewById(R.id.btn_add).isEnabled());

        screen.findViewById(R.id.btn_add).performClick();
        // Networks are stored keyed by BSSID, with the SSID as the value, quotes included.
        assertEquals("\"Home\"", app.getSharedPreferences("networks", 0).getString("00:11:22:33:44:55", null));
        assertTrue(new SettingsStore(app).isServiceEnabled());
        // Adding also starts the service with Command extra 14, the same value MainTest expects
        // after a delete.
        assertEquals(14, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notConnectedThenRefreshFindsAlreadyAddedNetwork() throws Exception {
        // No connect call comes first, so the screen starts with no connection info set.
        AddNetwork screen = Robolectric.buildActivity(AddNetwork.class).setup().get();
        assertEquals(app.getString(R.string.not_connected), text(screen, R.id.message));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_buttons).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.wifi_item).getVisibility());
        assertFalse(screen.findViewById(R.id.btn_add).isEnabled());
        screen.findViewById(R.id.btn_wifi).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // The stored key matches the BSSID the refresh will see, so the screen shows the item but
        // reports it as already added and keeps add disabled.
        app.getSharedPreferences("networks", 0).edit().putString("00:11:22:33:44:55", "Home").commit();
        connect("Home", "00:11:22:33:44:55");
        // Refresh reads the connection again without recreating the activity.
        screen.findViewById(R.id.btn_refresh).performClick();
        assertEquals(app.getString(R.string.already_added), text(screen, R.id.message));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_item).getVisibility());
        assertFalse(screen.findViewById(R.id.btn_add).isEnabled());

        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
    }
}
