/*
 * Home screen that lists the saved Wi-Fi networks from the "networks" preferences (keys are
 * BSSIDs, values are SSIDs), switches the unlock service on and off, and hosts the menus and
 * dialogs for help, upgrade, sharing and uninstall. Its static helpers take any Context, and
 * AddNetwork calls enableService and sendUnlockCommand after saving a network. The service's
 * on/off flag lives in SettingsStore. Every resume rebuilds the list, sets the toggle from that
 * flag and starts or stops UnlockService to match. Adding goes to AddNetwork only while no network
 * is saved; otherwise the upgrade dialog appears.
 */
package com.veldevia.unlockwithwififree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main Activity.
 */
public class Main extends UWWActivity implements View.OnCreateContextMenuListener {
	
	/**
	 * Draws the list of WiFi networks
	 */
	private void refreshNetworkList() {
		
		/*
		 * Add list of networks
		 */
		String[] from = new String[]{"ssid", "bssid"};
		// The names in from map position by position onto these view ids in the wifi_item layout
		// used by the SimpleAdapter.
		int[] to = new int[]{R.id.ssid, R.id.bssid};
		
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		
		SharedPreferences networks = getSharedPreferences("networks", MODE_PRIVATE);
		
		Map<String, ?> list = networks.getAll();
		
		// Builds one row per stored key in the order returned by getAll, so the rows are not
		// sorted; each value is turned into text with toString.
		for (String key : list.keySet()) {
			HashMap<String, String> item = new HashMap<String, String>();
			String ssid = list.get(key).toString();
			String bssid = key;
			item.put("ssid", ssid);
			item.put("bssid", bssid);
			data.add(item);
		}
		
		ListView listView = (ListView) findViewById(R.id.networks_list);
		// Long-pressing a row opens the context menu built in onCreateContextMenu; the delete
		// action there reads the BSSID back from the row's view.
		listView.setOnCreateContextMenuListener(this);
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		// When the list has no rows, the android.R.id.empty view is shown instead.
		listView.setEmptyView(emptyView);
		
		listView.setAdapter(new SimpleAdapter(this, data, R.layout.wifi_item, from, to));
		
		listView.setOnItemClickListener(new LongPressHintListener(this));
	}
	
	/**
	 * Enable service
	 */
	protected static void enableService(Context context) {
		/*
		 * Service enabled
		 */
		SettingsStore settings = new SettingsStore(context.getApplicationContext());
		// Persists the enabled flag first; onResume and the toggle button read it back through
		// isServiceEnabled.
		settings.setServiceEnabled(true);
		
		/*
		 * Enable BootReceiver and WifiReceiver
		 */
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP: changing the component state does not kill the running app.
		pm.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		// Enabling both receivers at package level lets them receive broadcasts again;
		// disableService turns the same two components off.
		pm.setComponentEnabledSetting(new ComponentName(context, WifiReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Bring the user to the help page
	 */
	final void showHelp() {
	    com.apsalar.sdk.i.a("View Help");
	    
		String url = "http://developer.example/unlockwithwifi/faq";

		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse(url));
		startActivity(it);
	}
	
	/**
	 * Disable service
	 */
	protected static void disableService(Context context) {
		/*
		 * Service disabled
		 */
		SettingsStore settings = new SettingsStore(context.getApplicationContext());
		// Mirror of enableService: clears the flag, then disables both receivers.
		settings.setServiceEnabled(false);
		
		/*
		 * Disable BootReceiver and WifiReceiver
		 */
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context, BootReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName(context, WifiReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Notify UnlockService after the network list or service state changed.
	 */
	protected static void sendUnlockCommand(Context context) {
		Intent serviceIntent = new Intent(context, UnlockService.class);
		serviceIntent.putExtra("Command", 14);
		// AddNetwork also sends this same command value directly after it saves a network.
		context.startService(serviceIntent);
	}
	
	/**
	 * Check if Unlock With WiFi service is enabled
	 */
	private boolean isServiceEnabled() {
		// Each call creates a new SettingsStore on the application context, as enableService and
		// disableService do.
		SettingsStore settings = new SettingsStore(getApplicationContext());
		return settings.isServiceEnabled();
	}
	
	/**
	 * Start the Unlock With WiFi service
	 */
	private void startUnlockService() {
		// Starting a service that is already running just delivers a new start request, which is
		// why onResume can call this every time.
		startService(new Intent(this, UnlockService.class));
	}
	
	/**
	 * Bring user to the app in the market
	 */
	protected static void openFullVersionInMarket(Context context) {
		Uri uri = Uri.parse("market://details?id=com.example.unlockwithwifi&referrer=utm_source%3DUnlock%2520With%2520WiFi%26utm_medium%3DApp%26utm_campaign%3DHouse%2520Ad");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		int flags = PackageManager.MATCH_DEFAULT_ONLY;
		// Opens the store page only if some activity can handle the market URI, and otherwise
		// shows a toast saying the store is missing. NEW_TASK is added because the context passed
		// in may not be an activity.
		if (context.getPackageManager().queryIntentActivities(i, flags).size() > 0) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else
			Toast.makeText(context, R.string.market_missing, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Stop the service
	 */
	private void stopUnlockService() {
		// Called from onResume whenever the flag is off, whether or not the service is running.
		stopService(new Intent(this, UnlockService.class));
	}
	
	/**
	 * Returns the installed version name, or an empty string if unknown
	 */
	private String getAppVersion() {
		PackageManager pm = getPackageManager();
		PackageInfo pInfo = null;
		
		try {
			pInfo = pm.getPackageInfo( getPackageName(),  0);
			
		} catch( PackageManager.NameNotFoundException e ) {
			Log.e( "UnlockWithWiFiFree", e.getMessage() );
		}
		
		if( pInfo != null ) {
			// String.valueOf turns a null versionName into the text "null".
			return String.valueOf(pInfo.versionName);
		}
		
		// Returns an empty string when the package info could not be read, so the about dialog
		// still shows its other text.
		return "";
	}
	
	/**
	 * Open the full version in the market
	 */
	final void buyFullVersion()
	{
	    com.apsalar.sdk.i.a("Buy Full Version - Option");
	    
		openFullVersionInMarket(this);
	}
	
	/**
	 * Something was clicked.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_toggle:
			// The toggle acts on the stored flag rather than on the button's checked state, and
			// both paths change the flag and the running service together.
			if (isServiceEnabled()) {
				com.apsalar.sdk.i.a("Disable Service");
				disableService(this);
				
				/*
				 * Stop service
				 */
				stopUnlockService();
			} else {
				com.apsalar.sdk.i.a("Enable Service");
				enableService(this);
				
				/*
				 * Start service
				 */
				startUnlockService();
			}
			break;
		case R.id.btn_start_add:
			SharedPreferences networks = getSharedPreferences("networks", MODE_PRIVATE);
			// Only an empty network store leads to AddNetwork; with one or more saved networks the
			// upgrade dialog (id 5) is shown instead.
			if (networks.getAll().size() == 0) {
				Intent addNetworkIntent = new Intent(this, AddNetwork.class);
				startActivity(addNetworkIntent);
			} else {
				showDialog(5);
			}
			break;
		case R.id.btn_tweet:
			com.apsalar.sdk.i.a("Tweet");
			
			Intent tweet = new Intent(
					  Intent.ACTION_VIEW,
					  Uri.parse("https://twitter.com/intent/tweet?text=Check%20out%20this%20Android%20app%2C%20%22Unlock%20With%20WiFi%22&url=https%3A%2F%2Fmarket.android.com%2Fdetails%3Fid%3Dcom.example.unlockwithwifi"));
			tweet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(tweet);
			break;
		case R.id.btn_facebook:
			showDialog(6);
			break;
		}
	}

	/**
	 * Context menu item selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The BSSID is taken from the text of the long-pressed row's bssid view, which
		// refreshNetworkList filled from the preference key.
		TextView bssidTextView = (TextView) info.targetView.findViewById(R.id.bssid);
		CharSequence bssidSequence = bssidTextView.getText();
		String bssid = (String)bssidSequence;
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.context_delete:
			/*
			 * Delete this network
			 */
			SharedPreferences networks = getSharedPreferences("networks", MODE_PRIVATE);
			// If the key is absent, the list is not redrawn and the service is not notified, but
			// the action still counts as handled.
			if (networks.contains(bssid)) {
				networks.edit().remove(bssid).commit();
				refreshNetworkList();
				// Tells the service that the network list changed, as happens after a network is
				// added in AddNetwork.
				Main.sendUnlockCommand(this);
			}
			com.apsalar.sdk.i.a("Delete Network");
			handled = true;
			break;
		case R.id.context_cancel:
			handled = true;
			break;
		default:
			// Items other than delete and cancel go to the default handling.
			return super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Activity created.
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /*
         * Start Apsalar
         */
        com.apsalar.sdk.i.a(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
    	com.apsalar.sdk.i.a("Activity Main");
    	
        setContentView(R.layout.main);
        findTintedButton(R.id.btn_start_add);
        findTintedButton(R.id.btn_toggle);
        findClickableView(R.id.btn_facebook);
        findClickableView(R.id.btn_tweet);
        
        /*
         * First start?
         */
        SettingsStore settings = new SettingsStore(getApplicationContext());
    	// Both flags are read before clearFirstStart runs, so the welcome decision uses the values
    	// from before the clear.
    	boolean firstStart = settings.isFirstStart();
    	boolean showWelcome = settings.shouldShowWelcome();
        
        if (firstStart) {
        	Log.i("UnlockWithWiFiFree", "First start");
	    	com.apsalar.sdk.i.a("First Start");
	    	
	    	settings.clearFirstStart();
	    }
        
        if (showWelcome) {
			Intent welcome = new Intent(this, TwoButtonScreen.class);
			// NO_HISTORY keeps the welcome screen off the back stack once the user leaves it.
			welcome.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			welcome.putExtra(TwoButtonScreen.modeExtraKey, TwoButtonScreen.modeWelcome);
			startActivity(welcome);
        }
    }
    
    /**
     * Create a context menu when a network item is long-clicked in the list
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.networks_context_menu, menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    // Each case builds its dialog, shows it with builder.show() and returns it so the activity
	    // manages it under that id; unknown ids return null.
	    final AlertDialog alert;  
	    
	    switch( id )
	    {
	    case 1:
	    {
	        LayoutInflater inflater = getLayoutInflater();
	        // Dialogs 1, 5, 6 and 8 share the dialog layout and differ only in message text,
	        // title, icon and buttons.
	        View layout = inflater.inflate( R.layout.dialog, null, false);
	        ((TextView)layout.findViewById(R.id.message)).setText(getString(R.string.app_name) + " " + getAppVersion() + " " + getString(R.string.about_text));
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.about)
	        	.setIcon(R.drawable.icon)
	        	.setView(layout)
	        	.setPositiveButton(android.R.string.ok, new MainDismissDialogListener(this));

	        alert = builder.show();
	        
	        break;
	    }
	    case 5:
	    {
			com.apsalar.sdk.i.a("View Upgrade Dialog");

	        LayoutInflater inflater = getLayoutInflater();
	        View layout = inflater.inflate( R.layout.dialog, null, false);
	        ((TextView)layout.findViewById(R.id.message)).setText(getString(R.string.free_limited));

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.buy_full)
	        	.setIcon(R.drawable.icon)
	        	.setView(layout)
	        	.setPositiveButton( android.R.string.ok, new BuyFullVersionListener(this))
	        	.setNegativeButton( android.R.string.cancel, new CancelDialogListener(this));
	        
	        alert = builder.show();
	        
	        break;
	    }
	    case 6:
	    {
	    	// Inflate the layout
	        LayoutInflater inflater = getLayoutInflater();
	        View layout = inflater.inflate( R.layout.dialog, null, false);
	        ((TextView)layout.findViewById(R.id.message)).setText(getString(R.string.facebook_dialog));

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(android.R.drawable.ic_dialog_info)
	        	.setView(layout)
	        	.setPositiveButton(android.R.string.ok, new FacebookLikeListener(this));

	        alert = builder.show();
	        
	        break;
	    }
	    case 8:
	    {
	    	// Inflate the layout
	        LayoutInflater inflater = getLayoutInflater();
	        View layout = inflater.inflate( R.layout.dialog, null, false);
	        ((TextView)layout.findViewById(R.id.message)).setText(R.string.no_support);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.help)
	        	.setIcon(R.drawable.icon)
	        	.setView(layout)
	        	.setPositiveButton(android.R.string.ok, new AdminDialogListener(this));

	        alert = builder.show();
	
	        break;
	    }
	    default:
	    {
	        alert = null;
	        break;
	    }
	    }
	    
	    return alert;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Returning true lets the options menu be shown.
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.options_about:
			com.apsalar.sdk.i.a("View About");
			// Removing the cached dialog first forces onCreateDialog to run again, so the about
			// text and version are rebuilt each time.
			removeDialog(1);
			showDialog(1);
			return true;
		case R.id.options_eula:
			com.apsalar.sdk.i.a("View EULA");
			
			Intent eula = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/unlockwithwifi/eula"));
			startActivity(eula);
			
			return true;
		case R.id.options_buy_full:
			buyFullVersion();
			return true;
		case R.id.options_help:
			showHelp();
			return true;
		case R.id.options_settings:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.options_uninstall:
			/*
			 * Disable device admin
			 */
			Intent disableAdmin = new Intent(this, UnlockService.class);
			disableAdmin.putExtra("Command", 16);
			// Asks the service to handle this command before the uninstall screen opens.
			startService(disableAdmin);
			
			/*
			 * Uninstall
			 */
			showToast(R.string.device_admin_disabled);
	        // A package: URI with ACTION_DELETE opens the system uninstall prompt for this app.
	        Uri packageURI = Uri.parse("package:" + getPackageName());
	        Intent uninstall = new Intent(Intent.ACTION_DELETE, packageURI);
	        startActivity(uninstall);

	        return true;
		}
		
		// Items not handled above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Activity paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Activity resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		refreshNetworkList();
		
		/*
		 * Start/stop service, set toggle button accordingly
		 */
		boolean serviceEnabled = isServiceEnabled();
		ToggleButton toggleButton = (ToggleButton) findViewById(R.id.btn_toggle);
		toggleButton.setChecked(serviceEnabled);
		// Keeps the running service in step with the stored flag each time the screen returns,
		// even if the flag changed elsewhere.
		if (serviceEnabled)
			startUnlockService();
		else
			stopUnlockService();
	}
}
