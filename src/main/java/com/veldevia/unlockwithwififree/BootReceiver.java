package com.veldevia.unlockwithwififree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts UnlockService on boot. Main enables this receiver only with the service; the service
 * stops itself when it is disabled.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, UnlockService.class));
    }
}
