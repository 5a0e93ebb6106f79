/*
 * Starts PhoneService when it receives a broadcast, but only if the autostart preference in the
 * "ptp" preferences file allows it and an account file exists in app storage.
 */
package com.galvonix.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // Start only when autostart is on and an account has been configured.
        SharedPreferences p = ctx.getSharedPreferences("ptp", Context.MODE_PRIVATE);
        // A missing autostart key counts as on, so autostart is active by default once the account
        // file exists.
        boolean auto = p.getBoolean("autostart", true);
        boolean hasAccount = new File(ctx.getFilesDir(), "ptp/account.json").exists();
        if (auto && hasAccount) PhoneService.start(ctx);
    }
}
