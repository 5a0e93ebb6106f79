/*
 * Handles the notification's decline and hang-up intents by sending a JSON hangup op to the
 * running PhoneService. DECLINE also stops ringing first, and either action is ignored when no
 * service instance exists.
 */
package com.galvonix.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Notification buttons: decline a ring or hang up without opening the app. */
public final class ActionReceiver extends BroadcastReceiver {
    static final String DECLINE = "com.galvonix.phone.DECLINE";
    static final String HANGUP = "com.galvonix.phone.HANGUP";

    @Override public void onReceive(Context ctx, Intent intent) {
        PhoneService s = PhoneService.instance;
        if (s == null) return;
        String a = intent.getAction();
        if (DECLINE.equals(a)) {
            // Stopping the ring is the only difference from HANGUP; both send the same hangup op.
            s.stopRinging();
            s.op("{\"op\":\"hangup\"}");
        } else if (HANGUP.equals(a)) {
            s.op("{\"op\":\"hangup\"}");
        }
    }
}
