/*
 * Content observer that passes its stored service instance to a static UnlockService handler on
 * each change; onChange runs on the supplied handler's thread, and self-notifications are
 * declined.
 */
package com.veldevia.unlockwithwififree;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Hands each change of the watched lock setting to UnlockService.onLockSettingChanged.
 */
final class UnlockServiceSettingsObserver extends ContentObserver {
	private UnlockService service;

	public UnlockServiceSettingsObserver(UnlockService service, Handler handler) {
		super(handler);
		this.service = service;
	}

	@Override
	public final boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		UnlockService.onLockSettingChanged(service);
	}
}
