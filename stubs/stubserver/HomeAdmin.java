// Stands in for the home-screen side of the service's server: a loopback-only admin entry that pushes
// home messages (frame type 18: 101 buttons with an alert, 102 remove by order id, 103 add or replace by order id) to a logged-in user,
// and the log of the clicks (action 3) the client reports.
//   curl -s 'http://127.0.0.1:8080/admin/home?user=NAME&action=101' --data-binary @buttons.txt
//   curl -s 'http://127.0.0.1:8080/admin/home?user=NAME&action=102&ids=7,8'
// The body of 101/103 has one button a line, "button: Label | address | key | order | group" (as the
// "button:" line of stubs/pages, with the order id and the group that places it on the home screen).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HomeAdmin {
    public static final int TYPE = 18;

    public static void install(StubServer server) {
        server.register(TYPE, (s, type, id, path, payload) -> {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            int action = in.readByte();
            if (action == 3) {
                while (in.available() >= 4) StubServer.log("home: " + s.user + " clicked pushed button order=" + in.readInt());
            } else {
                StubServer.log("home: " + s.user + " action=" + action);
            }
        });
        server.registerHttp("/admin/home", ex -> {
            int code = 200;
            String answer;
            try {
                answer = push(server, ex);
            } catch (IllegalArgumentException | IOException e) {
                code = 400;
                answer = e.getMessage();
            }
            StubServer.log("admin/home " + ex.getRequestURI() + " -> " + code + " " + answer);
            byte[] b = (answer + "\n").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
    }

    private static String push(StubServer server, HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = StubServer.form(raw == null ? "" : raw);
        String user = q.get("user");
        int action = Integer.parseInt(q.getOrDefault("action", "0"));
        ServerSession s = user == null ? null : server.findSession(user);
        if (s == null) throw new IllegalArgumentException("no session for user " + user);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(action);
        if (action == 102) {
            for (String id : q.getOrDefault("ids", "").split(",")) if (!id.trim().isEmpty()) o.writeInt(Integer.parseInt(id.trim()));
        } else if (action == 101 || action == 103) {
            byte[] source = StubServer.readAll(ex.getRequestBody());
            o.write(buttons(new String(source, StandardCharsets.UTF_8)));
        } else {
            throw new IllegalArgumentException("action must be 101, 102 or 103");
        }
        s.send(TYPE, 0, "", b.toByteArray());
        return "pushed " + action + " to " + user + " (" + b.size() + " bytes)";
    }

    /** The buttons of the body in the item stream format (PageService.Page.button plus order and group). */
    static byte[] buttons(String source) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String raw : source.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (!line.startsWith("button:")) throw new IllegalArgumentException("not a button line: " + line);
            String[] f = line.substring(7).trim().split("\\s*\\|\\s*", -1);
            if (f.length < 5) throw new IllegalArgumentException("need Label | address | key | order | group: " + line);
            PageService.Tags t = new PageService.Tags().str(1, f[2].isEmpty() ? f[1] : f[2]).str(21, f[0]).str(41, f[1]).num(22, 1)
                    .num(23, Integer.parseInt(f[3])).num(24, Integer.parseInt(f[4]));
            b.write(PageService.BUTTON);
            byte[] tb = t.toBytes();
            b.write(tb, 0, tb.length);
        }
        return b.toByteArray();
    }
}
