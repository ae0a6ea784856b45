/*
 * Robolectric tests for TwoButtonScreen and OneButtonScreen, the welcome and warning screens, each
 * selected by an int "mode" extra. The start helper builds either activity with that extra.
 * requirePassword makes another device admin demand a minimum password length, which sends the
 * welcome flow through a warning screen and gives OneButtonScreen its restricted message. Several
 * tests follow the intent a screen starts by building the next activity from it.
 */
package com.veldevia.unlockwithwififree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welcome and warning screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T start(Class<T> screen, int mode) {
        // setup() takes the activity to resumed, so its views already show the text for the given
        // mode.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("mode", mode)).setup().get();
    }

    /** Another admin demands a password of at least six characters. */
    static void requirePassword() {
        DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin belongs to a different package than this app, so that package name shows up in
        // the warning texts checked below.
        ComponentName other = new ComponentName("com.example.policy", "com.example.policy.Admin");
        shadowOf(dpm).setActiveAdmin(other);
        // The minimum length set by this other admin is what the screens and SetPassword react to.
        dpm.setPasswordMinimumLength(other, 6);
    }

    @Test
    public void welcomeKeepsDontShowAgainAndOpensAddNetwork() {
        TwoButtonScreen welcome = start(TwoButtonScreen.class, TwoButtonScreen.modeWelcome);
        ((CheckBox) welcome.findViewById(R.id.cbox_dont_show_again)).setChecked(true);
        // With don't-show-again ticked, Next clears the welcome flag, opens AddNetwork and
        // finishes.
        welcome.findViewById(R.id.btn_next).performClick();
        assertFalse(new SettingsStore(app).shouldShowWelcome());
        assertEquals(AddNetwork.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        welcome = start(TwoButtonScreen.class, TwoButtonScreen.modeWelcome);
        // Skip leaves the flag set, starts nothing and still finishes.
        welcome.findViewById(R.id.btn_cancel).performClick(); // Skip
        assertTrue(new SettingsStore(app).shouldShowWelcome());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void welcomeUnderPasswordPolicyLeadsToTheRestrictedWarning() {
        requirePassword();
        TwoButtonScreen welcome = start(TwoButtonScreen.class, TwoButtonScreen.modeWelcome);
        // Under the policy, Next opens a second TwoButtonScreen as a warning instead of
        // AddNetwork.
        welcome.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TwoButtonScreen.class.getName(), next.getComponent().getClassName());

        // The warning is built from the intent the welcome started, so its mode comes from that
        // intent.
        TwoButtonScreen warning = Robolectric.buildActivity(TwoButtonScreen.class, next).setup().get();
        assertEquals(app.getString(R.string.warning), ((TextView) warning.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) warning.findViewById(R.id.message)).getText().toString().contains("com.example.policy"));
        // Continuing past the warning still leads to AddNetwork.
        warning.findViewById(R.id.btn_next).performClick();
        assertEquals(AddNetwork.class.getName(), shadowOf(warning).getNextStartedActivity().getComponent().getClassName());

        OneButtonScreen restricted = start(OneButtonScreen.class, OneButtonScreen.modePasswordRestricted);
        String message = ((TextView) restricted.findViewById(R.id.message)).getText().toString();
        assertTrue(message.startsWith(app.getString(R.string.password_restricted)));
        assertTrue(message.contains("com.example.policy"));
        restricted.findViewById(R.id.btn_next).performClick();
        // The single button ends the restricted screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(restricted).getResultCode());
        assertTrue(restricted.isFinishing());
    }

    @Test
    public void adminWarningsRestartTheAdminWizard() {
        TwoButtonScreen lockType = start(TwoButtonScreen.class, TwoButtonScreen.modeLockTypeChanged);
        assertEquals(app.getString(R.string.lock_type_changed_explanation),
                ((TextView) lockType.findViewById(R.id.message)).getText().toString());
        TwoButtonScreen blank = start(TwoButtonScreen.class, TwoButtonScreen.modeBlankPassword);
        assertEquals(app.getString(R.string.blank_password_explanation),
                ((TextView) blank.findViewById(R.id.message)).getText().toString());
        // Next on the blank-password warning opens Preferences with mode 101.
        blank.findViewById(R.id.btn_next).performClick();
        Intent settings = shadowOf(blank).getNextStartedActivity();
        assertEquals(101, settings.getIntExtra("mode", 0));

        Preferences prefs = Robolectric.buildActivity(Preferences.class, settings).setup().get();
        // In that mode Preferences starts DeviceAdminIntro for a result as soon as it is set up.
        Intent intro = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(DeviceAdminIntro.class.getName(), intro.getComponent().getClassName());
    }
}
