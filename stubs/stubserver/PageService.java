// Stands in for the service's web page service: the browser's page protocol (session frame type 29,
// ListRecord.BSI_ID) and the HTTP gateway "/fetch" (TransferQueue). Pages are built from the plain
// text files in stubs/pages (or -Dpages.dir), images are answered from the files those pages name.
//
// Page files. An address maps to a file name: "http://morange/" + path -> path, "" -> "index";
// any other address as it is; then every character other than A-Z a-z 0-9 . - is replaced by "_"
// and ".page" is appended ("moapp:mohomepage:ShowApps" -> moapp_mohomepage_ShowApps.page,
// "http://morange/news/today" -> news_today.page). Addresses without a file get a "not found" page.
// Image addresses "http://morange/images/x.png" are the files stubs/pages/images/x.png.
//
// One element a line; "#" starts a comment line; fields are separated by " | "; "${user}" is
// replaced by the session's user name. Addresses may be relative to the page's own address
// (they are sent resolved).
//   title: Page title
//   icon: images/icon.png                  page icon (tab strip)
//   reload: no                             the page may not be refreshed (default: yes)
//   text: A paragraph of text
//   link: Label | address                  a text link
//   button: Label | address [| key]        a button opening address; key names it (the home screen's
//                                          web states are kept by key)
//   image: images/a.png | alt text [| address]   an image (fetched separately), optionally a link
//   separator [: N]                        a line; N > 0: the home screen puts pushed buttons of group <= N before it
//   setting: Label | $:KEY [| tick]         a row showing and changing a client setting (MORANGE "$" keys)
//   label: Caption | text                  a caption with a text ("Caption: text")
//   form: id | action address | GET or POST       starts a form; the fields below belong to it
//   field: name | caption | default [| required]  a text field; "required": refused when empty
//   check: name | caption [| on]           a check box (sent as "on" only when ticked)
//   choice: name | caption | one, two, three      a choice of values (the first is preselected)
//   submit: Label                          the form's submit button
//   snapshot: name [| caption]             a snapshot field: the phone's camera takes its picture, the submit uploads it
//   endform
// A submit is answered with a page showing the fields received, or, when a required field of the
// form (looked up in the submitting page's file) is empty, a page saying which one is missing.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class PageService {
    public static final int BSI = 0x1d;
    static final String HOST = "http://morange/";
    // item stream tags (client Item.read)
    static final int TEXT = 1, SEPARATOR = 3, IMAGE = 4, BUTTON = 5, FORM = 6;
    // item layout flags (key 40): a row of its own
    static final int ROW = 1 | 2;

    final StubServer server;
    final File dir;

    PageService(StubServer server, File dir) {
        this.server = server;
        this.dir = dir;
    }

    public static void install(StubServer server) {
        PageService p = new PageService(server, new File(System.getProperty("pages.dir", "stubs/pages")));
        server.register(BSI, p::handle);
        server.registerHttp("/fetch", p::fetch);
    }

    // ---- session frames ----

    void handle(ServerSession s, int type, int id, String path, byte[] payload) throws IOException {
        byte[] reply = answer(s.user, payload);
        if (reply != null) s.send(BSI, id, path, reply);
    }

    /** The ListRecord reply to one ListRecord request, or null when there is none. */
    byte[] answer(String user, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int type = in.read();
        if (type == 1) {
            String url = str(readSF(in));
            Map<Integer, byte[]> tags = readTags(in);
            StubServer.log("page request from " + user + ": " + url + " quality=" + num(tags.get(3)) + " images=" + num(tags.get(4)));
            return pageReply(page(user, url));
        }
        if (type == 2) {
            String action = str(readSF(in));
            String method = str(readSF(in));
            Map<Integer, byte[]> tags = readTags(in);
            String from = str(tags.get(4));
            List<String[]> fields = new ArrayList<>();
            while (in.available() > 0) {
                String name = str(readSF(in));
                byte[] value = name.startsWith("mosnapshot:") || name.startsWith("mobinary:") ? readLF(in) : readSF(in);
                fields.add(new String[] {name, name.startsWith("mo") && name.indexOf(':') > 0 ? value.length + " bytes" : str(value)});
            }
            StringBuilder log = new StringBuilder();
            for (String[] f : fields) log.append(' ').append(f[0]).append('=').append(f[1]);
            StubServer.log("submit from " + user + ": " + method + " " + action + " (page " + from + "):" + log);
            return pageReply(submitted(user, action, method, from, fields));
        }
        if (type == 9) {
            return images(in);
        }
        StubServer.log("page request type " + type + " not served");
        return null;
    }

    // ---- HTTP gateway ----

    void fetch(HttpExchange x) throws IOException {
        byte[] body = StubServer.readAll(x.getRequestBody());
        String sid = x.getRequestHeaders().getFirst("X-Session");
        ServerSession s;
        synchronized (server) {
            s = sid == null ? null : server.sessions.get(sid);
        }
        StubServer.log("gateway " + x.getRequestMethod() + " /fetch session=" + sid + " bytes=" + body.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        byte[] reply = null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int status = 0;
        String error = null;
        if (s == null) {
            status = 1;
            error = "-Session expired.";
        } else if (body.length < 12 || in.readInt() != 0 || in.readInt() != BSI) {
            status = 2;
            error = "-Bad request.";
        } else {
            in.readInt();
            reply = answer(s.user, StubServer.readAll(in));
        }
        o.writeInt(status);
        o.writeInt(BSI);
        o.writeInt(0);
        if (status != 0) writeLF(o, error.getBytes(StandardCharsets.UTF_8));
        if (reply != null) o.write(reply);
        byte[] packet = out.toByteArray();
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        new DataOutputStream(framed).writeInt(packet.length);
        framed.write(packet);
        x.sendResponseHeaders(200, framed.size());
        x.getResponseBody().write(framed.toByteArray());
        x.close();
    }

    // ---- images ----

    byte[] images(DataInputStream in) throws IOException {
        int max = in.readUnsignedShort();
        int quality = in.read();
        String id = str(readSF(in));
        in.read();
        int k = in.readUnsignedShort();
        ByteArrayOutputStream sec = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(sec);
        int count = 0;
        for (int i = 0; i < k; i++) {
            String url = str(readSF(in));
            File f = imageFile(url);
            StubServer.log("image request " + id + ": " + url + (f == null ? " (missing)" : "") + " max=" + max + " quality=" + quality);
            if (f == null) continue;
            byte[] img = Files.readAllBytes(f.toPath());
            int[] size = pngSize(img);
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(d);
            dd.writeShort(size[0]);
            dd.writeShort(size[1]);
            dd.write(img);
            writeSF(s, url.getBytes(StandardCharsets.UTF_8));
            writeLF(s, d.toByteArray());
            count++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(9);
        writeSF(o, id.getBytes(StandardCharsets.UTF_8));
        o.writeShort(count);
        writeLF(o, sec.toByteArray());
        return out.toByteArray();
    }

    File imageFile(String url) {
        if (url == null || !url.startsWith(HOST + "images/")) return null;
        String name = url.substring((HOST + "images/").length());
        if (name.contains("/") || name.contains("..")) return null;
        File f = new File(dir, "images/" + name);
        return f.isFile() ? f : null;
    }

    /** A box that holds text in the phone's small font. */
    static int[] boxSize(String text) {
        return new int[] {7 * text.length() + 12, 18};
    }

    static int[] pngSize(byte[] d) {
        if (d.length > 24 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
            return new int[] {((d[16] & 255) << 24) | ((d[17] & 255) << 16) | ((d[18] & 255) << 8) | (d[19] & 255),
                              ((d[20] & 255) << 24) | ((d[21] & 255) << 16) | ((d[22] & 255) << 8) | (d[23] & 255)};
        return new int[] {0, 0};
    }

    // ---- pages ----

    static String fileName(String url) {
        String name = url.startsWith(HOST) ? url.substring(HOST.length()) : url;
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        int h = name.indexOf('#');
        if (h >= 0) name = name.substring(0, h);
        if (name.isEmpty()) name = "index";
        return name.replaceAll("[^A-Za-z0-9.-]", "_") + ".page";
    }

    List<String> lines(String url) throws IOException {
        File f = new File(dir, fileName(url));
        return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : null;
    }

    Page page(String user, String url) throws IOException {
        List<String> src = lines(url);
        if (src == null) {
            StubServer.log("no page file " + fileName(url) + " for " + url);
            Page p = new Page(url, "Not found");
            p.text("The page " + url + " was not found.");
            p.separator();
            p.link("Home", HOST + "home");
            return p;
        }
        Page p = new Page(url, url);
        String form = null;
        for (String raw : src) {
            String line = raw.replace("${user}", user == null ? "" : user).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int c = line.indexOf(':');
            String kind = c < 0 ? line : line.substring(0, c).trim();
            String[] f = c < 0 ? new String[0] : line.substring(c + 1).trim().split("\\s*\\|\\s*", -1);
            switch (kind) {
                case "title": p.title = f[0]; break;
                case "icon": p.icon(imageFile(resolve(url, f[0]))); break;
                case "reload": p.reload = !"no".equals(f[0]); break;
                case "text": p.text(f[0]); break;
                case "link": p.link(f[0], resolve(url, at(f, 1))); break;
                case "button": p.button(f[0], resolve(url, at(f, 1)), at(f, 2)); break;
                case "image": {
                    String imgUrl = resolve(url, f[0]);
                    File img = imageFile(imgUrl);
                    int[] size = img == null ? boxSize(at(f, 1)) : pngSize(Files.readAllBytes(img.toPath()));
                    p.image(imgUrl, at(f, 1), at(f, 2).isEmpty() ? "" : resolve(url, at(f, 2)), size);
                    break;
                }
                case "separator": p.separator(f.length > 0 ? Integer.parseInt(f[0]) : 0); break;
                case "setting": p.setting(f[0], at(f, 1), "tick".equals(at(f, 2))); break;
                case "label": p.label(f[0], at(f, 1)); break;
                case "form": form = f[0]; p.form(f[0], resolve(url, at(f, 1)), at(f, 2)); break;
                case "field": p.field(form, f[0], at(f, 1), at(f, 2)); break;
                case "check": p.check(form, f[0], at(f, 1), "on".equals(at(f, 2))); break;
                case "choice": p.choice(form, f[0], at(f, 1), at(f, 2)); break;
                case "submit": p.submit(form, f[0]); break;
                case "snapshot": p.snapshot(form, f[0], at(f, 1)); break;
                case "endform": form = null; break;
                default: StubServer.log("page " + fileName(url) + ": unknown line " + line);
            }
        }
        return p;
    }

    static String at(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    /** The answer to a submit: what was received, or what is missing. */
    Page submitted(String user, String action, String method, String from, List<String[]> fields) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        for (String[] f : fields) values.put(f[0], f[1]);
        String missing = null;
        List<String> src = from == null ? null : lines(from);
        if (src != null) {
            boolean inForm = false;
            for (String raw : src) {
                String line = raw.trim();
                if (line.startsWith("form:")) {
                    String[] f = line.substring(5).trim().split("\\s*\\|\\s*", -1);
                    inForm = f.length > 1 && resolve(from, f[1]).equals(action);
                } else if (line.startsWith("endform")) {
                    inForm = false;
                } else if (inForm && line.startsWith("field:")) {
                    String[] f = line.substring(6).trim().split("\\s*\\|\\s*", -1);
                    if (f.length > 3 && "required".equals(f[3]) && (values.get(f[0]) == null || values.get(f[0]).trim().isEmpty())) {
                        missing = at(f, 1);
                        break;
                    }
                }
            }
        }
        Page p = new Page(action, missing != null ? "Not sent" : "Form received");
        if (missing != null) {
            p.text("Please fill in: " + missing);
        } else {
            p.text("Received by " + method + " at " + action + ":");
            for (Map.Entry<String, String> e : values.entrySet()) p.text(e.getKey() + " = " + e.getValue());
            if (values.isEmpty()) p.text("(no fields)");
        }
        p.separator();
        if (from != null) p.link("Back to the form", from);
        return p;
    }

    static String resolve(String base, String ref) {
        if (ref == null || ref.isEmpty()) return base;
        if (ref.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) return ref;
        int host = base.indexOf("://");
        host = host < 0 ? 0 : host + 3;
        if (ref.startsWith("/")) {
            int slash = base.indexOf('/', host);
            return (slash < 0 ? base : base.substring(0, slash)) + ref;
        }
        int last = base.lastIndexOf('/');
        return (last < host ? base + "/" : base.substring(0, last + 1)) + ref;
    }

    static byte[] pageReply(Page p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(p.toBytes());
        return out.toByteArray();
    }

    /** A page being built: its header and its item stream. */
    static class Page {
        final String url;
        String title;
        boolean reload = true;
        byte[] iconData;
        final ByteArrayOutputStream items = new ByteArrayOutputStream();
        int count;

        Page(String url, String title) {
            this.url = url;
            this.title = title;
        }

        void item(int type, Tags t) {
            items.write(type);
            byte[] b = t.toBytes();
            items.write(b, 0, b.length);
            count++;
        }

        void icon(File f) throws IOException {
            if (f != null) iconData = Files.readAllBytes(f.toPath());
        }

        void text(String s) { item(TEXT, new Tags().num(40, ROW).str(2, s)); }

        void link(String s, String href) { item(TEXT, new Tags().num(40, ROW).str(1, href).str(2, s).str(41, href)); }

        void button(String s, String href, String key) {
            item(BUTTON, new Tags().str(1, key.isEmpty() ? href : key).str(21, s).str(41, href).num(22, 1));
        }

        /** The image's size (keys 2, 5, 6) so the layout keeps its place until it arrives. */
        void image(String src, String alt, String href, int[] size) {
            Tags t = new Tags().num(40, ROW).str(11, src).str(1, alt).bytes(2, new byte[] {1}).num(5, size[0]).num(6, size[1]);
            if (!href.isEmpty()) t.str(41, href);
            item(IMAGE, t);
        }

        void separator() { item(SEPARATOR, new Tags().num(1, 0)); }

        /** A separator of the given size: the home screen places pushed buttons of a group before it. */
        void separator(int size) { item(SEPARATOR, new Tags().num(1, 0).num(2, size)); }

        /** A client setting row: key "$:..." as the item key and the status shown (MORANGE.translateValue). */
        void setting(String s, String key, boolean tick) {
            item(BUTTON, new Tags().str(1, key).str(21, s).str(6, key).num(22, tick ? 1 | 256 : 1));
        }

        void label(String caption, String text) { item(TEXT, new Tags().num(40, ROW).str(2, caption + ": " + text)); }

        String action, method;

        void form(String id, String action, String method) {
            this.action = action;
            this.method = method.isEmpty() ? "GET" : method.toUpperCase();
        }

        void field(String form, String name, String caption, String value) {
            item(FORM, new Tags().str(1, name).str(2, caption).str(3, value).num(4, 0).str(42, form));
        }

        void check(String form, String name, String caption, boolean on) {
            item(BUTTON, new Tags().str(1, name).str(21, caption).bytes(9, new byte[] {(byte) (on ? 1 : 0)}).str(42, form));
        }

        void choice(String form, String name, String caption, String options) {
            String[] o = options.split("\\s*,\\s*");
            item(FORM, new Tags().str(1, name).str(2, caption).str(3, o[0]).num(4, 1).str(5, String.join("\n", o)).str(42, form));
        }

        /** A snapshot field: an image item named "mosnapshot:" + name; the camera fills it, the submit uploads it. */
        void snapshot(String form, String name, String caption) {
            item(IMAGE, new Tags().num(40, ROW).str(8, "mosnapshot:" + name).str(1, caption).str(42, form));
        }

        void submit(String form, String label) {
            int[] size = boxSize(label);
            item(IMAGE, new Tags().str(1, label).bytes(2, new byte[] {1}).num(5, size[0]).num(6, size[1])
                    .str(8, "submit").str(9, label).str(10, method).str(41, action).str(42, form));
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Tags head = new Tags().str(1, url).str(2, title).bytes(6, new byte[] {(byte) (reload ? 1 : 0)});
            if (iconData != null) head.bytes(3, iconData);
            out.write(head.toBytes());
            DataOutputStream o = new DataOutputStream(out);
            o.writeShort(count);
            items.writeTo(out);
            o.writeShort(0);
            o.write(0);
            return out.toByteArray();
        }
    }

    /** A property list: u8 count, then count times (u8 key, SF value). */
    static class Tags {
        final List<byte[]> parts = new ArrayList<>();
        int count;

        Tags bytes(int key, byte[] v) {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(key);
                writeSF(new DataOutputStream(b), v);
                parts.add(b.toByteArray());
                count++;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Tags str(int key, String s) {
            return s == null || s.isEmpty() ? this : bytes(key, s.getBytes(StandardCharsets.UTF_8));
        }

        Tags num(int key, int v) {
            return bytes(key, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
        }

        byte[] toBytes() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(count);
            for (byte[] p : parts) b.write(p, 0, p.length);
            return b.toByteArray();
        }
    }

    // ---- framing (client DataUtil) ----

    static void writeSF(DataOutputStream o, byte[] b) throws IOException {
        if (b.length < 0x80) o.write(b.length);
        else o.writeInt(b.length | 0x80000000);
        o.write(b);
    }

    static byte[] readSF(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        if ((n & 0x80) != 0) n = ((n & 0x7f) << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    static void writeLF(DataOutputStream o, byte[] b) throws IOException {
        o.writeInt(b.length);
        o.write(b);
    }

    static byte[] readLF(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    static Map<Integer, byte[]> readTags(DataInputStream in) throws IOException {
        Map<Integer, byte[]> m = new HashMap<>();
        int n = in.read();
        for (int i = 0; i < n; i++) {
            int k = in.readUnsignedByte();
            m.put(k, readSF(in));
        }
        return m;
    }

    static String str(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static int num(byte[] b) {
        int v = 0;
        if (b != null) for (byte x : b) v = (v << 8) | (x & 255);
        return v;
    }
}
