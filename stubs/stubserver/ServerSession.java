// Stands in for the service's server: one logged-in client session, on a TCP socket or over HTTP polling.
package stubserver;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServerSession {
    public String user;
    public String id;
    final StubServer server;
    DataOutputStream out;                       // socket sessions
    java.net.Socket socket;
    final List<byte[]> queue = new ArrayList<>(); // HTTP sessions: frames kept until the next poll
    long lastSeen = System.currentTimeMillis();
    boolean closed;

    ServerSession(StubServer server, String user, String id) {
        this.server = server;
        this.user = user;
        this.id = id;
    }

    public synchronized void send(int type, int id, String path, byte[] payload) throws IOException {
        if (closed) throw new IOException("session ended");
        byte[] f = StubServer.frame(type, id, path, payload);
        StubServer.log("-> " + user + " frame type=" + type + " id=" + id + " path=" + path + " bytes=" + (payload == null ? 0 : payload.length));
        if (out != null) {
            out.write(f);
            out.flush();
        } else {
            queue.add(f);
        }
    }

    synchronized byte[] drain() {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (byte[] f : queue) b.write(f, 0, f.length);
        queue.clear();
        return b.toByteArray();
    }

    public File home() {
        File f = new File(server.dataDir, "home/" + user);
        f.mkdirs();
        return f;
    }
}
