/*
 * Stand-in for libptpcore.so, the native call engine, which is not in this repository and is not
 * rebuilt. A single-file Java program that libptpcore.so beside it runs. It does the engine's side
 * of what PhoneService, WsClient and CallAudio read and write, and no more:
 * - serves 127.0.0.1 on a free port with a random token, and prints "URL http://127.0.0.1:<port>/?t=<token>",
 *   a plain line naming the port, and the status event Ready;
 * - GET /ws?...&t=<token> with a WebSocket upgrade: the audio and command socket (RFC 6455);
 * - POST /event?t=<token> with one JSON object: prints it on stdout as one event line, so a person
 *   or a script plays the phone network and the engine's page;
 * - each command is printed as "op <json>"; "answer" ends the ring and starts audio with the ring's
 *   codec, "hangup" ends both;
 * - while audio is on, each binary frame comes back as [payload type, 0, the same G.711 bytes];
 * - it exits when its standard input closes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Engine {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static String token;
    private static volatile boolean audioOn;
    private static volatile String codec = "PCMA", ringCodec = "PCMA";

    public static void main(String[] args) throws Exception {
        byte[] t = new byte[16];
        new SecureRandom().nextBytes(t);
        StringBuilder hex = new StringBuilder();
        for (byte b : t) hex.append(String.format("%02x", b));
        token = hex.toString();
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = server.getLocalPort();
        print("URL http://127.0.0.1:" + port + "/?t=" + token);
        print("engine stand-in listening on 127.0.0.1:" + port);
        event("{\"t\":\"status\",\"state\":\"ok\",\"text\":\"Ready\"}");
        Thread acceptor = new Thread(() -> {
            try {
                for (;;) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException e) { print("accept: " + e); }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        while (System.in.read() >= 0) { /* PhoneService closes stdin to stop the engine */ }
        System.exit(0);
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Prints one event line for PhoneService, keeping the state that commands and audio need. */
    private static synchronized void event(String json) {
        json = json.replace('\r', ' ').replace('\n', ' ').trim();
        String t = field(json, "t");
        boolean on = "true".equals(field(json, "on"));
        String c = field(json, "codec");
        if ("ring".equals(t) && on) ringCodec = c != null ? c : "PCMA";
        if ("audio".equals(t)) {
            codec = c != null ? c : "PCMA";
            audioOn = on;
        }
        print(json);
    }

    /** The value of a string or boolean field of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"([^\"]*)\"|(true|false))")
                .matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static void command(String json) {
        print("op " + json);
        String op = field(json, "op");
        if ("answer".equals(op)) {
            event("{\"t\":\"ring\",\"on\":false}");
            event("{\"t\":\"audio\",\"on\":true,\"codec\":\"" + ringCodec + "\"}");
        } else if ("hangup".equals(op)) {
            event("{\"t\":\"ring\",\"on\":false}");
            event("{\"t\":\"audio\",\"on\":false}");
        }
    }

    private static void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, run = 0;
            while (run < 4 && (b = in.read()) >= 0) {
                head.write(b);
                run = (b == '\r' || b == '\n') ? run + 1 : 0;
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            String[] req = lines[0].split(" ");
            if (req.length < 2) return;
            Map<String, String> h = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) h.put(lines[i].substring(0, c).trim().toLowerCase(),
                        lines[i].substring(c + 1).trim());
            }
            String target = req[1], path = target.split("\\?")[0];
            Map<String, String> q = new HashMap<>();
            if (target.contains("?")) for (String kv : target.substring(target.indexOf('?') + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) q.put(kv.substring(0, e), kv.substring(e + 1));
            }
            if (!token.equals(q.get("t"))) { reply(out, "403 Forbidden"); return; }
            if (req[0].equals("GET") && path.equals("/ws")
                    && "websocket".equalsIgnoreCase(h.get("upgrade"))) {
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((h.get("sec-websocket-key") + GUID).getBytes(StandardCharsets.US_ASCII)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                frames(new DataInputStream(in), out);
            } else if (req[0].equals("POST") && path.equals("/event")) {
                byte[] body = new byte[Integer.parseInt(h.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                event(new String(body, StandardCharsets.UTF_8));
                reply(out, "200 OK");
            } else {
                reply(out, "404 Not Found");
            }
        } catch (Exception e) {
            print("connection: " + e);
        }
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void frames(DataInputStream in, OutputStream out) throws IOException {
        for (;;) {
            int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
            long len = b1 & 0x7F;
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] p = new byte[(int) len];
            in.readFully(p);
            for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
            int op = b0 & 0x0F;
            if (op == 0x8) return;
            if (op == 0x1) command(new String(p, StandardCharsets.UTF_8));
            else if (op == 0x9) send(out, 0xA, p);
            else if (op == 0x2 && audioOn) {
                byte[] f = new byte[p.length + 2];
                f[0] = (byte) ("PCMU".equals(codec) ? 0 : 8);
                System.arraycopy(p, 0, f, 2, p.length);
                send(out, 0x2, f);
            }
        }
    }

    /** One unmasked server frame. */
    private static void send(OutputStream out, int opcode, byte[] p) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (p.length < 126) out.write(p.length);
            else if (p.length < 65536) { out.write(126); out.write(p.length >> 8); out.write(p.length); }
            else { out.write(127); for (int i = 7; i >= 0; i--) out.write((int) ((long) p.length >> (8 * i))); }
            out.write(p);
            out.flush();
        }
    }
}
