// Stands in for the service's server (which cannot be had): accounts, registration over HTTP, login and the
// session frame protocol over TCP and HTTP polling, banners. Loopback only; logs every request it receives.
// Frame, both ways: u8 type | i32 id | UTF path | i32 length + payload. Type 0 is the session's control frame:
// payload byte 0 = 1 LOGIN, 2 LOGIN_REPLY, 3 PING, 4 BYE, 5 BANNER (as unnamed.ConnectionManager).
// Other types go to the FrameHandler registered for them (PageService, FileService, HomeAdmin).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;

public class StubServer {
    static final int OP_LOGIN = 1, OP_REPLY = 2, OP_PING = 3, OP_BYE = 4, OP_BANNER = 5;
    static final long IDLE_MILLIS = 20 * 60 * 1000;

    public File dataDir;
    /** A loopback address to listen on (several stand-ins can run side by side on 127.0.0.x). */
    public InetAddress address = InetAddress.getLoopbackAddress();
    final int httpPort, tcpPort;
    final Map<Integer, FrameHandler> handlers = new HashMap<>();
    final Map<String, HttpHandler> contexts = new LinkedHashMap<>();
    final Map<String, ServerSession> sessions = new HashMap<>();
    final Map<String, String> accounts = new LinkedHashMap<>();
    final List<String> banners = new ArrayList<>();
    public final Map<String, Set<String>> dismissed = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer http;
    ServerSocket tcp;
    Timer reaper;

    public StubServer(int httpPort, int tcpPort, File dataDir) {
        this.httpPort = httpPort;
        this.tcpPort = tcpPort;
        this.dataDir = dataDir;
        dataDir.mkdirs();
        readLines(new File(dataDir, "accounts.txt"), accounts);
        readLines(new File(dataDir, "banners.txt"), null);
        registerHttp("/register5", this::register);
        registerHttp("/session", this::httpSession);
        registerHttp("/banner", this::banner);
        PageService.install(this);
        FileService.install(this);
        HomeAdmin.install(this);
    }

    /** "user password" lines into accounts, or banner lines when accounts is null. */
    void readLines(File f, Map<String, String> into) {
        if (!f.exists()) return;
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (into == null) {
                    banners.add(line);
                } else {
                    String[] p = line.split("\\s+", 2);
                    if (p.length == 2) into.put(p[0], p[1]);
                }
            }
            log("read " + f);
        } catch (IOException e) {
            log("cannot read " + f + ": " + e);
        }
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user, password);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dataDir, "accounts.txt"), true),
                StandardCharsets.UTF_8)) {
            w.write(user + " " + password + "\n");
        } catch (IOException e) {
            log("cannot save account: " + e);
        }
    }

    public void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
            for (Map.Entry<String, HttpHandler> e : contexts.entrySet()) http.createContext(e.getKey(), e.getValue());
            http.start();
            tcp = new ServerSocket(tcpPort, 50, address);
        } catch (IOException e) {
            stop();
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(this::accept, "stub-tcp");
        t.setDaemon(true);
        t.start();
        reaper = new Timer("stub-reaper", true);
        reaper.schedule(new TimerTask() {
            public void run() {
                long now = System.currentTimeMillis();
                for (ServerSession s : allSessions()) if (now - s.lastSeen > IDLE_MILLIS) end(s, "idle");
            }
        }, 60000, 60000);
    }

    public void stop() {
        if (http != null) http.stop(0);
        try { if (tcp != null) tcp.close(); } catch (IOException e) { }
        if (reaper != null) reaper.cancel();
        for (ServerSession s : allSessions()) end(s, "server stopped");
    }

    public void register(int type, FrameHandler h) {
        handlers.put(type, h);
    }

    public void registerHttp(String pathPrefix, HttpHandler h) {
        contexts.put(pathPrefix, h);
        if (http != null) http.createContext(pathPrefix, h);
    }

    public synchronized ServerSession findSession(String user) {
        for (ServerSession s : sessions.values()) if (s.user.equals(user)) return s;
        return null;
    }

    synchronized List<ServerSession> allSessions() {
        return new ArrayList<>(sessions.values());
    }

    public static void log(String s) {
        System.out.println("[stub] " + s);
    }

    static byte[] frame(int type, int id, String path, byte[] payload) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeByte(type);
            o.writeInt(id);
            o.writeUTF(path == null ? "" : path);
            if (payload == null) payload = new byte[0];
            o.writeInt(payload.length);
            o.write(payload);
            return b.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] control(int op, Object... values) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeByte(op);
            for (Object v : values) {
                if (v instanceof String) o.writeUTF((String) v);
                else o.writeByte((Integer) v);
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** As the client's digest of a password (HashedPassword). */
    static String digest(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) h = (h ^ (c & 0xff)) * 0x100000001b3L;
        return Long.toString(h, 16);
    }

    /** Checks a LOGIN payload; a new session, or null with the refusal in reply[0]. */
    ServerSession login(byte[] payload, byte[][] reply) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        in.readByte();
        String user = in.readUTF();
        boolean hashed = in.readBoolean();
        String secret = in.readUTF();
        String client = in.readUTF();
        String transport = in.readUTF();
        int at = user.indexOf('@');
        String name = at < 0 ? user : user.substring(0, at);
        String stored;
        synchronized (this) { stored = accounts.get(name); }
        log("LOGIN user=" + user + " hashed=" + hashed + " over " + transport + " client=" + client);
        if (stored == null || !secret.equals(hashed ? digest(stored) : stored)) {
            log("login refused for " + user);
            reply[0] = frame(0, 0, null, control(OP_REPLY, 1, "Invalid user name or password."));
            return null;
        }
        ServerSession old = findSession(name);
        if (old != null) end(old, "new login");
        ServerSession s = new ServerSession(this, name, Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        synchronized (this) { sessions.put(s.id, s); }
        log("session " + s.id + " up for " + name);
        return s;
    }

    /** After a login: the reply and the banners the user has not dismissed. */
    void welcome(ServerSession s) throws IOException {
        s.send(0, 0, null, control(OP_REPLY, 0, s.id));
        Set<String> seen;
        synchronized (this) { seen = dismissed.getOrDefault(s.user, Collections.emptySet()); }
        for (String b : banners) if (!seen.contains(b)) s.send(0, 0, null, control(OP_BANNER, b));
    }

    void end(ServerSession s, String why) {
        synchronized (this) {
            if (sessions.remove(s.id) == null) return;
        }
        synchronized (s) {
            s.closed = true;
            try { if (s.socket != null) s.socket.close(); } catch (IOException e) { }
        }
        log("session " + s.id + " of " + s.user + " ended: " + why);
    }

    /** One frame from a client session. */
    void dispatch(ServerSession s, int type, int id, String path, byte[] payload) throws IOException {
        s.lastSeen = System.currentTimeMillis();
        log("<- " + s.user + " frame type=" + type + " id=" + id + " path=" + path + " bytes=" + payload.length);
        if (type == 0) {
            int op = payload.length > 0 ? payload[0] : 0;
            if (op == OP_BYE) end(s, "bye");
            else if (op == OP_PING) log("ping from " + s.user);
            return;
        }
        FrameHandler h = handlers.get(type);
        if (h == null) log("no handler for frame type " + type);
        else h.handle(s, type, id, path, payload);
    }

    static int[] header(DataInputStream in, String[] path) throws IOException {
        int type = in.readUnsignedByte();
        int id = in.readInt();
        path[0] = in.readUTF();
        return new int[] {type, id};
    }

    static byte[] payload(DataInputStream in) throws IOException {
        byte[] p = new byte[in.readInt()];
        in.readFully(p);
        return p;
    }

    void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket c = tcp.accept();
                Thread t = new Thread(() -> tcpSession(c), "stub-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!tcp.isClosed()) log("accept: " + e);
            }
        }
    }

    void tcpSession(Socket c) {
        log("TCP connection from " + c.getRemoteSocketAddress());
        ServerSession s = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            String[] path = new String[1];
            int[] h = header(in, path);
            byte[] p = payload(in);
            if (h[0] != 0 || p.length == 0 || p[0] != OP_LOGIN) {
                log("TCP: first frame is not a login, closed");
                c.close();
                return;
            }
            byte[][] reply = new byte[1][];
            s = login(p, reply);
            if (s == null) {
                out.write(reply[0]);
                out.flush();
                c.close();
                return;
            }
            s.out = out;
            s.socket = c;
            welcome(s);
            while (!s.closed) {
                h = header(in, path);
                dispatch(s, h[0], h[1], path[0], payload(in));
            }
        } catch (IOException e) {
            if (s != null) end(s, "connection closed (" + e + ")");
        }
    }

    void httpSession(HttpExchange x) throws IOException {
        byte[] body = readAll(x.getRequestBody());
        String sid = x.getRequestHeaders().getFirst("X-Session");
        log("HTTP " + x.getRequestMethod() + " " + x.getRequestURI() + " session=" + sid + " bytes=" + body.length);
        ServerSession s;
        synchronized (this) { s = sid == null ? null : sessions.get(sid); }
        if (sid != null && s == null) {
            reply(x, 403, "no such session".getBytes());
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String[] path = new String[1];
        while (in.available() > 0) {
            int[] h = header(in, path);
            byte[] p = payload(in);
            if (s == null) {
                if (h[0] != 0 || p.length == 0 || p[0] != OP_LOGIN) {
                    reply(x, 403, "login first".getBytes());
                    return;
                }
                byte[][] refusal = new byte[1][];
                s = login(p, refusal);
                if (s == null) {
                    reply(x, 200, refusal[0]);
                    return;
                }
                welcome(s);
            } else {
                dispatch(s, h[0], h[1], path[0], p);
            }
        }
        s.lastSeen = System.currentTimeMillis();
        reply(x, 200, s.drain());
    }

    void register(HttpExchange x) throws IOException {
        byte[] body = readAll(x.getRequestBody());
        String text = new String(body, StandardCharsets.UTF_8);
        log("HTTP " + x.getRequestMethod() + " " + x.getRequestURI() + " " + text);
        if (x.getRequestMethod().equals("GET")) {
            String host = x.getRequestHeaders().getFirst("Host");
            if (host == null) host = "localhost:" + httpPort;
            reply(x, 200, ("http://" + host + "/register5/new").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = form(text);
        if (!"gen".equals(form.get("a"))) {
            reply(x, 200, "r=1".getBytes());
            return;
        }
        String user, password;
        synchronized (this) {
            do {
                user = "u" + (100000 + random.nextInt(900000));
            } while (accounts.containsKey(user));
            StringBuilder p = new StringBuilder();
            for (int i = 0; i < 6; i++) p.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
            password = p.toString();
            addAccount(user, password);
        }
        log("registered " + user + " (language " + form.get("l") + ", domain " + form.get("d") + ")");
        reply(x, 200, ("r=0\ne=" + user + "\np=" + password).getBytes(StandardCharsets.UTF_8));
    }

    void banner(HttpExchange x) throws IOException {
        Map<String, String> form = form(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8));
        String user = form.getOrDefault("u", ""), text = form.getOrDefault("b", "");
        int at = user.indexOf('@');
        if (at >= 0) user = user.substring(0, at);
        log("banner dismissed by " + user + ": " + text);
        synchronized (this) { dismissed.computeIfAbsent(user, k -> new HashSet<>()).add(text); }
        reply(x, 200, new byte[0]);
    }

    static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    public static void main(String[] a) {
        int h = 8080, t = 4018;
        File d = new File("target/stubserver");
        for (int i = 0; i + 1 < a.length; i += 2) {
            if (a[i].equals("--http")) h = Integer.parseInt(a[i + 1]);
            else if (a[i].equals("--tcp")) t = Integer.parseInt(a[i + 1]);
            else if (a[i].equals("--data")) d = new File(a[i + 1]);
        }
        StubServer s = new StubServer(h, t, d);
        for (int i = 0; i + 1 < a.length; i += 2) {
            if (a[i].equals("--bind")) {
                try {
                    s.address = InetAddress.getByName(a[i + 1]);
                } catch (UnknownHostException e) {
                    throw new IllegalArgumentException(a[i + 1]);
                }
                if (!s.address.isLoopbackAddress()) throw new IllegalArgumentException("loopback only: " + a[i + 1]);
            }
        }
        s.readLines(new File("stubs/accounts.txt"), s.accounts);
        s.readLines(new File("stubs/banners.txt"), null);
        s.start();
        log("listening on " + s.address.getHostAddress() + ": http " + h + ", tcp " + t + ", data " + d.getAbsolutePath());
    }
}
