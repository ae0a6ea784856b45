/*
 * Robolectric tests for Main, the launcher screen that lists stored networks, toggles the unlock
 * service and carries the options menu. Each test builds Main through setup(). On a first start
 * that also opens the welcome TwoButtonScreen, so tests that later inspect started activities
 * first drain the welcome intent. Stored networks live in the "networks" SharedPreferences and the
 * service flag lives in SettingsStore. Robolectric resets preferences between tests, so each test
 * writes the state it needs before starting the activity. Started services, dialogs and toasts are
 * read back through Robolectric shadows.
 */
package com.veldevia.unlockwithwififree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Main startMain() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Prints the visible text of a view tree to standard output for inspection; the visibility
     * check returns before recursing, so hidden views and everything under them are skipped.
     */
    private static void printScreen(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printScreen(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void launcherStartsMain() throws Exception {
        // The launcher activity is resolved from the manifest instead of naming Main, so the test
        // also checks which activity the launcher intent points at.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        printScreen(main.getWindow().getDecorView());

        // With no stored networks the list's empty view is shown.
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());
        assertFalse(((ToggleButton) main.findViewById(R.id.btn_toggle)).isChecked());
        // The first-start flag is already cleared by the time setup() returns.
        assertFalse(new SettingsStore(app).isFirstStart());
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(TwoButtonScreen.class.getName(), welcome.getComponent().getClassName());
        // The welcome screen is selected by an int mode extra rather than by a separate activity.
        assertEquals(TwoButtonScreen.modeWelcome, welcome.getIntExtra(TwoButtonScreen.modeExtraKey, 0));
    }

    @Test
    public void listShowsNetworksAndLongPressDeletesOne() {
        // commit() writes synchronously, so the entry is present when Main loads the list.
        app.getSharedPreferences("networks", 0).edit().putString("00:11:22:33:44:55", "Home").commit();
        // Turning the welcome off keeps its intent out of the started-activity queue, which the
        // later null check on started activities relies on.
        new SettingsStore(app).setShowWelcome(false);
        Main main = startMain();
        ListView list = main.findViewById(R.id.networks_list);
        // getChildAt(0) is the first row laid out, which exists because setup() has already laid
        // out the list.
        View row = list.getChildAt(0);
        assertEquals("Home", ((TextView) row.findViewById(R.id.ssid)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.bssid)).getText().toString());

        // A short click only shows a hint toast; deleting needs a long press.
        list.performItemClick(row, 0, 0);
        assertEquals(main.getString(R.string.long_press_hint), ShadowToast.getTextOfLatestToast());

        // With one network stored, the free version offers the upgrade instead of AddNetwork.
        main.findViewById(R.id.btn_start_add).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.buy_full), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Services started during setup are cleared, so the next started service is the one the
        // delete causes.
        shadowOf(app).clearStartedServices();
        assertTrue(row.performLongClick());
        // Item 0 of the long-press dialog is Delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Delete
        assertTrue(app.getSharedPreferences("networks", 0).getAll().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());
        // After the delete the list is empty again and the service gets Command 14, as it does
        // after an add.
        assertEquals(14, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
    }

    @Test
    public void toggleSwitchesServiceAndReceivers() {
        Main main = startMain();
        PackageManager pm = app.getPackageManager();
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        ComponentName wifi = new ComponentName(app, WifiReceiver.class);
        // Clearing here means the started and stopped service checks below see only what the
        // toggle clicks cause.
        shadowOf(app).clearStartedServices();

        // The first click turns the service on: the flag is stored, BootReceiver and WifiReceiver
        // are enabled in the package manager, and UnlockService is started.
        main.findViewById(R.id.btn_toggle).performClick();
        assertTrue(new SettingsStore(app).isServiceEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(wifi));
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The second click reverses each step and stops the service.
        main.findViewById(R.id.btn_toggle).performClick();
        assertFalse(new SettingsStore(app).isServiceEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(wifi));
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // On resume the toggle follows the stored flag.
        new SettingsStore(app).setServiceEnabled(true);
        // A freshly built Main copies the stored flag into the toggle.
        assertTrue(((ToggleButton) Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.btn_toggle)).isChecked());
    }

    @Test
    public void optionsMenu() {
        Main main = startMain();
        // The welcome intent is drained so that later started-activity checks see the menu's
        // intents.
        shadowOf(main).getNextStartedActivity(); // welcome

        assertTrue(shadowOf(main).clickMenuItem(R.id.options_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The about dialog is checked through its message view, which holds the version string.
        assertTrue(((TextView) about.findViewById(R.id.message)).getText().toString().contains(" 1.0 "));

        // The EULA and help items each start a view intent on a fixed web address.
        shadowOf(main).clickMenuItem(R.id.options_eula);
        assertEquals("http://developer.example/unlockwithwifi/eula", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.options_help);
        assertEquals("http://developer.example/unlockwithwifi/faq", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(R.id.options_buy_full);
        // With no activity resolving the store link, buying falls back to the market-missing
        // toast.
        assertEquals(main.getString(R.string.market_missing), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.options_settings);
        assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).clearStartedServices();
        // Uninstall first sends Command 16 to the service and shows the device-admin-disabled
        // toast, then starts a delete intent for this package.
        shadowOf(main).clickMenuItem(R.id.options_uninstall);
        assertEquals(16, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
        assertEquals(main.getString(R.string.device_admin_disabled), ShadowToast.getTextOfLatestToast());
        Intent uninstall = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }

    @Test
    public void buyOpensMarketWhenOneHandlesIt() {
        // The URI must match the one Main builds exactly, encoded referrer included, because the
        // resolve info is registered for this one intent.
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.example.unlockwithwifi"
                + "&referrer=utm_source%3DUnlock%2520With%2520WiFi%26utm_medium%3DApp%26utm_campaign%3DHouse%2520Ad"));
        // A ResolveInfo with a package and class name makes the package manager report a handler
        // for the intent.
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        Main main = startMain();
        shadowOf(main).getNextStartedActivity(); // welcome
        shadowOf(main).clickMenuItem(R.id.options_buy_full);
        // With a handler present Main starts the store intent and shows no toast, the opposite
        // branch to the one in the options test.
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tweetAndFacebook() {
        Main main = startMain();
        shadowOf(main).getNextStartedActivity(); // welcome
        // The tweet button starts a view intent on the tweet web address.
        main.findViewById(R.id.btn_tweet).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?"));

        main.findViewById(R.id.btn_facebook).performClick();
        // The Facebook button first shows a confirmation dialog, and only its positive button
        // leads on to the page.
        AlertDialog facebook = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.facebook_dialog), ((TextView) facebook.findViewById(R.id.message)).getText().toString());
        facebook.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's click listener run, since AlertDialog delivers
        // button clicks through a handler message.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("http://touch.facebook.com/examplepage", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
