// Stands in for the service's file space: session frame types 6 and 16, as the client's FileResponse reads and
// writes them; replies go back with the request's type, id and path. Each user has <data>/home/<user>/files,
// seeded on first use from stubs/files-seed.txt (or -Dfiles.seed). A request is S(command) S(arg)...: owner
// ("." = the user), space (the user's own is named after the user), path. S is the client's length field (one byte
// below 0x80, else 4 bytes with the top bit set); B is I32 length + bytes.
//   ls -root                B{ S(space) S(owner) S(ownerName) U8 0 (no label: "MoSpace") }
//   ls o s path             B{ S(name) U8 kind (1 folder) ... }, empty for a missing folder
//   getPartial / getPartial -c / get -c o s path   U8 status [0: B(data)]: the first PART bytes / the next PART
//                           bytes after the part last sent / the rest after it (the whole file if none was sent)
//   ln o s path             U8 status: copies the file into the root of the user's space, within the quota
//   quota                   I32 bytes used, I32 byte quota, I32 files, I32 file quota
// Status: 0 Done, 1 Invalid file, 2 Not found, 3 Denied (another account's space), 4 Failed (exists), 5 Quota exceeded.
package stubserver;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

public class FileService implements FrameHandler {
    static final int PART = 64, QUOTA_BYTES = 64 * 1024, QUOTA_FILES = 50;
    static final int DONE = 0, INVALID = 1, NOT_FOUND = 2, DENIED = 3, FAILED = 4, QUOTA = 5;
    /** Where the last part sent of each file ended, per session and file. */
    final Map<String, Integer> positions = new HashMap<>();

    public static void install(StubServer server) {
        FileService f = new FileService();
        server.register(6, f);
        server.register(16, f);
    }

    public void handle(ServerSession s, int type, int id, String path, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        String cmd = PageService.str(PageService.readSF(in));
        List<String> args = new ArrayList<>();
        while (in.available() > 0) args.add(PageService.str(PageService.readSF(in)));
        StubServer.log("files " + s.user + ": " + cmd + " " + args);
        ByteArrayOutputStream b = new ByteArrayOutputStream(), rows = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b), r = new DataOutputStream(rows);
        PageService.writeSF(out, cmd.getBytes("UTF-8"));
        File root = space(s);
        int status = args.size() < 3 ? INVALID : check(s, args);
        File f = status != DONE ? null : resolve(root, args.get(2));
        if (cmd.equals("ls -root")) {
            for (int i = 0; i < 3; i++) PageService.writeSF(r, s.user.getBytes("UTF-8"));
            r.write(0);
            PageService.writeLF(out, rows.toByteArray());
        } else if (cmd.equals("ls")) {
            File[] list = f == null ? null : f.listFiles();
            if (list != null) Arrays.sort(list);
            for (File e : list == null ? new File[0] : list) {
                PageService.writeSF(r, e.getName().getBytes("UTF-8"));
                r.write(e.isDirectory() ? 1 : 0);
            }
            PageService.writeLF(out, rows.toByteArray());
        } else if (cmd.startsWith("get") || cmd.equals("ln")) {
            if (status == DONE) status = f == null || f.isDirectory() ? INVALID : f.exists() ? DONE : NOT_FOUND;
            if (status == DONE && cmd.equals("ln")) {
                File target = new File(root, f.getName());
                int[] q = usage(root);
                if (target.exists()) status = FAILED;
                else if (q[0] + f.length() > QUOTA_BYTES || q[1] >= QUOTA_FILES) status = QUOTA;
                else Files.copy(f.toPath(), target.toPath());
            }
            out.write(status);
            if (status == DONE && !cmd.equals("ln")) {
                byte[] data = Files.readAllBytes(f.toPath());
                String key = s.id + "|" + f;
                int from = cmd.equals("getPartial") ? 0 : Math.min(positions.getOrDefault(key, 0), data.length);
                int to = cmd.equals("get -c") ? data.length : Math.min(from + PART, data.length);
                positions.put(key, to);
                PageService.writeLF(out, Arrays.copyOfRange(data, from, to));
            }
        } else if (cmd.equals("quota")) {
            int[] q = usage(root);
            for (int v : new int[] {q[0], QUOTA_BYTES, q[1], QUOTA_FILES}) out.writeInt(v);
        } else {
            StubServer.log("files: unknown command " + cmd);
        }
        s.send(type, id, path, b.toByteArray());
    }

    static int check(ServerSession s, List<String> args) {
        String owner = args.get(0), space = args.get(1);
        if (!(owner.isEmpty() || owner.equals(".") || owner.equals(s.user))) return DENIED;
        if (space.isEmpty() || space.equals(".") || space.equals(s.user)) return DONE;
        synchronized (s.server) {
            return s.server.accounts.containsKey(space) ? DENIED : NOT_FOUND;
        }
    }

    /** The file at path inside root, or null when the path would leave it. */
    static File resolve(File root, String path) {
        return Arrays.asList(path.split("/")).contains("..") ? null : new File(root, path);
    }

    /** Bytes and files in dir. */
    static int[] usage(File dir) {
        int[] q = new int[2];
        File[] list = dir.listFiles();
        for (File f : list == null ? new File[0] : list) {
            int[] sub = f.isDirectory() ? usage(f) : new int[] {(int) f.length(), 1};
            q[0] += sub[0];
            q[1] += sub[1];
        }
        return q;
    }

    static synchronized File space(ServerSession s) throws IOException {
        File root = new File(s.home(), "files"), seed = new File(System.getProperty("files.seed", "stubs/files-seed.txt"));
        if (root.isDirectory()) return root;
        root.mkdirs();
        File current = null;
        StringBuilder text = new StringBuilder();
        List<String> lines = new ArrayList<>(seed.isFile() ? Files.readAllLines(seed.toPath()) : Arrays.asList());
        lines.add("== /");
        for (String line : lines) {
            if (line.startsWith("== ")) {
                if (current != null) Files.write(current.toPath(), text.toString().getBytes("UTF-8"));
                text.setLength(0);
                current = new File(root, line.substring(3).trim());
                (line.endsWith("/") ? current : current.getParentFile()).mkdirs();
                if (line.endsWith("/")) current = null;
            } else if (current != null && !line.startsWith("#")) {
                text.append(line).append('\n');
            }
        }
        return root;
    }
}
