/*
 * Opens a TCP connection, performs the WebSocket upgrade handshake and then starts a daemon thread
 * that reads frames and passes them to a Listener. Other threads send masked frames through the
 * synchronized send method. connect must run first, because until it does the output stream is
 * null and send does nothing. The volatile closed flag is shared between the reader and the
 * senders. Whichever side calls close stops further sends and closes the socket, which ends the
 * reader's blocking read and leads to onClosed.
 */
package com.galvonix.phone;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** Minimal blocking-read / synchronized-write RFC 6455 client (text + binary, masking). */
final class WsClient {
    /**
     * Callbacks run on the reader thread. onBinary gets a buffer that is reused for the next
     * frame, so only its first len bytes are valid, and only until the callback returns.
     */
    interface Listener {
        void onText(String msg);
        void onBinary(byte[] data, int len);
        void onClosed();
    }

    private final Socket sock = new Socket();
    private InputStream in;
    private OutputStream out;
    /**
     * Volatile so that a close() from a sending thread is seen by the reader loop.
     */
    private volatile boolean closed;
    private final SecureRandom rnd = new SecureRandom();

    void connect(String host, int port, String path, final Listener listener) throws IOException {
        sock.connect(new InetSocketAddress(host, port), 3000);
        sock.setTcpNoDelay(true);
        in = new BufferedInputStream(sock.getInputStream());
        out = sock.getOutputStream();
        byte[] nonce = new byte[16];
        rnd.nextBytes(nonce);
        // The key is 16 random bytes in Base64, which always gives 24 characters.
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        String req = "GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
        out.write(req.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // Handshake response: read lines until blank line.
        StringBuilder hdr = new StringBuilder();
        int prev = 0;
        for (;;) {
            int b = in.read();
            if (b < 0) break;
            hdr.append((char) b);
            // prev counts consecutive CR or LF bytes, and any other byte resets it to 0. The blank
            // line ending the headers, "\r\n\r\n", brings it to 4.
            prev = (b == '\r' || b == '\n') ? prev + 1 : 0;
            if (prev == 4) break;
            if (hdr.length() > 8192) throw new IOException("bad handshake");
        }
        // Success is decided by the status line prefix alone. EOF before the blank line leaves a
        // partial header that also fails here.
        if (!hdr.toString().startsWith("HTTP/1.1 101")) throw new IOException("handshake refused: " + hdr);

        Thread t = new Thread(new Runnable() {
            public void run() { readLoop(listener); }
        }, "ptp-ws");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Loops because read may return fewer bytes than requested. An early EOF becomes an
     * IOException that ends readLoop.
     */
    private void readFully(byte[] buf, int n) throws IOException {
        int got = 0;
        while (got < n) {
            int r = in.read(buf, got, n - got);
            if (r < 0) throw new IOException("eof");
            got += r;
        }
    }

    private void readLoop(Listener listener) {
        byte[] hdr = new byte[8];
        byte[] buf = new byte[4096];
        try {
            while (!closed) {
                readFully(hdr, 2);
                int opcode = hdr[0] & 0x0F;
                boolean masked = (hdr[1] & 0x80) != 0;
                // 126 means a 16-bit length follows and 127 means a 64-bit one. For example, 0x7E
                // then 0x01 0x00 gives 256.
                long len = hdr[1] & 0x7F;
                if (len == 126) {
                    readFully(hdr, 2);
                    len = ((hdr[0] & 0xFF) << 8) | (hdr[1] & 0xFF);
                } else if (len == 127) {
                    readFully(hdr, 8);
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | (hdr[i] & 0xFF);
                }
                // Caps payloads at 1048576 bytes before any allocation.
                if (len > (1 << 20)) throw new IOException("frame too large");
                byte[] mask = null;
                if (masked) { mask = new byte[4]; readFully(mask, 4); }
                // The buffer only grows: after a 5000-byte frame it stays 5000 bytes for later
                // frames.
                if (buf.length < len) buf = new byte[(int) len];
                readFully(buf, (int) len);
                // i & 3 cycles through the four mask bytes 0, 1, 2, 3.
                if (mask != null) for (int i = 0; i < len; i++) buf[i] ^= mask[i & 3];
                if (opcode == 0x1) listener.onText(new String(buf, 0, (int) len, StandardCharsets.UTF_8));
                else if (opcode == 0x2) listener.onBinary(buf, (int) len);
                else if (opcode == 0x8) break; // close
                else if (opcode == 0x9) send(0xA, buf, (int) len); // ping -> pong
            }
        } catch (IOException ignored) { /* fall through to cleanup */ }
        // Reached after a close frame, EOF, an I/O error or the closed flag, so onClosed runs once
        // when the loop exits.
        close();
        listener.onClosed();
    }

    /** opcode: 0x1 text, 0x2 binary, 0x8 close, 0xA pong */
    synchronized void send(int opcode, byte[] data, int len) {
        if (closed || out == null) return;
        try {
            byte[] hdr = new byte[14];
            int p = 0;
            // FIN is always set, so every message goes out as a single unfragmented frame.
            hdr[p++] = (byte) (0x80 | opcode);
            // Client frames always carry the mask bit 0x80 in the length byte.
            if (len < 126) hdr[p++] = (byte) (0x80 | len);
            else if (len < 65536) { hdr[p++] = (byte) (0x80 | 126); hdr[p++] = (byte) (len >> 8); hdr[p++] = (byte) len; }
            else { hdr[p++] = (byte) (0x80 | 127); for (int i = 7; i >= 0; i--) hdr[p++] = (byte) ((long) len >> (8 * i)); }
            byte[] mask = new byte[4];
            rnd.nextBytes(mask);
            System.arraycopy(mask, 0, hdr, p, 4); p += 4;
            byte[] payload = new byte[len];
            // Masks into a new array, so the caller's data stays unchanged.
            for (int i = 0; i < len; i++) payload[i] = (byte) (data[i] ^ mask[i & 3]);
            out.write(hdr, 0, p);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            // Closing the socket here also ends the reader thread's blocking read.
            close();
        }
    }

    void sendText(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        send(0x1, b, b.length);
    }

    void sendBinary(byte[] b) { send(0x2, b, b.length); }

    boolean isOpen() { return !closed && sock.isConnected(); }

    void close() {
        closed = true;
        try { sock.close(); } catch (IOException ignored) {}
    }
}
