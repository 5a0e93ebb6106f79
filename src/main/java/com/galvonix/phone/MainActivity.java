/*
 * Shows the engine's page in a WebView and ties the screen to PhoneService through static fields.
 * On create it records itself as the current screen, installs a listener that loads each engine
 * URL the service reports, loads the service's present URL if it has one, starts the service and
 * asks for the microphone and notification permissions. An INCOMING intent lets the screen show
 * over the lock screen and turn it on, while ANSWER stops the ringing and sends an answer op to
 * the engine. Static helpers wake the screen, send the task to the back and share the log that
 * LogProvider serves.
 */
package com.galvonix.phone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The screen: the engine's page in a WebView. Also where the call notifications lead, and what
 * the engine's "show", "hide" and "logs" events act on.
 */
public final class MainActivity extends Activity {
    static final String INCOMING = "com.galvonix.phone.INCOMING";
    static final String ANSWER = "com.galvonix.phone.ANSWER";

    /**
     * Static so that toBack can reach the screen without a Context; volatile so that a write in
     * onCreate or onDestroy is seen by callers on other threads.
     */
    private static volatile MainActivity current;
    private WebView web;
    private PhoneService.UrlListener listener;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "ptp");
        setContentView(web);
        // The listener also hears the new URL of a restarted engine.
        listener = new PhoneService.UrlListener() { public void onUrl(final String u) {
            // The load is posted to the UI thread because WebView calls belong there and onUrl may
            // arrive on any thread.
            runOnUiThread(new Runnable() { public void run() { web.loadUrl(u); }});
        }};
        // The service holds a single listener slot, so a newer screen replaces an older one's
        // listener.
        PhoneService.urlListener = listener;
        PhoneService s = PhoneService.instance;
        // When the service is not running yet, u stays null and the page waits for the listener.
        String u = s == null ? null : s.url();
        if (u != null) web.loadUrl(u);
        PhoneService.start(this);
        // The result arrives in onRequestPermissionsResult, which does not look at the request
        // code 1.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS}, 1);
        // The launching intent goes through handle too, so a screen created by the incoming-call
        // intent also gets the lock-screen flags.
        handle(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes getIntent return this latest intent rather than the one that created the
        // screen.
        setIntent(i);
        handle(i);
    }

    private void handle(Intent i) {
        // A null intent or action matches neither branch and does nothing.
        String a = i == null ? null : i.getAction();
        if (INCOMING.equals(a)) {
            // Nothing here clears these two flags again, so they stay set for the rest of this
            // screen's life.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else if (ANSWER.equals(a)) {
            PhoneService s = PhoneService.instance;
            if (s != null) {
                // Ringing stops before the answer op is sent; with no service running, the answer
                // is dropped without notice.
                s.stopRinging();
                s.op("{\"op\":\"answer\"}");
            }
        }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // promoteMic itself checks that the microphone was granted.
        PhoneService s = PhoneService.instance;
        // Runs for every result, whatever was granted or denied.
        if (s != null) s.promoteMic();
    }

    @Override protected void onDestroy() {
        // The slot is cleared only while it still holds this screen's listener, so a newer
        // screen's listener survives an older screen's destruction.
        if (PhoneService.urlListener == listener) PhoneService.urlListener = null;
        if (current == this) current = null;
        web.destroy();
        super.onDestroy();
    }

    /** Turns the screen on; with toFront, also brings this screen to the front. */
    static void wake(Context ctx, boolean toFront) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // acquire with a timeout lets the system release the lock after 10000 ms, so no release
        // call is needed.
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "GalvoNixPhone:wake").acquire(10000);
        // NEW_TASK is needed when ctx is not an Activity; SINGLE_TOP with REORDER_TO_FRONT reuses
        // a running screen, which then receives the intent in onNewIntent.
        if (toFront) ctx.startActivity(new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    static void toBack() {
        MainActivity a = current;
        if (a != null) a.moveTaskToBack(true);
    }

    /** Opens the system share sheet for ptp/logs/app.log, served by LogProvider. */
    static void shareLog(Context ctx) {
        // The URI's authority has to match the one LogProvider is registered under; openFile
        // ignores the path.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.galvonix.phone.logs/app.log"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant is set on both the inner intent and the chooser so that the chosen app
        // can open the stream.
        ctx.startActivity(Intent.createChooser(send, "Share log")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** The engine's page reaches the call controls through this object, "ptp" in its scripts. */
    static final class Bridge {
        @JavascriptInterface public void setMute(boolean on) {
            PhoneService s = PhoneService.instance;
            if (s != null) s.audio().setMute(on);
        }

        @JavascriptInterface public void setSpeaker(boolean on) {
            PhoneService s = PhoneService.instance;
            if (s == null) return;
            s.audio().setSpeaker(on);
            s.proximity(true); // the screen-off lock follows the route
        }
    }

    /** Serves ptp/logs/app.log, read-only, to the app that the log is shared with. */
    public static final class LogProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws FileNotFoundException {
            // Ignores the uri and the mode and always opens this one file read-only; a missing
            // file throws FileNotFoundException to the caller.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(),
                    "ptp/logs/app.log"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "text/plain"; }
        /**
         * Query, insert, delete and update do nothing and return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
