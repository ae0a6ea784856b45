/*
 * Keeps the lock screen off while the device is on a saved home wifi network, and puts it back
 * otherwise. Each event arrives as a start intent whose "Command" int extra handleCommand
 * dispatches on; WifiReceiver and the wifi grace alarm send these. There are two ways to keep the
 * guard off: a KeyguardLock (disableKeyguard and enableGuard) and, in admin mode, resetting the
 * device password through DevicePolicyManager (adminUnlock and adminLock). lockGuard and
 * unlockGuard pick one of them and keep guardDisabled in step. onCreate runs refreshSettings
 * before registerReceivers because the screen-off filter depends on screenOffDisabled, and
 * onDestroy undoes the lock, the sleep policy and the receivers.
 */
package com.veldevia.unlockwithwififree;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;

public class UnlockService extends Service implements KeyguardManager.OnKeyguardExitResult {
	
	/**
	 * Action put on both the scheduled and the cancelled timer intents; PendingIntent matching
	 * uses it, so stopWifiTimer finds the alarm that the disconnect path set.
	 */
	private static final String wifiTimerAction = UnlockService.class.getName() + ".ACTION_WIFI_TIMER";
	
    /**
     * Seconds to wait after wifi is lost with the screen off before locking; 0 or less makes the
     * disconnect path lock at once.
     */
    private int wifiTimerSeconds;
    private boolean notificationsEnabled;
    private boolean vibrateEnabled;
    private boolean screenOffEnabled;
    /**
     * Inverse of screenOffEnabled, kept separately so refreshSettings can detect a flip and
     * re-register receivers with or without SCREEN_OFF.
     */
    private boolean screenOffDisabled;
    
    private WifiReceiver wifiReceiver;
    private UnlockServiceSettingsObserver settingsObserver;
    
    /**
     * Non-null only between disableKeyguard and enableGuard, meaning this service currently holds
     * the keyguard disabled through this lock object.
     */
    private KeyguardManager.KeyguardLock keyguardLock = null;
    /**
     * True when the password-reset mechanism is used instead of the KeyguardLock; refreshSettings
     * forces it false below Froyo or when the app is not an active admin. It is package-private so
     * that the static onLockSettingChanged can read it.
     */
    boolean adminMode = false;
    private String adminPassword = null;
    
    /**
     * Last status notification posted: 100 means unlocked, 101 locked and -100 none. It lets
     * repeated show calls skip reposting the same status.
     */
    private int lastStatus = -100;
    
    // broadcast catcher control.
    private boolean serviceEnabled = false;
    /**
     * Makes registering and unregistering run once each; onDestroy only cleans up when it is true.
     */
    private boolean receiversRegistered = false;
    
    // keep track if a wifi timeout alarm is set.
    private boolean wifiAlarmSet = false;
    
    /**
     * BSSID of the last connection seen. The disconnect, timer and wifi-off paths use it to decide
     * whether to restore the sleep policy, and then clear it.
     */
    private String currentBssid = null;
    /**
     * True while this service holds the guard off. A successful unlockGuard or command 2 sets it
     * and a successful lockGuard clears it.
     */
    boolean guardDisabled = false;
    
    /**
     * Set by command 19 to skip one warning in onLockSettingChanged, which clears it again when it
     * uses it.
     */
    boolean suppressAdminWarning = false;
    
    /**
     * Binding is not supported; other components reach this service only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Receives the result of exitKeyguardSecurely from enableGuard; the result is ignored.
     */
    @Override
    public void onKeyguardExitResult(boolean success) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logDebug("onLowMemory()");
    }

    /**
     * Older platform entry point. onStartCommand is overridden without calling super, so each
     * start on newer platforms is handled once.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // Sticky: if the process is killed, the system recreates the service and may deliver a
        // null intent, which handleCommand turns into command 0.
        return Service.START_STICKY;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        // The service works only when the user enabled it in SettingsStore. Otherwise it stops
        // itself at once and registers nothing.
        if (new SettingsStore(getApplicationContext()).isServiceEnabled()) {
            serviceEnabled = true;
            logInfo(getClass().getSimpleName() + " starting up");
            
            // DevicePolicyManager exists only above Eclair MR1. A non-zero minimum password length
            // raises an error notification that opens OneButtonScreen in its password-restricted
            // mode.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (mDPM.getPasswordMinimumLength(null) > 0) {
                    Intent intent = new Intent(this, OneButtonScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(OneButtonScreen.modeExtra, OneButtonScreen.modePasswordRestricted);
                    showErrorNotification(R.string.warning_notification, intent);
                    com.apsalar.sdk.i.a("Service Startup - Password Constricted");
                }
            }
            
            refreshSettings();
            
            registerReceivers();
            
            // In admin mode a stored password is needed to lock. A blank one turns admin mode off,
            // gives up administration after resetting the password, and points the user to
            // TwoButtonScreen. If the app is no longer an admin, the preference is cleared
            // instead.
            if (adminMode) {
                if (isAdminActive()) {
                	String pw = new AppPreferences(getApplicationContext()).getPassword();
                	if (pw.length() > 0) {
                		// Applies the stored password, and also calls lockNow when the screen is
                		// already off.
                		adminLock(!isScreenOn());
                	} else {
                		adminMode = false;
                	    clearAdminDevice(true);
		                showTwoButtonScreen(R.string.blank_password_alert);
		                com.apsalar.sdk.i.a("Service Startup - Blank Password");
                	}
                } else {
                    new AppPreferences(getApplicationContext()).disableAdmin();
                }
            } else {
                // Admin rights left over while admin mode is off are given up without resetting
                // the password first.
                if (isAdminActive()) {
                    clearAdminDevice(false);
                }
            }
            
            // Starting state: unlock only when no keyguard is showing and the device is on a home
            // network. A keyguard that is already showing is left for the user to clear.
            if (!isKeyguardShowing()) {
                if (isConnectedToHomeWifi()) {
                	if (unlockGuard()) {
                	    showUnlockedStatus();
                	} else {
                	    showLockedStatus(); 
                	}
                    // The wifi sleep policy is set to never while on home wifi; the saved prior
                    // value is put back when the device leaves.
                    SleepPolicy.disableWifiSleep(UnlockService.this);
                } else {
        	    	showLockedStatus();
                }
            } else {
        	    showLockedStatus();
            }
        } else {
        	logDebug(getClass().getSimpleName() + " started while disabled. Exiting.");
        	stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // receiversRegistered is false for a start that stopped itself while disabled, so nothing
        // is undone in that case.
        if (receiversRegistered) {
            clearStatusNotification();
            
            // lockGuard(false) re-locks without turning the screen off, so the keyguard is not
            // left disabled once the service is gone.
            if (guardDisabled) {
                lockGuard(false);
            }
            
            SleepPolicy.restoreSleepPolicy(UnlockService.this);
            
            unregisterReceivers();
        }
        logInfo(getClass().getSimpleName() + " has stopped");
    }

    /**
     * Reloads every preference into fields, then refreshes the status notification. It is called
     * from onCreate and from commands 9 and 17.
     */
    private void refreshSettings() {
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        
        wifiTimerSeconds = prefs.getWifiTimeout();
        notificationsEnabled = prefs.isNotificationsEnabled();
        vibrateEnabled = prefs.isVibrateEnabled();
        screenOffEnabled = prefs.isLockDelayEnabled();
        adminMode = prefs.isAdminEnabled();
        adminPassword = prefs.getPassword();
        
        // verify that the device supports admin mode in this android version:
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            adminMode = false;
        }
        
        if (adminMode) {
            // make sure the device is still an active administrator, even if the app still thinks it is:
            if (!isAdminActive()) {
                adminMode = false;
            }
        }
        
        updateLockState();
        
        // Compares the old and new screenOffDisabled. For example, old false with the lock delay
        // now off gives true != false, so the receivers are re-registered with SCREEN_OFF dropped.
        // During onCreate receiversRegistered is still false, so nothing is re-registered there.
        boolean sleepChanged = screenOffDisabled;
        screenOffDisabled = !screenOffEnabled; 
        sleepChanged = (screenOffDisabled != sleepChanged);
        if (sleepChanged && receiversRegistered) {
            // update broadcast receivers:
            unregisterReceivers();
            registerReceivers();
        }
    }
    
    /**
     * Synchronized, so commands run one at a time; lockGuard and unlockGuard lock the same monitor
     * and re-enter it freely. A missing intent or extra gives command 0, which falls to default
     * and does nothing.
     */
    private synchronized void handleCommand(Intent intent) {
        // serviceEnabled is set only in onCreate, so a start that arrives after a disabled
        // onCreate just stops the service again.
        if (!serviceEnabled) {
            stopSelf();
        } else {
            int command = (intent != null) ? intent.getIntExtra("Command", 0): 0;
            
            switch(command) {
                // After admin is granted, the settings are reloaded and the password is cleared if
                // the device is on home wifi. Then the KeyguardLock is released, so only the admin
                // mechanism holds the guard off.
                case 17: // device admin enabled
                    com.apsalar.sdk.i.a("Service - Device Admin Enabled");
                    if (isAdminActive()) {
                        refreshSettings();
                        // if we're in range, use adminUnlock() and re-enable the keyguard:
                        if (isConnectedToHomeWifi()) {
                            adminUnlock();
                        }
                        enableGuard(false);
                    }
                    break;
                    
                case 18: // device admin disabled
                    clearAdminDevice(false);
                    break;
                    
                // The full version takes over: admin mode is undone before the service is marked
                // disabled and stopped.
                case 15: // disabled by full version
                    if (serviceEnabled) {
                    	com.apsalar.sdk.i.a("Service - Disabled By Full Version");
                        logInfo(getString(R.string.app_name) + " disabled by full version");
                        if (adminMode) {
                            onAdminDisabledByUser();
                        }
                        Main.disableService(this);
                    }
                    stopSelf();
                    break;
                    
                case 12: // wifi timer expired
                    onWifiTimerExpired();
                    break;
    
                case 11: // wifi disabled
                    // With the lock delay off, this locks at once and turns the screen off when it
                    // is already off. Otherwise only the notification is refreshed, and locking is
                    // left to the screen-off event.
                    if (screenOffDisabled) {
                        lockGuard(!isScreenOn());
                        showLockedStatus();
                    } else {
                        updateLockState();
                    }
                    
                    // Checked before currentBssid is cleared below, so this order matters.
                    if (isHomeNetwork(currentBssid)) {
                        SleepPolicy.restoreSleepPolicy(UnlockService.this);
                    }
                    
                    currentBssid = null;
                    break;
                
                case 5: // wifi connected
                    // intent cannot be null here, because a null intent yields command 0.
                    String bssid = intent.getStringExtra("BSSID");
                    currentBssid = bssid;
                    if (isHomeNetwork(bssid)) {
                	    onWifiConnected();
                    } else {
        	            // Joining a network that is not a home network cancels any grace timer.
        	            // The guard is locked only when the screen is off, and the locked status
        	            // is shown either way.
        	            stopWifiTimer();
                        if (guardDisabled) {
                            if (!isScreenOn()) {
                                lockGuard(true);
                            }
                        	showLockedStatus();
                        }
                        SleepPolicy.restoreSleepPolicy(UnlockService.this);
                    }
                    break;
                
                case 6: // wifi disconnected
                    // With the screen on, the loss takes effect now. With the screen off, a grace
                    // alarm is scheduled if the guard is off and none is pending.
                    if (isScreenOn()) {
                        // With the lock delay on, the status is shown only if lockGuard succeeds.
                        // With it off, the status is shown but locking waits for the screen-off
                        // event.
                        if (!screenOffDisabled || lockGuard(false)) {
                            showLockedStatus();
                        }
                        if (isHomeNetwork(currentBssid)) {
                            SleepPolicy.restoreSleepPolicy(UnlockService.this);
                        }
                        currentBssid = null;
                    } else {
                        if (guardDisabled && !wifiAlarmSet) {
                            // Example: a timeout of 30 sends command 12 at now plus 30 seconds
                            // through an RTC_WAKEUP alarm, which wakes the device. A timeout of 0
                            // runs the expiry path at once.
                            if (wifiTimerSeconds > 0) {
                                // start alarm and wait
                                Intent timerIntent = new Intent(this, UnlockService.class);
                                timerIntent.setAction(wifiTimerAction);
                                timerIntent.putExtra("Command", 12);
                    
                                // Uses request code 0 and the same action as stopWifiTimer, so
                                // FLAG_UPDATE_CURRENT reuses one PendingIntent and a new alarm
                                // replaces any earlier one.
                                PendingIntent sender = PendingIntent.getService(this, 0, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                                // Schedule the alarm!
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.SECOND, wifiTimerSeconds);
                                
                                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                                
                                wifiAlarmSet = true;
                            } else {
                                onWifiTimerExpired();
                            }
                        }
                    }
                    break;
                
                case 14: // wifi enabled
                	// Treated like a connection when the device is already on home wifi; otherwise
                	// only the status is refreshed.
                	if (isConnectedToHomeWifi()) {
                		onWifiConnected();
                	} else {
                	    updateLockState();
                	}
                    break;
                
                case 7: // screen off
                    // On home wifi the guard stays off through screen-off. On any other network
                    // the guard is locked.
                    boolean homeWifi = isConnectedToHomeWifi();
                    if (guardDisabled && !homeWifi) {
                        lockGuard(true); // lock and then disable guard
                    }
                    break;
                    
                case 3: // user present
                    // When screenOffDisabled is false, unlockGuard runs before the home-wifi
                    // check. When it is true, unlockGuard runs only on home wifi, after the
                    // unlocked status is shown.
                    if (!screenOffDisabled) {
                        unlockGuard();
                    }
                    
                    if (isConnectedToHomeWifi()) {
                        showUnlockedStatus();
                        if (screenOffDisabled) {
                            unlockGuard();
                        }
                    }
                    break;
                    
                case 4: // screen on
                    if ((!guardDisabled && isKeyguardShowing())) {
                        // the keyguard showing was not locked by this service; leave it alone.
                    } else {
                        // When this service holds the guard off, or no keyguard is showing, being
                        // away from home wifi locks the guard and turns the screen off.
                        if (!isConnectedToHomeWifi()) {
                            lockGuard(true);
                            showLockedStatus();
                        }
                    }
                    break;
                
                case 9: // shared preferences changed
                    // The old values are captured before refreshSettings overwrites them. Turning
                    // notifications on then reposts the status, turning them off removes it, and
                    // turning the lock delay on lifts the guard.
                    boolean oldNotifications = notificationsEnabled;
                    boolean oldScreenOff = screenOffEnabled;
                    
                    refreshSettings();
                    
                    if (notificationsEnabled) {
                    	if (!oldNotifications) {
                    		updateLockState();
                    	}
                    } else {
                    	clearStatusNotification();
                    }
                    
                    if (!oldScreenOff && screenOffEnabled) {
                        unlockGuard();
                    }
                    break;
                    
                case 16: // device admin disabled by user
                	onAdminDisabledByUser();
                    break;
                    
                case 1: // enable guard
                    enableGuard(false);
                    break;
                    
                case 2: // disable guard
                    // Sets guardDisabled directly, bypassing unlockGuard, so the KeyguardLock is
                    // used even in admin mode.
                    guardDisabled = disableKeyguard();
                    break;
                    
                case 19: // suppress admin warning
                    // Used up by the next onLockSettingChanged call.
                    suppressAdminWarning = true;
                    break;
                    
                case 20: // resume admin warning
                    suppressAdminWarning = false;
                    break;
                    
                case 10: // stop service
                    stopSelf();
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    // Called when the lock pattern autolock setting changes.
    static void onLockSettingChanged(UnlockService service) {
        // In admin mode, a change to the autolock setting is handled like a blank password: admin
        // is cleared and the user is sent to TwoButtonScreen, unless suppressAdminWarning asks to
        // skip this one change. Outside admin mode, a guard that is off is locked again.
        if (service.adminMode) {
            if (service.suppressAdminWarning) {
                service.suppressAdminWarning = false;
            } else {
                service.onBlankPasswordDetected();
                Intent intent = new Intent(service, TwoButtonScreen.class);
                intent.putExtra(TwoButtonScreen.modeExtraKey, TwoButtonScreen.modeLockTypeChanged);
                service.showErrorNotification(R.string.device_admin_disabled, intent);
            }
        } else if (service.guardDisabled) {
            service.lockGuard(true);
            service.showLockedStatus();
        }
    }
    
    /**
     * Drops admin. If the guard was off, adminLock(false) applies the stored password without
     * calling lockNow, and then administration is removed. guardDisabled is not changed by these
     * steps, so the KeyguardLock then takes over keeping the guard off.
     */
    private void onAdminDisabledByUser() {
    	com.apsalar.sdk.i.a("Device Admin - User Disabled");
    	adminMode = false;
        if (isAdminActive()) {
            if (guardDisabled) {
                adminLock(false);
            }
            
            clearAdminDevice(true);
        }
        
        if (guardDisabled) {
            disableKeyguard();
        }
    }
    
    /**
     * Package-private because onLockSettingChanged also calls it. It removes admin without
     * resetting the password, marks the guard as locked, and sets adminMode false only after
     * showing the status.
     */
    final void onBlankPasswordDetected() {
    	com.apsalar.sdk.i.a("Device Admin - Blank Password Detected");
        // start by clearing all device admin stuff:
        clearAdminDevice(false);
        guardDisabled = false;
        showLockedStatus();
        adminMode = false;
    }
    
    /**
     * Cancels any pending grace timer first, so reconnecting within the timeout keeps the guard
     * off.
     */
    private void onWifiConnected() {
        stopWifiTimer();
        SleepPolicy.disableWifiSleep(UnlockService.this);
        // only unlock if the keyguard is not showing.
        if (!isKeyguardShowing()) {
            boolean disabled = unlockGuard();
            if (disabled) {
                showUnlockedStatus();
            }
        }
    }
    
    /**
     * Runs when the alarm fires or the timeout is 0. It locks and turns the screen off, restores
     * the sleep policy if the last network was a home network, then forgets that network.
     */
    private void onWifiTimerExpired() {
    	wifiAlarmSet = false;
        if (lockGuard(true)) {
            showLockedStatus();
        }
        
        if (isHomeNetwork(currentBssid)) {
            SleepPolicy.restoreSleepPolicy(UnlockService.this);
        }
        currentBssid = null;
    }
    
    /**
     * Builds an intent equal to the scheduled one (same class and action; extras don't count when
     * matching), so cancel finds the alarm. Also called when no alarm is pending, in which case
     * cancel removes nothing.
     */
    private void stopWifiTimer() {
        Intent timerIntent = new Intent(this, UnlockService.class);
        timerIntent.setAction(wifiTimerAction);
        
        PendingIntent sender = PendingIntent.getService(this, 0, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Stop alarm
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        
        wifiAlarmSet = false;
    }
    
    /**
     * Only refreshes the notification and never changes the lock. While a keyguard is showing, the
     * displayed status is left as it is.
     */
    private void updateLockState() {
        if (notificationsEnabled) {
            if (!isKeyguardShowing()) {
            	if (isConnectedToHomeWifi()) {
                    showUnlockedStatus();
            	} else {
                    showLockedStatus();
            	}
            }
        }
    }
    
    /**
     * Returns true when the lock took effect. On failure guardDisabled stays true, so the next event
     * tries again. Any grace timer is cancelled first so it cannot fire after an explicit lock.
     */
    private synchronized boolean lockGuard(boolean killKeyguard) {
        stopWifiTimer();
        if (adminMode) {
            guardDisabled = !adminLock(killKeyguard);
        } else {
            guardDisabled = !enableGuard(killKeyguard);
        }
        return !guardDisabled;
    }
    
    /**
     * Returns true when the guard is now off. In admin mode a failed password reset leaves
     * guardDisabled false.
     */
    private synchronized boolean unlockGuard() {
        if (adminMode) {
            guardDisabled = adminUnlock();
        } else {
            guardDisabled = disableKeyguard();
        }
        return guardDisabled;
    }
    
    /**
     * Locks by setting the stored password with RESET_PASSWORD_REQUIRE_ENTRY, and killKeyguard
     * also calls lockNow to lock the screen at once. A missing or blank password turns admin mode
     * off instead, and the method returns false.
     */
    private boolean adminLock(boolean killKeyguard) {
        boolean ok = false;
        if (isAdminActive()) {
            DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (adminPassword != null && adminPassword.length() > 0) {
                if (mDPM.resetPassword(adminPassword, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
                    ok = true;
                    if (killKeyguard) { 
                        mDPM.lockNow();
                    }
                } else {
                    notifyError(R.string.admin_lock_failure);
                }
            } else {
            	onBlankPasswordDetected();
                showTwoButtonScreen(R.string.blank_password_no_lock);
            }
        } else {
            notifyError(R.string.admin_lock_failure);
        }
        return ok;
    }
    
    /**
     * Clears the device password to empty so that no credential is asked for. If the reset is
     * refused, for example because a password policy is in force, the error notification points to
     * OneButtonScreen.
     */
    private boolean adminUnlock() {
        boolean ok = false;
        if (isAdminActive()) {
            DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
            ok = mDPM.resetPassword("", 0);
            if (!ok) {
                Intent intent = new Intent(this, OneButtonScreen.class);
                intent.putExtra(OneButtonScreen.modeExtra, OneButtonScreen.modePasswordRestricted);
                showErrorNotification(R.string.admin_unlock_failure, intent);
            }
        } else {
            notifyError(R.string.admin_unlock_failure);
        }
        return ok;
    }
    
    /**
     * Returns false when this service holds no KeyguardLock, and lockGuard then keeps
     * guardDisabled true. ensureKeyguardEnabled first calls exitKeyguardSecurely, whose result
     * goes to onKeyguardExitResult and is ignored.
     */
    private boolean enableGuard(boolean ensureKeyguardEnabled) {
        // Enable the keyguard again.
        boolean ok = false;
        
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (ensureKeyguardEnabled) {
            km.exitKeyguardSecurely(this);
        }
        if (keyguardLock == null) {
            Log.w("UnlockWithWiFiFree", "enableGuard(); keylock == null, cannot reenable guard");
        } else {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
            ok = true;
        }
        return ok;
    }
    
	/**
	 * Creates and engages the lock only once and always reports success; calling it again while
	 * the lock is held does nothing more.
	 */
	private boolean disableKeyguard() {
        if (keyguardLock == null) {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardLock = km.newKeyguardLock("UnlockWithWiFiFree");
            keyguardLock.disableKeyguard();
        }
        
        return true;
    }
    
    /**
     * Always false at API level 7 and below, where DevicePolicyManager is not available.
     */
    private boolean isAdminActive() {
    	Context context = getApplicationContext();
        boolean active = false;
        
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            ComponentName me = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            active = mDPM.isAdminActive(me);
        }
        
        return active;
    }
    
    /**
     * True while the keyguard restricts input, that is, while a lock screen is up.
     */
    private boolean isKeyguardShowing() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }
    
    private boolean isScreenOn() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
    
    /**
     * Needs an SSID, a BSSID and a non-zero IP address, so a link that has no address yet counts
     * as not connected. As a side effect it records the BSSID in currentBssid when it belongs to a
     * home network.
     */
    private boolean isConnectedToHomeWifi() {
        boolean rv = false;
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            WifiInfo wi = wm.getConnectionInfo();
            String ssid = wi.getSSID();
            String bssid = wi.getBSSID();
            int address = wi.getIpAddress();
            if (ssid != null && bssid != null && address != 0) {
                if (isHomeNetwork(bssid)) {
                    currentBssid = bssid;
                    rv = true;
                }
            }
        }
        return rv;
    }
    
    /**
     * Home networks are the keys of the "networks" preferences file. Only the presence of a key
     * counts, and the values are never read.
     */
    private boolean isHomeNetwork(String bssid) {
        boolean rv = false;
        if (bssid != null) {
            SharedPreferences homeNetworks = getSharedPreferences("networks", MODE_PRIVATE);
            rv = homeNetworks.contains(bssid);
        }
        return rv;
    }
    
    /**
     * SCREEN_OFF is left out while screenOffDisabled is true, and refreshSettings re-registers
     * when that flips. The observer watches the autolock setting under both the Secure and System
     * URIs, including descendants.
     */
    private void registerReceivers() {
        if (!receiversRegistered) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                if (!screenOffDisabled) {
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                }
                
                wifiReceiver = new WifiReceiver();
                registerReceiver(wifiReceiver, filter);
                
                settingsObserver = new UnlockServiceSettingsObserver(UnlockService.this, new Handler());
                
                Uri uri = Uri.parse(Settings.Secure.CONTENT_URI + "/lock_pattern_autolock");
                getContentResolver().registerContentObserver(uri, true, settingsObserver);
                
                Uri uri2 = Uri.parse(Settings.System.CONTENT_URI + "/lock_pattern_autolock");
                getContentResolver().registerContentObserver(uri2, true, settingsObserver);
                
                receiversRegistered = true;
            } catch (Exception e) {
                e.printStackTrace();
                logDebug("Exception in registerRecievers(). Recievers probably already registered.");
            }
        }
    }
    
    private void unregisterReceivers() {
        if (receiversRegistered) {
            try {
                unregisterReceiver(wifiReceiver);
                getContentResolver().unregisterContentObserver(settingsObserver);
            } catch (Exception e) {
                e.printStackTrace();
                logDebug("Exception in unregisterRecievers(). Recievers probably not registered.");
            }
            // Reset even when unregistering threw, so a later registerReceivers call tries again.
            receiversRegistered = false;
        }
    }
    
    /**
     * Shared by status and error notifications; id 808 is the status slot and 809 the error slot,
     * and any earlier notification with the same id is cancelled first. Vibration, when enabled,
     * and the chosen ringtone apply to every notification posted here.
     */
    private void postNotification(String message, int icon, Intent intent, int flags, int id) {
        logInfo(message);
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // remove any pre-existing notification:
        nm.cancel(id);
        
        Notification statusNotification = new Notification(icon, message, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        statusNotification.setLatestEventInfo(this, getString(R.string.app_name), message, contentIntent);
        if (vibrateEnabled) {
             statusNotification.defaults = Notification.DEFAULT_VIBRATE;
        }
        
        AppPreferences appPrefs = new AppPreferences(getApplicationContext());
        statusNotification.sound = appPrefs.getRingtoneUri();
        
        statusNotification.flags = flags;
        nm.notify(id, statusNotification);
    }
    
    /**
     * Package-private for onLockSettingChanged. It posts only when the status differs from the
     * last one posted, so repeated lock events don't sound again.
     */
    final void showLockedStatus() {
        if (notificationsEnabled && lastStatus != 101) {
            updateStatusNotification(getString(R.string.device_locked), 101);
            lastStatus = 101;
        }
    }
    
    private void showUnlockedStatus() {
        if (notificationsEnabled && lastStatus != 100) {
            updateStatusNotification(getString(R.string.device_unlocked), 100);
            lastStatus = 100;
        }
    }
    
    /**
     * Clearing first resets lastStatus to -100, and the show methods set it again right after this
     * call.
     */
    private void updateStatusNotification(String message, int status) {
        if (notificationsEnabled) {
        	clearStatusNotification();
            postNotification(message,
                                status == 100 ? R.drawable.ic_status_unlocked: R.drawable.ic_status_locked,
                                new Intent(this, Main.class),
                                Notification.FLAG_ONGOING_EVENT,
                                808);
        }
    }
    
    /**
     * Resetting lastStatus makes the next show call post even when the status matches the one
     * shown before.
     */
    private void clearStatusNotification() {
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(808);
        lastStatus = -100;
    }
    
    private static void logDebug(String message) {
        Log.d("UnlockWithWiFiFree", message);
    }
    
    private static void logInfo(String message) {
        Log.i("UnlockWithWiFiFree", message);
    }
    
    /**
     * Does nothing below Froyo. lockFirst applies the stored password before administration is
     * removed, so the device keeps that password afterwards. The admin flag and password
     * preferences are then cleared and the in-memory password dropped; adminMode itself is not
     * changed here.
     */
    private void clearAdminDevice(boolean lockFirst) {
    	com.apsalar.sdk.i.a("Service - Device Admin Disabled");
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            AppPreferences localPrefs = new AppPreferences(this);
            
            // ask the DPM to reset the password before rescinding administration:
            DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (lockFirst) {
                mDPM.resetPassword(localPrefs.getPassword(), DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            }
            
            // now go in and rescind administration:
            mDPM.removeActiveAdmin(new ComponentName(this, AdminReceiver.class));
    		
            // clear the admin settings in the preferences:
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        prefs.edit().putBoolean("use_admin", false).commit();
	        prefs.edit().putString("password", "").commit();
	        adminPassword = null;
	        
            Log.i("UnlockWithWiFiFree", "Device Administration disabled.");
    	}
    }
    
    private void notifyError(int resourceId) {
        showErrorNotification(resourceId, new Intent(this, Main.class));
    }
    
    /**
     * Errors share id 809 and auto-cancel when tapped, so a newer error replaces an older one.
     */
    private void showErrorNotification(int resourceId, Intent intent) {
        String message = getString(resourceId);
        int flags = Notification.FLAG_AUTO_CANCEL;
        int notificationId = 809;
        postNotification(message, android.R.drawable.stat_notify_error, intent, flags, notificationId);
    }
    
    /**
     * Error notification that opens TwoButtonScreen in blank-password mode; resourceId chooses the
     * message text.
     */
    private void showTwoButtonScreen(int resourceId) {
        Intent intent = new Intent(this, TwoButtonScreen.class);
        intent.putExtra(TwoButtonScreen.modeExtraKey, TwoButtonScreen.modeBlankPassword);
        showErrorNotification(resourceId, intent);
    }
}
