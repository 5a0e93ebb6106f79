/*
 * Keeps a native engine process running inside a foreground service and connects it to the phone.
 * The service starts the binary from the native library directory and reads its stdout line by
 * line. JSON event lines become notifications, ringing, call audio and proximity handling, all run
 * on the main thread. A background thread in engineLoop restarts the process with growing delays
 * after each exit. Once the engine prints its "URL " line, a loopback WebSocket carries commands
 * from op and binary frames between the engine and CallAudio, while the static instance field
 * exposes the live service to other classes.
 */
package com.galvonix.phone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Engine host. Runs libptpcore.so as a child process, reads its stdout,
 * restarts it whenever it exits, and holds the cpu wakelock so the phone
 * rings with the screen off.
 */
public final class PhoneService extends Service implements CallAudio.Sink {
    /**
     * Action put on the start intent by start; onStartCommand does not inspect it.
     */
    static final String ACTION_START = "com.galvonix.phone.START";
    /**
     * Channel ids; channels() creates both in onCreate before any notification is posted to them.
     */
    static final String CH_STATUS = "status", CH_CALL = "calls";
    /**
     * NOTIF_STATUS is also the foreground notification id, so refreshStatus re-notifying it
     * updates the foreground notification; NOTIF_CALL is posted and cancelled on its own.
     */
    static final int NOTIF_STATUS = 1, NOTIF_CALL = 2;

    /* current running instance */
    static volatile PhoneService instance;
    /**
     * Called on the engine reader thread, not the main thread, each time the engine announces a
     * URL.
     */
    static volatile UrlListener urlListener;

    interface UrlListener { void onUrl(String url); }

    /**
     * Event handling, ringing and notification refresh are posted here, so fields such as inCall,
     * statusText and ringing are changed from the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private CallAudio audio;

    /**
     * Set only in onDestroy; engineLoop and the socket retry callbacks read it to stop restarting.
     */
    private volatile boolean stopping;
    /**
     * Null until the engine announces a URL and again after it exits; connectSocket's close
     * handler compares against it before reconnecting.
     */
    private volatile String url;      // announced by the engine on its "URL " line
    /**
     * Replaced by runEngine on each restart; stopEngine acts on whichever process is current.
     */
    private Process engine;
    private OutputStream engineIn;
    /**
     * Cleared when the socket closes or the engine exits; op logs and sendFrame drops while it is
     * null.
     */
    private volatile WsClient ws;     // audio and command socket to the engine

    /**
     * statusState picks the notification colour: "ok" is green, "err" is red, any other value is
     * amber.
     */
    private String statusText = "Starting…", statusState = "wait";
    private boolean inCall;

    private PowerManager.WakeLock cpuLock, proxLock;
    private WifiManager.WifiLock wifiLock;
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * Read by ringKeeper so a pending ringtone restart stops once stopRinging clears it.
     */
    private boolean ringing;
    private String ringPeer = "";
    /**
     * True only after a startForeground call that included the microphone type succeeded;
     * promoteMic and onStartCommand rely on it.
     */
    private boolean micType;          // mic foreground type currently granted

    private File logFile;

    /**
     * On API 26+ startForegroundService obliges the service to call startForeground soon after;
     * onCreate and onStartCommand both do so through goForeground. Start failures are only logged.
     */
    static void start(Context ctx) {
        Intent i = new Intent(ctx, PhoneService.class).setAction(ACTION_START);
        try {
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable t) { Log.w("PTP", "start service: " + t); }
    }

    String url() { return url; }
    boolean inCall() { return inCall; }
    CallAudio audio() { return audio; }

    /**
     * Not bindable; other classes reach the running service through the static instance field.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Order matters: the log directory exists before anything logs, the service goes foreground
     * without the mic type, the locks are taken, and the engine thread starts last so events find
     * audio, channels and locks ready.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        File data = new File(getFilesDir(), "ptp");
        new File(data, "logs").mkdirs();
        logFile = new File(data, "logs/app.log");

        audio = new CallAudio(this, this);
        channels();
        goForeground(false); // don't claim the mic until permission is granted

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GalvoNixPhone:engine");
        // Not reference-counted, so the single release in onDestroy frees it whatever the acquire
        // count.
        cpuLock.setReferenceCounted(false);
        cpuLock.acquire(); // lifetime: until the service stops

        try { // keep Wi-Fi awake while the screen is off
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            // API 29+ gets the low-latency Wi-Fi mode; older releases use the high-performance
            // mode.
            wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= 29
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "GalvoNixPhone:wifi");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        } catch (Throwable t) { log("Wi-Fi lock: " + t); }
        // The proximity lock exists only on devices that support it; proximity() returns early
        // when it is null.
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proxLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "GalvoNixPhone:proximity");
            proxLock.setReferenceCounted(false);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        log("Service started (Android " + Build.VERSION.RELEASE + ", "
                + Build.MANUFACTURER + " " + Build.MODEL + ")");

        // A separate thread because engineLoop blocks reading process output and sleeping between
        // restarts.
        new Thread(new Runnable() { public void run() { engineLoop(); } }, "ptp-engine").start();
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        goForeground(micType); // restore the current foreground type
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // starts a new engine thread.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Set first so engineLoop and the socket callbacks stop restarting before the engine is
        // shut down.
        stopping = true;
        audio.stop();
        stopRinging();
        // Can hold this thread up to about two seconds while the engine exits.
        stopEngine();
        try { if (cpuLock != null) cpuLock.release(); } catch (Throwable ignored) {}
        try { if (wifiLock != null) wifiLock.release(); } catch (Throwable ignored) {}
        try { if (proxLock != null && proxLock.isHeld()) proxLock.release(); } catch (Throwable ignored) {}
        instance = null;
        super.onDestroy();
    }

    private void channels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel status = new NotificationChannel(CH_STATUS, "Phone status",
                NotificationManager.IMPORTANCE_LOW);
        status.setShowBadge(false);
        status.setDescription("Shows that the phone is signed in and ready for calls");
        nm.createNotificationChannel(status);

        NotificationChannel calls = new NotificationChannel(CH_CALL, "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH);
        // Sound and vibration are off on the channel because startRinging plays the ringtone and
        // vibrates itself according to the ringer mode.
        calls.setSound(null, null); // ringing handled by ringtone+vibrator
        calls.enableVibration(false);
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        calls.setBypassDnd(true);
        nm.createNotificationChannel(calls);
    }

    /**
     * Distinct request codes (1, 4, 5, 7 here; 3 and 6 for broadcasts) keep each PendingIntent
     * separate, so FLAG_UPDATE_CURRENT on one does not replace another.
     */
    private PendingIntent openApp(String action, int req) {
        Intent i = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (action != null) i.setAction(action);
        return PendingIntent.getActivity(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent broadcast(String action, int req) {
        return PendingIntent.getBroadcast(this, req,
                new Intent(this, ActionReceiver.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Rebuilt from inCall, statusText and statusState each time, so callers change those fields
     * and then call refreshStatus.
     */
    private Notification statusNotification() {
        Notification.Builder b = new Notification.Builder(this, CH_STATUS)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(inCall ? "In call" : "Premium Tech Phone")
                .setContentText(statusText)
                .setOngoing(true).setShowWhen(false)
                .setCategory(inCall ? Notification.CATEGORY_CALL
                        : Notification.CATEGORY_SERVICE)
                .setContentIntent(openApp(null, 1))
                .setColor(statusState.equals("ok") ? 0xFF22C55E
                        : statusState.equals("err") ? 0xFFEF4444 : 0xFFF59E0B);
        if (inCall) b.addAction(new Notification.Action.Builder(null, "Hang up",
                broadcast(ActionReceiver.HANGUP, 3)).build());
        return b.build();
    }

    /**
     * On API 29+ it asks for the phone-call type, adding microphone when withMic; if that throws,
     * it retries phone-only and leaves micType as it was. Below API 29, or when both typed calls
     * fail, the untyped startForeground is used.
     */
    private void goForeground(boolean withMic) {
        Notification n = statusNotification();
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                startForeground(NOTIF_STATUS, n, withMic
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                          | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                micType = withMic;
                return;
            } catch (Throwable t) {
                log("Foreground (" + (withMic ? "phone+mic" : "phone") + "): " + t.getMessage());
                // fall back to phone-only
                try { startForeground(NOTIF_STATUS, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL); return; }
                catch (Throwable ignored) {}
            }
        }
        try { startForeground(NOTIF_STATUS, n); } catch (Throwable t) { log("Foreground: " + t); }
    }

    /** Called once the user grants the mic, to make this FGS mic-typed. */
    void promoteMic() {
        // Does nothing if the mic type is already held or RECORD_AUDIO is not granted.
        if (!micType && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) goForeground(true);
    }

    /**
     * Posted to the main thread so any thread may call it; the notification uses the field values
     * current when the runnable runs.
     */
    private void refreshStatus() {
        main.post(new Runnable() { public void run() {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIF_STATUS, statusNotification());
        }});
    }

    /**
     * Null or empty peer shows "Unknown". The full-screen intent opens MainActivity with INCOMING
     * on the lock screen, Answer opens it with ANSWER, and Decline goes to ActionReceiver without
     * showing the app.
     */
    private void showIncoming(String peer) {
        String who = (peer == null || peer.isEmpty()) ? "Unknown" : peer;
        Notification.Builder b = new Notification.Builder(this, CH_CALL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Incoming call")
                .setContentText(who)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true).setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(0xFF22C55E)
                .setContentIntent(openApp(null, 4))
                .setFullScreenIntent(openApp(MainActivity.INCOMING, 5), true)
                .addAction(new Notification.Action.Builder(null, "Decline",
                        broadcast(ActionReceiver.DECLINE, 6)).build())
                .addAction(new Notification.Action.Builder(null, "Answer",
                        openApp(MainActivity.ANSWER, 7)).build());
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIF_CALL, b.build());
    }

    private void startRinging(String peer) {
        ringing = true;
        ringPeer = peer;
        showIncoming(peer);
        // Normal mode plays the ringtone and vibrates, vibrate mode only vibrates, silent mode
        // does neither; the notification is shown in every case.
        int mode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                // A repeated ring-on stops the ringtone it replaces, which stopRinging would miss.
                if (ringtone != null) ringtone.stop();
                // Falls back to the generic default ringtone URI when the user's chosen ringtone
                // cannot be loaded.
                ringtone = RingtoneManager.getRingtone(this,
                        RingtoneManager.getActualDefaultRingtoneUri(this,
                                RingtoneManager.TYPE_RINGTONE));
                if (ringtone == null) ringtone = RingtoneManager.getRingtone(this,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                if (ringtone != null) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                    // setLooping needs API 28; older releases depend on ringKeeper.
                    if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
                    ringtone.play();
                }
            } catch (Throwable t) { log("Ringtone: " + t); }
        }
        // Waveform {0, 800, 800} with repeat index 0 means no delay, 800 ms on, 800 ms off,
        // repeating until vibrator.cancel in stopRinging.
        try {
            if (mode != AudioManager.RINGER_MODE_SILENT && vibrator != null
                    && vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createWaveform(
                        new long[]{0, 800, 800}, 0),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        } catch (Throwable t) { log("Vibrate: " + t); }
        // Ringtone can't loop before Android 9 — restart it periodically
        if (Build.VERSION.SDK_INT < 28)
            main.postDelayed(ringKeeper, 3000);
        MainActivity.wake(this, false);
    }

    /**
     * Every 3 s replays the ringtone if it has finished and reposts itself while ringing is true.
     */
    private final Runnable ringKeeper = new Runnable() { public void run() {
        if (!ringing) return;
        try { if (ringtone != null && !ringtone.isPlaying()) ringtone.play(); }
        catch (Throwable ignored) {}
        main.postDelayed(this, 3000);
    }};

    /**
     * Works when nothing is ringing, since each step allows a null ringtone or vibrator; called
     * from ring-off events, engine exit and onDestroy.
     */
    void stopRinging() {
        ringing = false;
        main.removeCallbacks(ringKeeper);
        try { if (ringtone != null) ringtone.stop(); } catch (Throwable ignored) {}
        ringtone = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIF_CALL);
    }

    boolean isRinging() { return ringing; }

    // ---- engine lifecycle ----------------------------------------------

    private void engineLoop() {
        // Runs shorter than 10 s count as failures. Waits: fails 0 gives 1 s, 1 gives 2 s, 2 gives
        // 4 s, 3 gives 8 s, 4 gives 16 s, and 5 or more give 32 s capped to 30 s; a run of 10 s or
        // more resets fails to 0.
        long backoff = 1000; int fails = 0;
        while (!stopping) {
            long t0 = System.currentTimeMillis();
            try { runEngine(); } catch (Throwable t) { log("Engine: " + t); }
            if (stopping) return;
            fails = System.currentTimeMillis() - t0 < 10000 ? fails + 1 : 0;
            long wait = Math.min(30000, backoff * (1 << Math.min(fails, 5)));
            log("Engine stopped, restarting in " + (wait / 1000) + " s");
            // An interrupt ends the restart loop.
            try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
        }
    }

    /** IPv4 DNS servers of the active network, comma-separated, passed
     *  to the engine. */
    private String dnsServers() {
        StringBuilder s = new StringBuilder();
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            android.net.Network n = cm.getActiveNetwork();
            android.net.LinkProperties lp = n == null ? null : cm.getLinkProperties(n);
            if (lp != null) for (java.net.InetAddress a : lp.getDnsServers()) {
                // IPv6 servers are skipped; the result is empty when there is no active network or
                // any lookup fails.
                if (!(a instanceof java.net.Inet4Address)) continue;
                if (s.length() > 0) s.append(',');
                s.append(a.getHostAddress());
            }
        } catch (Throwable ignored) {}
        return s.toString();
    }

    private void runEngine() throws Exception {
        File bin = new File(getApplicationInfo().nativeLibraryDir, "libptpcore.so");
        ProcessBuilder pb = new ProcessBuilder(bin.getAbsolutePath());
        pb.environment().put("PTP_DATA", new File(getFilesDir(), "ptp").getAbsolutePath());
        pb.environment().put("PTP_DNS", dnsServers());
        pb.environment().put("TMPDIR", getCacheDir().getAbsolutePath());
        // Merges stderr into stdout so the one reader below sees all output and an unread stderr
        // cannot fill up.
        pb.redirectErrorStream(true);
        engine = pb.start();
        engineIn = engine.getOutputStream();

        BufferedReader br = new BufferedReader(new InputStreamReader(
                engine.getInputStream(), "UTF-8"));
        String line;
        // Line protocol: "URL " announces the address, a line starting with "{" is a JSON event,
        // other non-empty lines are logged. The loop ends at EOF when the process closes its
        // output.
        while ((line = br.readLine()) != null) {
            if (line.startsWith("URL ")) {
                url = line.substring(4).trim();
                log("Engine ready");
                // The socket connects on this reader thread before the listener hears the URL.
                connectSocket();
                UrlListener l = urlListener;
                if (l != null) l.onUrl(url);
            } else if (line.startsWith("{")) {
                try { onEngineEvent(new JSONObject(line)); }
                catch (Throwable t) { log("Event: " + t); }
            } else if (!line.isEmpty()) {
                log("engine: " + line);
            }
        }
        // After EOF, waitFor collects the exit code; then the socket, url, audio and ringing are
        // torn down, with ringing posted because its state is changed on the main thread.
        log("Engine exited (" + engine.waitFor() + ")");
        WsClient w = ws; ws = null;
        if (w != null) w.close();
        url = null;
        audio.stop();
        main.post(new Runnable() { public void run() { stopRinging(); } });
    }

    /**
     * Closing stdin gives the engine EOF on its input; it then gets up to 20 × 100 ms = 2 s to
     * exit before destroy.
     */
    private void stopEngine() {
        try { if (engineIn != null) engineIn.close(); } catch (Throwable ignored) {}
        Process p = engine;
        if (p != null) {
            try {
                for (int i = 0; i < 20 && isAlive(p); i++) Thread.sleep(100);
            } catch (InterruptedException ignored) {}
            p.destroy();
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running.
     */
    private static boolean isAlive(Process p) {
        try { p.exitValue(); return false; } catch (IllegalThreadStateException e) { return true; }
    }

    private void connectSocket() {
        final String u = url;
        if (u == null) return;
        try {
            java.net.URI uri = java.net.URI.create(u);
            // The "t=" prefix is stripped from the URL query and re-added after a=1, so query
            // "t=abc" gives "/ws?a=1&t=abc"; the host is always loopback with the URL's port.
            String path = "/ws?a=1&t=" + uri.getRawQuery().replace("t=", "");
            final WsClient w = new WsClient();
            w.connect("127.0.0.1", uri.getPort(), path, new WsClient.Listener() {
                public void onText(String s) {} // engine events travel on stdout
                public void onBinary(byte[] b, int len) {
                    // Frames shorter than 3 bytes are dropped; the low 7 bits of byte 0 and all of
                    // byte 1 are passed separately, and the rest from offset 2 is the payload.
                    if (len >= 3) audio.onRtp(b[0] & 0x7F, b[1] & 0xFF, b, 2, len - 2);
                }
                public void onClosed() {
                    // Clears ws only if it still points at this socket, so a newer socket is kept.
                    if (ws == w) ws = null;
                    // Reconnects after 1 s only when not stopping and the engine URL is unchanged;
                    // the retry runs off the main thread and checks ws again to avoid opening a
                    // second socket.
                    if (!stopping && u.equals(url)) main.postDelayed(new Runnable() {
                        public void run() {
                            new Thread(new Runnable() { public void run() {
                                if (ws == null) connectSocket();
                            }}).start();
                        }}, 1000);
                }
            });
            // Stored only after connect returns; if anything throws, ws keeps its old value and a
            // retry is scheduled after 1.5 s.
            ws = w;
        } catch (Throwable t) {
            log("Audio socket: " + t);
            // Retries until stopping; a retry made after the engine exited returns early because
            // url is null.
            if (!stopping) main.postDelayed(new Runnable() {
                public void run() { new Thread(new Runnable() {
                    public void run() { connectSocket(); }}).start(); }}, 1500);
        }
    }

    // ---- commands / events ---------------------------------------------

    /** Sends one JSON command to the engine over the socket, off the
     *  caller's thread. */
    void op(final String json) {
        // A new thread per command keeps socket writes off the caller's thread; two quick commands
        // on separate threads may reach the socket in either order.
        new Thread(new Runnable() { public void run() {
            WsClient w = ws;
            if (w != null) w.sendText(json);
            else log("Command dropped (engine not ready): " + json);
        }}).start();
    }

    /**
     * CallAudio's outgoing frames; dropped while no socket is connected.
     */
    @Override public void sendFrame(byte[] frame) {
        WsClient w = ws;
        if (w != null) w.sendBinary(frame);
    }

    /**
     * Parsed on the engine thread and handled on the main thread; unknown "t" values are ignored.
     */
    private void onEngineEvent(JSONObject ev) {
        final String t = ev.optString("t");
        main.post(new Runnable() { public void run() {
            switch (t) {
                case "status":
                    statusState = ev.optString("state");
                    statusText = ev.optString("text");
                    refreshStatus();
                    break;
                case "ring":
                    if (ev.optBoolean("on")) startRinging(ev.optString("peer"));
                    else stopRinging();
                    break;
                case "audio":
                    // inCall is set before proximity(true) because proximity holds the lock only
                    // while in a call; the codec defaults to "PCMA" when the event has none.
                    if (ev.optBoolean("on")) {
                        if (!inCall) { inCall = true; refreshStatus(); }
                        audio.start(ev.optString("codec", "PCMA"));
                        proximity(true);
                    } else {
                        audio.stop();
                        proximity(false);
                        if (inCall) { inCall = false; refreshStatus(); }
                    }
                    break;
                case "show":
                    MainActivity.wake(PhoneService.this, true);
                    break;
                case "hide":
                    MainActivity.toBack();
                    break;
                case "autostart":
                    // A missing "on" field counts as true.
                    prefs().edit().putBoolean("autostart", ev.optBoolean("on", true)).apply();
                    break;
                case "logs":
                    MainActivity.shareLog(PhoneService.this);
                    break;
            }
        }});
    }

    /**
     * Holds the lock only when asked, in a call and not on speaker. The timeout is 4 h =
     * 14,400,000 ms. Release waits for nothing to be near the sensor before the screen may turn
     * on.
     */
    void proximity(boolean on) {
        try {
            if (proxLock == null) return;
            boolean hold = on && inCall && !audio.isSpeaker();
            if (hold && !proxLock.isHeld()) proxLock.acquire(4 * 60 * 60 * 1000L);
            if (!hold && proxLock.isHeld()) proxLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        } catch (Throwable ignored) {}
    }

    SharedPreferences prefs() { return getSharedPreferences("ptp", MODE_PRIVATE); }

    /**
     * Synchronized because the engine, main and socket threads all log. Past 1 MiB (1,048,576
     * bytes) the file is renamed to app.old.log, then each line is appended with a timestamp;
     * errors are swallowed so logging never throws.
     */
    @Override public synchronized void log(String s) {
        Log.i("PTP", s);
        try {
            if (logFile.length() > 1024 * 1024)
                logFile.renameTo(new File(logFile.getParentFile(), "app.old.log"));
            try (FileOutputStream o = new FileOutputStream(logFile, true)) {
                o.write(("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                        Locale.US).format(new Date()) + "] " + s + "\n").getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
    }
}
