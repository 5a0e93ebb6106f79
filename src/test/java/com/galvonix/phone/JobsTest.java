/*
 * Runs each job through a Device booted the way the start runs it, driving the engine with HTTP
 * events and pressing notification actions, then checking notifications, the screen's intents, the
 * service's state and the app log. State that the app keeps private is read by reflection on named
 * fields, so renaming those fields in PhoneService or CallAudio breaks these tests. tearDown shuts
 * the device down after each test so that the engine process and the microphone source do not
 * carry over. Notification id 1 is the status and id 2 the incoming call.
 */
package com.galvonix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Each job of shared/JOBS.md, through the app as the start (Device) runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Device d;

    /**
     * d is null when a test fails before it boots a device.
     */
    @After public void tearDown() { if (d != null) d.shutdown(); }

    private Device ready() throws Exception {
        d = Device.boot();
        // Waits up to 15 s for the engine to start and the WebView to load its page.
        assertTrue("engine page", d.until(15000, () -> d.page != null));
        return d;
    }

    private boolean logged(String s) throws Exception {
        // Steps the host while polling, rereading the whole log each time, for up to 8 s.
        return d.until(8000, () -> d.log().contains(s));
    }

    private PhoneService service() { return d.service.get(); }

    /** A private field, for what the app keeps to itself. */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not on its
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private PowerManager.WakeLock proximityLock() throws Exception {
        return (PowerManager.WakeLock) field(service(), "proxLock");
    }

    private WsClient socket() {
        // Returns null both while the field is unset and when reflection fails, so callers poll it
        // with until.
        try { return (WsClient) field(service(), "ws"); } catch (Exception e) { return null; }
    }

    private void inCall() throws Exception {
        // The event returns once the engine answers, but audio starts later, hence the wait.
        ready().event("{\"t\":\"audio\",\"on\":true,\"codec\":\"PCMA\"}");
        assertTrue(d.until(5000, () -> service().audio().isRunning()));
    }

    @Test public void startShowsTheEnginePageAndItsStatus() throws Exception {
        ready();
        // Loopback address, any port, and a hex token in t.
        assertTrue(d.page, d.page.matches("http://127\\.0\\.0\\.1:\\d+/\\?t=[0-9a-f]+"));
        assertTrue(d.until(5000, () -> "Premium Tech Phone: Ready".equals(d.shown.get(1))));
    }

    @Test public void microphoneGrantMakesTheServiceMicTyped() throws Exception {
        d = Device.power();
        // Built without boot's grant, so the test decides which permission result the screen sees;
        // step then starts the service the screen asked for.
        d.screen = Robolectric.buildActivity(MainActivity.class).setup();
        d.step();
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        // -1 is a denial; since promoteMic checks the real grant rather than this array, the type
        // stays phone call only.
        d.screen.get().onRequestPermissionsResult(1, mic, new int[]{-1});
        assertEquals("denied", ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                service().getForegroundServiceType());
        // The grant must come first because only the real grant counts, after which the type gains
        // microphone.
        shadowOf(d.app).grantPermissions(mic);
        d.screen.get().onRequestPermissionsResult(1, mic, new int[]{0});
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service().getForegroundServiceType());
    }

    @Test public void ringShowsTheCallRingsWakesAndStops() throws Exception {
        ready().event("{\"t\":\"ring\",\"on\":true,\"peer\":\"Alice\"}");
        assertTrue(d.until(5000, () -> d.shown.containsKey(2)));
        assertEquals("Incoming call: Alice [Decline] [Answer]", d.shown.get(2));
        // Sending the full-screen intent acts as the system would; step then delivers it to the
        // screen through newIntent.
        d.showing(2).fullScreenIntent.send();
        d.step();
        assertEquals(MainActivity.INCOMING, d.screen.get().getIntent().getAction());
        assertTrue(shadowOf(d.screen.get()).getShowWhenLocked());
        assertTrue(shadowOf(d.screen.get()).getTurnScreenOn());
        Vibrator v = (Vibrator) d.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(service().isRinging());
        assertTrue(((Ringtone) field(service(), "ringtone")).isPlaying());
        assertTrue(shadowOf(v).isVibrating());
        // The newest wake lock comes from MainActivity.wake and is still held, since its 10 s
        // timeout has not passed.
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals("GalvoNixPhone:wake", shadowOf(wake).getTag());
        assertTrue(wake.isHeld());

        // A repeated ring-on while ringing: ring-off still stops the first ringtone.
        Ringtone first = (Ringtone) field(service(), "ringtone");
        d.event("{\"t\":\"ring\",\"on\":true,\"peer\":\"Alice\"}");
        d.event("{\"t\":\"ring\",\"on\":false}");
        // Ring off removes the incoming notification, and the checks below show that the first
        // ringtone stops too.
        assertTrue(d.until(5000, () -> !d.shown.containsKey(2)));
        assertFalse(first.isPlaying());
        assertFalse(service().isRinging());
        assertFalse(shadowOf(v).isVibrating());

        // Silent mode and no peer: shown as Unknown, with no vibration.
        ((AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_SILENT);
        d.event("{\"t\":\"ring\",\"on\":true}");
        assertTrue(d.until(5000, () -> d.shown.containsKey(2)));
        assertEquals("Incoming call: Unknown [Decline] [Answer]", d.shown.get(2));
        assertFalse(shadowOf(v).isVibrating());
        assertNull(field(service(), "ringtone"));
    }

    @Test public void declineStopsRingingAndHangsUp() throws Exception {
        ready().event("{\"t\":\"ring\",\"on\":true,\"peer\":\"Bob\"}");
        assertTrue(d.until(5000, () -> d.shown.containsKey(2)));
        // press sends the action's PendingIntent directly, and step runs the looper so the service
        // handles it.
        assertTrue(d.press("Decline"));
        d.step();
        assertFalse(service().isRinging());
        // The engine's log line for the op shows that decline reached it as a hangup.
        assertTrue(logged("engine: op {\"op\":\"hangup\"}"));
    }

    @Test public void answerFromTheNotificationAnswersThroughTheEngine() throws Exception {
        ready().event("{\"t\":\"ring\",\"on\":true,\"peer\":\"Bob\",\"codec\":\"PCMU\"}");
        assertTrue(d.until(5000, () -> d.shown.containsKey(2)));
        assertTrue(d.press("Answer"));
        d.step();
        // Answer opens the screen with ANSWER, whose handler stops the ringing and sends the op;
        // the PCMU given with the ring shows up as u-law when audio starts.
        assertEquals(MainActivity.ANSWER, d.screen.get().getIntent().getAction());
        assertFalse(service().isRinging());
        assertTrue(logged("engine: op {\"op\":\"answer\"}"));
        assertTrue(logged("Audio started (u-law"));
    }

    @Test public void callAudioLoopsThroughTheEngine() throws Exception {
        inCall();
        assertTrue(d.until(5000, () -> "In call: Ready [Hang up]".equals(d.shown.get(1))));
        // An earpiece call holds the proximity screen-off lock.
        assertTrue(proximityLock().isHeld());
        // The condition never holds, so this just runs the host for 1.5 s while frames loop
        // through the engine.
        d.until(1500, () -> false);
        d.event("{\"t\":\"audio\",\"on\":false}");
        assertTrue(logged("Audio stats"));
        Matcher m = Pattern.compile("\"frames\":(\\d+)").matcher(d.log());
        assertTrue(m.find());
        // More than 10 frames back shows the loop worked, with room left for startup.
        assertTrue("frames back from the engine: " + m.group(1), Integer.parseInt(m.group(1)) > 10);
        assertFalse(proximityLock().isHeld());
        assertTrue(d.until(5000, () -> "Premium Tech Phone: Ready".equals(d.shown.get(1))));
    }

    @Test public void hangUpFromTheNotificationEndsTheCall() throws Exception {
        inCall();
        assertTrue(d.until(5000, () -> "In call: Ready [Hang up]".equals(d.shown.get(1))));
        assertTrue(d.press("Hang up"));
        assertTrue(logged("engine: op {\"op\":\"hangup\"}"));
        assertTrue(d.until(5000, () -> !service().audio().isRunning()));
    }

    @Test public void pageMutesAndRoutesToTheSpeaker() throws Exception {
        inCall();
        // The same Bridge that onCreate registered under ptp, called here as a page script would
        // call it.
        MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(d.web()).getJavascriptInterface("ptp");
        page.setSpeaker(true);
        assertTrue(service().audio().isSpeaker());
        // Speaker on releases the proximity lock, and earpiece again re-acquires it.
        assertFalse(proximityLock().isHeld());
        page.setSpeaker(false);
        assertTrue(proximityLock().isHeld());
        page.setMute(true);
        assertTrue((Boolean) field(service().audio(), "muted"));
    }

    @Test public void pageEventsShowHideAutostartAndShareTheLog() throws Exception {
        ready().event("{\"t\":\"show\"}");
        // step records every activity the app starts, so show appears as a start of MainActivity.
        assertTrue(d.until(5000, () -> !d.started.isEmpty()));
        assertEquals(MainActivity.class.getName(), d.started.get(0).getComponent().getClassName());

        d.event("{\"t\":\"hide\"}");
        // hide reaches toBack, which moves the task to the back.
        assertTrue(d.until(5000, () -> shadowOf(d.screen.get()).isTaskMovedToBack()));

        d.event("{\"t\":\"autostart\",\"on\":false}");
        assertTrue(d.until(5000, () -> !service().prefs().getBoolean("autostart", true)));
        d.event("{\"t\":\"autostart\"}");
        // An autostart event without on stores true.
        assertTrue(d.until(5000, () -> service().prefs().getBoolean("autostart", false)));

        d.event("{\"t\":\"logs\"}");
        // logs opens the chooser as the second start; its EXTRA_INTENT holds the ACTION_SEND,
        // whose stream is read through LogProvider.
        assertTrue(d.until(5000, () -> d.started.size() == 2));
        Intent share = d.started.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = d.app.getContentResolver().openInputStream(log)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("] Engine ready"));
        }
    }

    @Test public void bootStartsTheServiceOnlyWithAnAccountAndAutostart() throws Exception {
        d = Device.power();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Without account.json the boot broadcast starts no service.
        d.app.sendBroadcast(boot);
        d.step();
        assertNull("no account", d.service);

        d.data.mkdirs();
        new File(d.data, "account.json").createNewFile();
        // An account with autostart stored as false still starts nothing.
        d.app.getSharedPreferences("ptp", Context.MODE_PRIVATE).edit().putBoolean("autostart", false).commit();
        d.app.sendBroadcast(boot);
        d.step();
        assertNull("autostart off", d.service);

        // Clearing the preferences leaves autostart unset, which counts as on.
        d.app.getSharedPreferences("ptp", Context.MODE_PRIVATE).edit().clear().commit();
        d.app.sendBroadcast(boot);
        d.step();
        assertNotNull("autostart never set", d.service);
    }

    @Test public void engineIsSupervised() throws Exception {
        ready();
        String first = d.page;
        // The page can load before the socket is set, when the screen opens between the two.
        assertTrue(d.until(5000, () -> socket() != null));
        WsClient socket = socket();
        // Closing the socket makes the service connect again with a new WsClient.
        socket.close();
        assertTrue(d.until(5000, () -> socket() != null && socket() != socket));

        ((Process) field(service(), "engine")).destroy();
        assertTrue(logged("Engine exited"));
        assertTrue(logged("Engine stopped, restarting in 2 s"));
        service().op("{\"op\":\"answer\"}");
        assertTrue(logged("Command dropped (engine not ready): {\"op\":\"answer\"}"));
        // The restarted engine brings a new URL, which the screen's listener loads.
        assertTrue(d.until(15000, () -> !first.equals(d.page)));

        Process second = (Process) field(service(), "engine");
        d.shutdown();
        // Shutting the device down ends the restarted engine.
        assertFalse(second.isAlive());
    }

    @Test public void appLogIsTimestampedAndRotatedPastOneMiB() throws Exception {
        ready();
        assertTrue(logged("listening on"));   // the engine's last line, so nothing logs below
        assertTrue(d.log().matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}] Service started .*"));
        File log = new File(d.data, "logs/app.log");
        // Appending 1 MiB of zeros pushes the log past the limit, so the next log call rotates it.
        try (FileOutputStream o = new FileOutputStream(log, true)) { o.write(new byte[1024 * 1024]); }
        service().log("after rotation");
        assertTrue(new File(d.data, "logs/app.old.log").length() > 1024 * 1024);
        // After rotation the new app.log holds just one timestamped line.
        assertTrue(d.log().matches("\\[[^]]+] after rotation\n"));
    }
}
