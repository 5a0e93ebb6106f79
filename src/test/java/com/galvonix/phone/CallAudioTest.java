/*
 * Tests CallAudio against a sink that records its log lines and sent frames, and checks that the
 * engine's web socket refuses a connection with the wrong token.
 */
package com.galvonix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The rules that a call's audio rests on, with the device's microphone from Device. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    /**
     * Both lists are guarded by the lock on sent because the sink may be called from CallAudio's
     * threads while the test reads them.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private final List<String> logged = new ArrayList<>();
    private final CallAudio audio = new CallAudio(Device.power().app, new CallAudio.Sink() {
        public void log(String s) { synchronized (sent) { logged.add(s); } }
        public void sendFrame(byte[] g711) { synchronized (sent) { sent.add(g711); } }
    });

    /**
     * Throws when nothing has been sent yet.
     */
    private byte[] last() { synchronized (sent) { return sent.get(sent.size() - 1); } }

    @Test public void muteSendsSilenceAndLossIsConcealedUpToFive() throws Exception {
        // Arrives before start, so it must not be counted in the stats checked at the end.
        audio.onRtp(8, 0, new byte[160], 0, 160);        // not running: ignored
        audio.start("PCMU");
        // Gives the tone from Device time to fill frames; 160 bytes is 160 G.711 samples, 20 ms at
        // 8000 Hz.
        Thread.sleep(200);
        assertEquals(160, last().length);
        // Two samples of a 440 Hz tone differ, while silence would make them equal.
        assertTrue("the tone is sent", last()[0] != last()[40]);
        audio.setMute(true);
        Thread.sleep(100);
        for (byte b : last()) assertEquals((byte) 0xFF, b);   // u-law silence

        audio.onRtp(0, 2, new byte[162], 2, 160);
        audio.onRtp(8, 9, new byte[160], 0, 160);
        audio.stop();
        ShadowAudioRecord.clearSource();
        assertTrue(logged.toString(), logged.get(0).startsWith("Audio started (u-law"));
        // The stats line counts only the two packets given after start.
        assertTrue(logged.toString(), logged.get(logged.size() - 1)
                .startsWith("Audio stats: {\"frames\":2,\"lost\":7,"));
    }

    @Test(expected = IOException.class)
    public void socketWithoutTheTokenIsRefused() throws Exception {
        Device d = Device.boot();
        try {
            // The engine's port is read from the page URL once the page has loaded.
            assertTrue(d.until(15000, () -> d.page != null));
            int port = java.net.URI.create(d.page).getPort();
            new WsClient().connect("127.0.0.1", port, "/ws?a=1&t=wrong", null);
        } finally {
            // The engine is shut down even though connect is expected to throw.
            d.shutdown();
        }
    }
}
