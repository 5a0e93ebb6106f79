package com.galvonix.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the app with Robolectric as its Android host and the engine stand-in from
 * stubs/engine as libptpcore.so, until standard input ends or says quit. It does the host's part:
 * launches MainActivity as the launcher does, creates PhoneService as the system does, grants
 * permissions as a user tapping Allow would, runs the main looper in real time, and gives the
 * device a microphone (a 440 Hz tone in real time), a proximity sensor and a ringtone. It prints
 * the page that the WebView loads, each new line of ptp/logs/app.log and each notification as it
 * changes; a typed action title (Answer, Decline, Hang up) presses that action of the notification
 * showing it. The tests drive the app through the same class.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final File data = new File(app.getFilesDir(), "ptp");
    ActivityController<MainActivity> screen;
    ServiceController<PhoneService> service;
    private long clock = System.currentTimeMillis(), logPos;
    String page;                                          // the URL that the WebView loaded
    private boolean back;
    final Map<Integer, String> shown = new HashMap<>();   // notification id -> what it shows
    final List<Intent> started = new ArrayList<>();       // activities that the app started

    /** Puts the engine where Android puts native libraries and sets up the device. */
    static Device power() {
        Device d = new Device();
        d.app.getApplicationInfo().nativeLibraryDir = new File("stubs/engine").getAbsolutePath();
        shadowOf((PowerManager) d.app.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        ShadowAudioRecord.setSourceProvider(Device::microphone);
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_RINGTONE, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d.app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioManager am = (AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        return d;
    }

    /** Taps the launcher icon, then Allow on the permission request. */
    static Device boot() {
        Device d = power();
        d.screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        d.step();
        ShadowActivity.PermissionsRequest r = shadowOf(d.screen.get()).getLastRequestedPermission();
        shadowOf(d.app).grantPermissions(r.requestedPermissions);
        d.screen.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[r.requestedPermissions.length]);
        return d;
    }

    /** A tone of 440 Hz that fills reads at the recorder's own rate, in real time. */
    private static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord rec) {
        return new ShadowAudioRecord.AudioRecordSource() {
            long n;
            @Override public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                int rate = rec.getSampleRate();
                for (int i = 0; i < len; i++, n++)
                    buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / rate));
                try { Thread.sleep(len * 1000L / rate); } catch (InterruptedException e) { return 0; }
                return len;
            }
        };
    }

    /**
     * One turn of the host: runs the main looper for the real time elapsed, starts what the app
     * asked to start, and prints what a person would see.
     */
    void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(PhoneService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            // The permission request is answered by boot().
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) continue;
            started.add(i);
            if (i.getComponent() != null && screen != null
                    && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                screen.newIntent(i);
                System.out.println("[screen] to the front" + (i.getAction() == null ? "" : " (" + i.getAction() + ")"));
            } else {
                System.out.println("[screen] " + i.getAction() + " " + i.getExtras());
            }
        }
        if (screen != null && !screen.get().isDestroyed()) {
            String u = shadowOf(web()).getLastLoadedUrl();
            if (u != null && !u.equals(page)) System.out.println("[page] " + (page = u));
            if (!back && (back = shadowOf(screen.get()).isTaskMovedToBack())) System.out.println("[screen] to the back");
        }
        printLog();
        Set<Integer> active = new HashSet<>();
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            String s = describe(n.getNotification());
            active.add(n.getId());
            if (!s.equals(shown.put(n.getId(), s))) System.out.println("[notification] " + s);
        }
        shown.keySet().removeIf(id -> {
            if (active.contains(id)) return false;
            System.out.println("[notification] gone: " + id);
            return true;
        });
    }

    /** The screen's WebView, its only content view. */
    WebView web() {
        return (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void printLog() {
        File f = new File(data, "logs/app.log");
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            if (r.length() < logPos) logPos = 0;
            r.seek(logPos);
            byte[] b = new byte[(int) (r.length() - logPos)];
            r.readFully(b);
            int end = b.length;
            while (end > 0 && b[end - 1] != '\n') end--;     // whole lines only, in bytes
            if (end > 0) System.out.print(new String(b, 0, end, StandardCharsets.UTF_8));
            logPos += end;
        } catch (Exception ignored) { /* not written yet */ }
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification showing(int id) {
        for (StatusBarNotification n : notifications().getActiveNotifications())
            if (n.getId() == id) return n.getNotification();
        return null;
    }

    static String describe(Notification n) {
        StringBuilder s = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.actions != null) for (Notification.Action a : n.actions) s.append(" [").append(a.title).append(']');
        return s.toString();
    }

    /** Presses the action with this title on the notification that shows it. */
    boolean press(String title) throws Exception {
        for (StatusBarNotification n : notifications().getActiveNotifications())
            if (n.getNotification().actions != null)
                for (Notification.Action a : n.getNotification().actions)
                    if (a.title.toString().equalsIgnoreCase(title)) { a.actionIntent.send(); return true; }
        return false;
    }

    /** Plays the phone network or the engine's page: one event for the engine to print. */
    void event(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page.replace("/?", "/event?")).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) throw new IllegalStateException("event: " + c.getResponseCode());
    }

    String log() {
        try {
            return new String(Files.readAllBytes(new File(data, "logs/app.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the host until the condition holds, for at most ms; true when it held. */
    boolean until(long ms, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            step();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** Closes the screen, then stops the service, which closes the engine's stdin. */
    void shutdown() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        screen = null;
        service = null;
        ShadowAudioRecord.clearSource();
    }

    @Test public void run() throws Exception {
        LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) typed.add(l.trim());
            } catch (Exception ignored) { }
            typed.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        Device d = boot();
        System.out.println("[device] type Answer, Decline or Hang up to press a notification's action, quit to stop");
        for (;;) {
            String l = typed.poll();
            if ("quit".equalsIgnoreCase(l)) break;
            if (l != null && !l.isEmpty() && !d.press(l)) System.out.println("[device] no action " + l + " showing");
            d.until(50, () -> !typed.isEmpty());
        }
        d.shutdown();
        d.printLog();
    }
}
