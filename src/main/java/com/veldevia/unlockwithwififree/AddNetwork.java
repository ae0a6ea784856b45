/*
 * Shows the device's current Wi-Fi connection and lets the user save it to the "networks"
 * preferences, which map each BSSID to its SSID and are also read and edited by Main.
 * updateConnectionStatus runs on every resume and on the refresh button. It switches the screen
 * between a connected view, where the network row is shown and adding is enabled unless the BSSID
 * is already saved, and a disconnected view, where the Wi-Fi buttons are shown and adding is
 * disabled. The add button reads the connection again rather than relying on the screen, stores
 * the network only while nothing is saved yet, enables the service and then finishes the activity
 * in every case.
 */
package com.veldevia.unlockwithwififree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AddNetwork extends UWWActivity {
	/**
	 * Refresh the connection status shown to the user
	 */
	private void updateConnectionStatus() {
		TextView message = (TextView) findViewById(R.id.message);
		
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo connection = wifi.getConnectionInfo();
		String ssid = connection.getSSID();
		String bssid = connection.getBSSID();
		int ip = connection.getIpAddress();
		
		boolean ssidNotNull = ssid != null;
		boolean bssidNotNull = bssid != null;
		boolean ipNotNull = ip != 0;
		// All three must hold to count as connected; a null SSID, a null BSSID or an IP address of
		// 0 shows the disconnected view instead.
		boolean connected = ssidNotNull && bssidNotNull && ipNotNull;
		
		if (connected) {
			SharedPreferences networks = getSharedPreferences("networks", MODE_PRIVATE);
			
			RelativeLayout wifiItemLayout = (RelativeLayout) findViewById(R.id.wifi_item);
			wifiItemLayout.setBackgroundResource(R.drawable.rounded_corners);
			wifiItemLayout.setPadding(20, 5, 20, 5);
			wifiItemLayout.setVisibility(View.VISIBLE);
			
			TextView ssidView = (TextView) wifiItemLayout.findViewById(R.id.ssid);
			ssidView.setText(ssid);
			
			TextView bssidView = (TextView) wifiItemLayout.findViewById(R.id.bssid);
			bssidView.setText(bssid);
			
			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.wifi_buttons);
			buttonsLayout.setVisibility(View.GONE);
			
			Button addButton = (Button) findViewById(R.id.btn_add);
			// A BSSID already present as a key means this network was saved before, so adding is
			// disabled and only the already-added message is shown.
			if (networks.contains(bssid) ) {
				message.setText(R.string.already_added);
				addButton.setEnabled(false);
			} else {
				message.setText(R.string.connected_to);
				((TextView)findViewById(R.id.message2)).setVisibility(View.VISIBLE);
				addButton.setEnabled(true);
			}
		} else {
			message.setText(R.string.not_connected);
			
			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.wifi_buttons);
			buttonsLayout.setVisibility(View.VISIBLE);
			
			Button addButton = (Button) findViewById(R.id.btn_add);
			addButton.setEnabled(false);
			
			RelativeLayout wifiItemLayout = (RelativeLayout) findViewById(R.id.wifi_item);
			wifiItemLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_wifi:
			/*
			 * Bring the user to the WiFi settings page
			 */
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			break;
		case R.id.btn_refresh:
			updateConnectionStatus();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_add:
			
			// The connection is read again here because it may have changed since the screen was
			// last refreshed; the three checks match those in updateConnectionStatus.
			boolean connected = false;
			
			/*
			 * Add the current network
			 */
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo connection = wifi.getConnectionInfo();
			String ssid = connection.getSSID();
			String bssid = connection.getBSSID();
			int ip = connection.getIpAddress();
			boolean ssidNotNull = ssid != null;
			boolean bssidNotNull = bssid != null;
			boolean ipNotNull = ip != 0;
			if (ssidNotNull && bssidNotNull && ipNotNull) {
				connected = true;
				
				com.apsalar.sdk.i.a("Add Network");
				
				SharedPreferences networks = getSharedPreferences("networks", MODE_PRIVATE);
				
				// Saving happens only while the store is empty, so this screen never adds a second
				// network; Main also opens this screen only when nothing is saved.
				if (networks.getAll().size() == 0) {
					if (!networks.contains(bssid)) {
						networks.edit().putString(bssid, ssid).commit();
						Intent serviceIntent = new Intent(this, UnlockService.class);
						// This is the same command value that Main.sendUnlockCommand sends.
						serviceIntent.putExtra("Command", 14);
						startService(serviceIntent);
					} else {
						// just replace the existing entry
						networks.edit().putString(bssid, ssid).commit();
					}
				}
				
				showToast(R.string.add_success);
			}
			
			if (connected) {
				/*
				 * Enable the service and notify it of the new network.
				 */
				
				Main.enableService(this);
				Main.sendUnlockCommand(this);
			} else
				Toast.makeText(this, "Connect to your home WiFi first", Toast.LENGTH_LONG).show();
			
			// Finishes whether or not anything was saved, returning to the screen that opened this
			// one.
			finish();
			break;
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	com.apsalar.sdk.i.a("Activity AddNetwork");
    	setContentView(R.layout.add_network);
        findTintedButton(R.id.btn_cancel);
        findTintedButton(R.id.btn_add);
        findTintedButton(R.id.btn_wifi);
        findTintedButton(R.id.btn_refresh);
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
		// Re-checked on every resume so the screen reflects changes made in the Wi-Fi settings
		// opened by btn_wifi.
		updateConnectionStatus();
	}
}
