/*
 * Turns system broadcasts into numbered commands for UnlockService by starting it with a "Command"
 * int extra. A network state change becomes command 5, with SSID and BSSID extras, when there is a
 * BSSID and an address, or command 6 when there is no BSSID. Wifi that is fully disabled becomes
 * command 11, and user present, screen on and screen off become 3, 4 and 7. UnlockService
 * dispatches on these same numbers in handleCommand, so both sides must stay in step.
 */
package com.veldevia.unlockwithwififree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String what = intent.getAction();
        // Connection details are read fresh from WifiManager rather than from the broadcast's
        // extras.
        if (what.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            WifiManager m = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = m.getConnectionInfo();
            String ssid = wi.getSSID();
            String bssid = wi.getBSSID();
            int address = wi.getIpAddress();
            
            // A BSSID with address 0 matches neither branch, so no command is sent for that state.
            if (bssid != null && address != 0) {
                Intent service = new Intent(context, UnlockService.class);
                service.putExtra("Command", 5);
                service.putExtra("SSID", ssid);
                service.putExtra("BSSID", bssid);
                context.startService(service);
            } else if (bssid == null) {
                Intent service = new Intent(context, UnlockService.class);
                service.putExtra("Command", 6);
                context.startService(service);
            }
        } else if (what.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            WifiManager m = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int wifi = m.getWifiState();
            
            // possible values for WifiState:
            // WIFI_STATE_DISABLING, WIFI_STATE_DISABLED, WIFI_STATE_ENABLING, WIFI_STATE_ENABLED, WIFI_STATE_UNKNOWN 
            
            switch(wifi) {
                // Only the fully disabled state is forwarded; the disabling, enabling, enabled and
                // unknown states fall to default and are ignored.
                case WifiManager.WIFI_STATE_DISABLED:
                    Intent service = new Intent(context, UnlockService.class);
                    service.putExtra("Command", 11);
                    context.startService(service);
                    break;
                    
                default:
                    break;
            }
        } else if (what.equals(Intent.ACTION_USER_PRESENT)) {
            Intent service = new Intent(context, UnlockService.class);
            service.putExtra("Command", 3);
            context.startService(service);
        } else if (what.equals(Intent.ACTION_SCREEN_ON)) {
            Intent service = new Intent(context, UnlockService.class);
            service.putExtra("Command", 4);
            context.startService(service);
        } else if (what.equals(Intent.ACTION_SCREEN_OFF)) {
            Intent service = new Intent(context, UnlockService.class);
            service.putExtra("Command", 7);
            context.startService(service);
        }
    }
}
