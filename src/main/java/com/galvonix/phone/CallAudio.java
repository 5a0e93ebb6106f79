/*
 * Runs the two directions of one call on two urgent-priority threads. start() takes focus, sets
 * communication mode and routing, builds the track and recorder, then launches both loops. recLoop
 * reads the mic, low-pass filters and decimates to 8 kHz, encodes and hands 160-byte frames to the
 * Sink. onRtp, called from the caller's RTP thread, decodes into the jitter queue and playLoop
 * drains it, with the queue's own monitor guarding it and carrying wake-ups. The volatile running
 * flag is the stop signal both loops poll, and stop() joins them before releasing every resource.
 */
package com.galvonix.phone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Audio for a call: microphone → G.711 → (Sink) RTP; RTP → jitter buffer →
 * concealment/silence-filled playout → AudioTrack.
 */
final class CallAudio {
    /**
     * sendFrame is called from the record thread with one encoded 20 ms frame; log is called from
     * start, stop, route and the record thread.
     */
    interface Sink { void log(String s); void sendFrame(byte[] g711); }

    private static final int FRAME = 160;           // 20 ms at 8 kHz
    private static final int PREBUF = 3;            // 60 ms before first playout
    private static final int MAX_FRAMES = 12;       // cap ~240 ms, no stale buildup

    private final AudioManager am;
    private final Context ctx;
    private final Sink sink;

    /**
     * Both loops exit when running goes false, and onRtp drops packets while it is false.
     */
    private volatile boolean running, muted, ulaw;  // default PCMA
    private volatile boolean speaker;

    private AudioRecord rec;
    private AudioTrack track;
    private Thread recThread, playThread;
    private AudioFocusRequest focus;
    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;
    private AutomaticGainControl agc;
    /**
     * Used only on the pre-Android 12 path, so SCO is started once and stopped only if this class
     * started it.
     */
    private boolean scoStarted;

    /**
     * Producer is onRtp and consumer is playLoop; every access happens inside synchronized (jb),
     * and the same monitor is used for wait/notify.
     */
    private final ArrayDeque<short[]> jb = new ArrayDeque<>();
    /**
     * Written and read only on the play thread; it feeds conceal() when the queue runs dry.
     */
    private short[] lastFrame = new short[FRAME];
    /**
     * rxFrames and lost change under jb in onRtp, underruns under jb in playLoop, concealed on the
     * play thread; start resets them and stop logs them.
     */
    private int rxFrames, lost, underruns, concealed;   // per-call health stats

    CallAudio(Context ctx, Sink sink) {
        // The application context is kept so a short-lived caller context is not held for the
        // call's lifetime.
        this.ctx = ctx.getApplicationContext();
        this.am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.sink = sink;
    }
    boolean isRunning() { return running; }
    void setMute(boolean m) { muted = m; }
    /**
     * Any value other than "PCMU", including null, selects A-law for outgoing frames.
     */
    void setCodec(String codec) { ulaw = "PCMU".equals(codec); }
    boolean isSpeaker() { return speaker; }

    synchronized void start(String codec) {
        // The codec is applied before the running check, so calling start again mid-call switches
        // the send codec without rebuilding audio.
        setCodec(codec);
        if (running) return;
        running = true;
        // Drops frames left over from a previous call so playback starts from the new stream.
        synchronized (jb) { jb.clear(); }
        rxFrames = 0; lost = 0; underruns = 0; concealed = 0;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs).build();
            am.requestAudioFocus(focus);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Routing reads the speaker flag, which stop() resets to false, so a call starts off
            // speaker unless setSpeaker ran first.
            route();

            // Worked: FRAME * 8 = 1280 bytes = 640 16-bit samples = 80 ms at 8 kHz, used when the
            // platform minimum is smaller.
            int trackBufferBytes = Math.max(AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8); // ≥80 ms
            track = new AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(8000).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(trackBufferBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();

            // Echo, noise and gain effects attach to the recorder's session, so they are created
            // only when a recorder opened.
            rec = openRecorder();
            if (rec != null) {
                int sid = rec.getAudioSessionId();
                if (AcousticEchoCanceler.isAvailable()) {
                    aec = AcousticEchoCanceler.create(sid);
                    if (aec != null) aec.setEnabled(true);
                }
                if (NoiseSuppressor.isAvailable()) {
                    ns = NoiseSuppressor.create(sid);
                    if (ns != null) ns.setEnabled(true);
                }
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(sid);
                    if (agc != null) agc.setEnabled(true);
                }
            }
            sink.log("Audio started (" + (ulaw ? "u-law" : "A-law")
                + ", echo canceller " + (aec != null && aec.getEnabled() ? "hardware" : "voice mode")
                + ", mic " + (rec != null ? "ok" : "missing") + ")");
        } catch (Throwable t) {
            // A failure here still leaves running true and starts both threads: playLoop exits at
            // once if track is null, and recLoop sends silence if rec is null.
            sink.log("Audio start failed: " + t);
        }
        // Threads start after setup so each can copy the finished rec or track into a local.
        playThread = new Thread(this::playLoop, "ptp-play");
        recThread = new Thread(this::recLoop, "ptp-rec");
        playThread.start();
        recThread.start();
    }

    // Try 8, 16 and then 48 kHz; the first rate that opens wins. If nothing
    // opens, start() still completes with rec == null and recLoop sends silence.
    private int recRate = 8000;

    /**
     * Returns the first recorder that reaches STATE_INITIALIZED and records its rate in recRate,
     * or null when none opens.
     */
    private AudioRecord openRecorder() {
        for (int rate : new int[]{8000, 16000, 48000}) {
            try {
                int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
                // A non-positive minimum means the rate or format is unsupported.
                if (min <= 0) continue;
                AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, rate / 50 * 2 * 4)); // at least 4 frames of 20 ms
                // An uninitialized recorder is released before trying the next rate so it holds no
                // native resources.
                if (r.getState() != AudioRecord.STATE_INITIALIZED) { r.release(); continue; }
                recRate = rate;
                return r;
            } catch (Throwable t) { /* try next rate */ }
        }
        return null;
    }

    private void recLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // A local copy keeps the loop on the same recorder while stop() later nulls the field.
        final AudioRecord r = rec;
        short[] decimated = new short[FRAME];
        if (r == null) {
            // No microphone: still emit (silent) frames so RTP keeps flowing.
            short[] zeros = new short[FRAME];
            // Sleep(20) paces roughly one silent frame per 20 ms since there is no capture clock.
            while (running) {
                sink.sendFrame(G711.encode(zeros, FRAME, ulaw));
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
            return;
        }
        final int k = recRate / 8000;                 // decimation factor: 1, 2 or 6
        // Worked: at 48 kHz, k = 6 and the buffer holds 960 samples, which decimate to 160.
        short[] buf = new short[FRAME * k];           // 20 ms at `recRate`
        try { r.startRecording(); } catch (Throwable t) { sink.log("Mic start failed: " + t); }
        // Low-pass anti-aliasing filter before decimating: two cascaded one-pole
        // filters with a 3400 Hz cutoff, so energy above 4 kHz doesn't fold
        // into the 8 kHz band.
        double z1 = 0, z2 = 0;
        // Worked: at 48 kHz the pole is exp(-2π·3400/48000) ≈ 0.64; at 16 kHz it is about 0.26.
        final double pole = Math.exp(-2.0 * Math.PI * 3400.0 / recRate);
        while (running) {
            int got = 0;
            // Keeps reading until a full 20 ms is gathered; a zero or error read sleeps 5 ms and
            // retries, and interruption ends the wait.
            while (got < buf.length && running) {
                int n = r.read(buf, got, buf.length - got);
                if (n > 0) got += n; else try { Thread.sleep(5); } catch (InterruptedException e) { break; }
            }
            // A partly filled buffer at shutdown is discarded rather than sent.
            if (!running) break;
            final short[] pcm;
            if (k == 1) {
                // At 8 kHz no filtering or decimation is needed.
                pcm = buf;
            } else {
                int out = 0;
                for (int j = 0; j < FRAME; j++) {
                    double y = 0;
                    for (int s = 0; s < k; s++) {       // k-times decimation + LPF
                        double x = buf[out++];
                        // Filter state z1 and z2 persists across frames, so there is no
                        // discontinuity at frame edges.
                        z1 += (1 - pole) * (x - z1);
                        z2 += (1 - pole) * (z1 - z2);
                        // Only the filtered value of the last sample in each group of k survives,
                        // which keeps every k-th filtered sample.
                        y = z2;
                    }
                    // Clamps to the 16-bit range before narrowing to short.
                    decimated[j] = (short) Math.max(-32768, Math.min(32767, y));
                }
                pcm = decimated;
            }
            // When muted, an encoded all-zero frame is still sent so the packet stream keeps its
            // timing.
            sink.sendFrame(G711.encode(muted ? new short[FRAME] : pcm, FRAME, ulaw));
        }
        // Only stops capture; stop() releases the recorder after joining this thread.
        try { r.stop(); } catch (Throwable t) {}
    }

    /** From the RTP thread: enqueue with loss filling + bounded delay.
     *  payloadType 0 = PCMU, anything else = PCMA, decided per packet. */
    void onRtp(int payloadType, int missing, byte[] b, int off, int len) {
        if (!running) return;
        // Payload type 0 picks the u-law table for this packet alone, independent of the send
        // codec.
        short[] frame = G711.decode(b, off, len, payloadType == 0);
        synchronized (jb) {
            // Conceal up to 5 lost packets, then re-anchor with real audio.
            int gap = Math.min(missing, 5);
            // Worked: missing = 3 queues copies of the last received frame at gains 0.6, 0.3 and
            // 0.2 before the real frame; missing ≤ 0 queues nothing.
            for (int i = 0; i < gap; i++) {
                jb.addLast(fade(lastIn, 0.6f / (i + 1)));
                lost++;
            }
            jb.addLast(frame);
            // lastIn tracks only real received frames, so concealment never fades an already faded
            // copy.
            lastIn = frame;
            rxFrames++;
            // Worked: a 13th queued frame triggers trimming of the 9 oldest, leaving the newest 4
            // (PREBUF + 1) to bound delay.
            if (jb.size() > MAX_FRAMES) while (jb.size() > PREBUF + 1) jb.pollFirst();
            // Wakes playLoop if it is waiting for the first frames.
            jb.notifyAll();
        }
    }

    // Packet-loss concealment state for the receive path.
    private short[] lastIn = new short[FRAME];

    /**
     * The gain also decays by 0.995 per sample, so after 160 samples it is about 0.45 of its start
     * value; the output matches src in length.
     */
    private static short[] fade(short[] src, float gain) {
        short[] out = new short[src.length];
        float g = gain;
        for (int i = 0; i < src.length; i++) { out[i] = (short)(src[i] * g); g *= 0.995f; }
        return out;
    }

    /**
     * Holds jb only to take a frame, then writes outside the lock so onRtp is never blocked by the
     * blocking write.
     */
    private void playLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        final AudioTrack t = track;
        if (t == null) return;
        boolean started = false, buffering = true;
        int silenceRun = 0;
        while (running) {
            short[] pcm;
            synchronized (jb) {
                // Playback begins, or resumes, only once PREBUF = 3 frames are queued.
                if (buffering && jb.size() >= PREBUF) buffering = false;
                pcm = buffering ? null : jb.pollFirst();
                if (pcm == null && !buffering) underruns++;   // late packet → concealment
                // After the first underrun, every empty poll puts the loop back into buffering;
                // since playback has started, it then writes concealment instead of waiting until
                // three frames are queued again.
                if (pcm == null && underruns > 0) buffering = true;
                if (pcm == null) {
                    // Before the first write, it waits up to 20 ms for onRtp's notify and loops
                    // without writing anything.
                    if (!started && buffering) { try { jb.wait(20); } catch (InterruptedException e) { break; } continue; }
                }
            }
            if (pcm == null) {
                // Fade the last good frame a few times, then true silence.
                pcm = conceal(silenceRun++);
            } else {
                silenceRun = 0;
                // Remembered as the source for concealment on the next gap.
                lastFrame = pcm;
            }
            if (!started) {
                // play() is deferred until the first frame so the track starts with data ready.
                try { t.play(); } catch (Throwable ignored) {}
                started = true;
            }
            // A blocking write paces this loop at the 8 kHz sample clock.
            t.write(pcm, 0, pcm.length);
        }
        // Pause and flush discard queued samples; stop() releases the track after joining this
        // thread.
        try { t.pause(); t.flush(); } catch (Throwable ignored) {}
    }

    private short[] conceal(int run) {
        concealed++;
        // Worked: runs 0, 1 and 2 fade the last good frame from gains 0.7, 0.35 and about 0.23;
        // from run 3 on it returns silence.
        return run >= 3 ? new short[FRAME] : fade(lastFrame, 0.7f / (run + 1));
    }

    /**
     * The flag is kept even when not running, so a value set before start() is applied by its
     * route() call.
     */
    synchronized void setSpeaker(boolean on) {
        speaker = on;
        if (running) route();
    }

    /**
     * Off speaker: a connected headset (Bluetooth, wired or USB) if there is
     * one, otherwise the earpiece. On speaker: the built-in loudspeaker.
     * Before Android 12, Bluetooth goes through SCO when it is available.
     */
    private void route() {
        try {
            // Android 12 and later choose a communication device directly instead of toggling
            // speakerphone or SCO.
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo chosen = null;
                List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
                for (AudioDeviceInfo d : devices) {
                    int t = d.getType();
                    if (!speaker) {
                        // Off speaker, the first headset in the device list wins because of the
                        // break.
                        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                                || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                || t == AudioDeviceInfo.TYPE_USB_HEADSET) { chosen = d; break; }
                    } else if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        // On speaker, the last built-in speaker in the list is kept.
                        chosen = d;
                    }
                }
                // With no headset found, the earpiece is used; if none is listed, the device is
                // cleared and the system picks.
                if (chosen == null && !speaker) {
                    for (AudioDeviceInfo d : devices)
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) chosen = d;
                }
                if (chosen != null) am.setCommunicationDevice(chosen);
                else am.clearCommunicationDevice();
                return;
            }

            // Before Android 12, a connected SCO output device is the only Bluetooth check made.
            boolean btConnected = false;
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) btConnected = true;

            if (!speaker && btConnected && am.isBluetoothScoAvailableOffCall()) {
                // HFP: mic comes over the headset as well.
                if (!scoStarted) { am.startBluetoothSco(); scoStarted = true; }
                am.setBluetoothScoOn(true);
                am.setSpeakerphoneOn(false);
            } else {
                // SCO is stopped only if this class started it, then speakerphone follows the
                // flag.
                if (scoStarted) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); scoStarted = false; }
                am.setSpeakerphoneOn(speaker);
            }
        } catch (Throwable t) { sink.log("Audio route: " + t); }
    }

    /**
     * Synchronized with start and setSpeaker, and a second call returns at once.
     */
    synchronized void stop() {
        if (!running) return;
        running = false;
        // Wakes a play thread blocked in jb.wait so it sees running = false.
        synchronized (jb) { jb.notifyAll(); }
        // Each join waits at most 500 ms so stopping cannot block indefinitely.
        try { if (recThread != null) recThread.join(500); } catch (InterruptedException ignored) {}
        try { if (playThread != null) playThread.join(500); } catch (InterruptedException ignored) {}
        sink.log("Audio stats: {\"frames\":" + rxFrames + ",\"lost\":" + lost
            + ",\"under\":" + underruns + ",\"concealed\":" + concealed + "}");
        // Effects are released before the recorder whose session they use.
        try { if (aec != null) aec.release(); } catch (Throwable ignored) {}
        try { if (ns != null) ns.release(); } catch (Throwable ignored) {}
        try { if (agc != null) agc.release(); } catch (Throwable ignored) {}
        aec = null; ns = null; agc = null;
        try { if (rec != null) rec.release(); } catch (Throwable ignored) {}
        try { if (track != null) track.release(); } catch (Throwable ignored) {}
        rec = null; track = null;
        try {
            // Undoes start's routing, mode and focus changes, each guarded by the surrounding
            // catch.
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
            if (scoStarted) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); scoStarted = false; }
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
            if (focus != null) am.abandonAudioFocusRequest(focus);
        } catch (Throwable ignored) {}
        // Resetting speaker makes the next call start on earpiece or headset.
        speaker = false;
    }
}
