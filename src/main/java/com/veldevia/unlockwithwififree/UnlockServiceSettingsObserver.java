package com.veldevia.unlockwithwififree;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Makes the service reload its settings whenever the watched content changes.
 */
final class UnlockServiceSettingsObserver extends ContentObserver {
	private UnlockService service;

	public UnlockServiceSettingsObserver(UnlockService service, Handler handler) {
		super(handler);
		this.service = service;
	}

	@Override
	public final boolean deliverSelfNotifications() {
		// Changes reported by this observer itself are not delivered to it.
		return false;
	}

	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		service.refreshSettings();
	}
}
