/*
 * Robolectric tests for SetPassword, which takes a password twice, stores it and sets it through
 * DevicePolicyManager. The enter helper fills both fields, presses Next and returns the error
 * line, so one screen can be given several attempts in a row. The screen sends Command 18 to
 * UnlockService when setup is abandoned or a policy blocks it. It runs in a default setup mode or
 * in the finish mode Preferences uses.
 */
package com.veldevia.unlockwithwififree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.SpannableString;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String enter(SetPassword screen, String first, String second) {
        ((EditText) screen.findViewById(R.id.password1)).setText(first);
        ((EditText) screen.findViewById(R.id.password2)).setText(second);
        screen.findViewById(R.id.btn_next).performClick();
        // The error text is read after the click, so it reflects the attempt just made.
        return ((TextView) screen.findViewById(R.id.error_message)).getText().toString();
    }

    @Test
    public void storesAndSetsTheCheckedPassword() {
        SetPassword screen = Robolectric.buildActivity(SetPassword.class).setup().get();
        // A mismatch gives one error and two equal blank entries give another; neither finishes
        // the screen.
        assertEquals(app.getString(R.string.password_mismatch), enter(screen, "secret", "secrets"));
        assertEquals(app.getString(R.string.password_blank), enter(screen, "  ", "  "));
        assertFalse(screen.isFinishing());

        // A matching pair is saved in AppPreferences and passed to the device policy manager, and
        // the screen ends with RESULT_OK.
        enter(screen, "secret", "secret");
        assertEquals("secret", new AppPreferences(app).getPassword());
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals("secret", shadowOf(dpm).getLastSetPassword());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // The stored password stays out of backups.
        assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void policyMinimumLengthShowsTheRestrictedError() {
        ScreensTest.requirePassword();
        // The other admin's package is installed with a label, so the screen can name it as label
        // plus package name.
        PackageInfo policy = new PackageInfo();
        policy.packageName = "com.example.policy";
        policy.applicationInfo = new ApplicationInfo();
        policy.applicationInfo.packageName = policy.packageName;
        policy.applicationInfo.nonLocalizedLabel = new SpannableString("Policy");
        shadowOf(app.getPackageManager()).installPackage(policy);
        SetPassword screen = Robolectric.buildActivity(SetPassword.class).setup().get();
        // The message names the blocking admin, the title becomes the error heading, the fields
        // are hidden, Next is disabled and Command 18 goes to the service.
        assertTrue(((TextView) screen.findViewById(R.id.message)).getText().toString().contains("Policy (com.example.policy)"));
        assertEquals(app.getString(R.string.error), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.password_fields).getVisibility());
        assertFalse(screen.findViewById(R.id.btn_next).isEnabled());
        assertEquals(18, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
    }

    @Test
    public void cancelSends18OnlyInSetupMode() {
        // Built with no mode extra, so the screen runs in setup mode.
        SetPassword setup = Robolectric.buildActivity(SetPassword.class).setup().get();
        setup.findViewById(R.id.btn_cancel).performClick();
        assertEquals(18, shadowOf(app).getNextStartedService().getIntExtra("Command", 0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());

        Intent finishMode = new Intent(app, SetPassword.class).putExtra(SetPassword.modeExtraKey, SetPassword.modeFinish);
        SetPassword finish = Robolectric.buildActivity(SetPassword.class, finishMode).setup().get();
        finish.findViewById(R.id.btn_cancel).performClick();
        // In finish mode Cancel only finishes the screen and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(finish.isFinishing());
    }
}
