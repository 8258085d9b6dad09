// Stands in for the service's file space (session frame types 6 and 16, as the client's FileResponse reads and
// writes them). Each user has a folder <data>/home/<user>/files, seeded on first use from stubs/files-seed.txt
// (or the file named by the system property files.seed). Requests: S(command) then S(argument)...; the arguments
// are owner ("." = the user), space (the user's own space is named after the user) and path. Replies go back
// with the request's frame type, id and path:
//   ls -root               I32 len { S(space) S(owner) S(ownerName) U8 0 (no label: "MoSpace") }
//   ls o s path            I32 len { S(name) U8 kind (1 folder, 0 file) ... } (nothing for a missing folder)
//   getPartial o s path    U8 status [0: I32 len + the first PART bytes]
//   getPartial -c o s path U8 status [0: the next PART bytes after the last part sent of that file]
//   get -c o s path        U8 status [0: the rest of the file after the last part sent (all of it if none)]
//   ln o s path            U8 status: copies the file into the root of the user's space, within the quota
//   quota                  I32 bytes used, I32 byte quota, I32 files, I32 file quota
// Status codes: 0 Done, 1 Invalid file, 2 Not found, 3 Denied, 4 Failed, 5 Quota exceeded.
// S is the client's length field: one byte below 0x80, else 4 bytes big-endian with the top bit set.
package stubserver;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

public class FileService implements FrameHandler {
    static final int PART = 64;
    static final int QUOTA_BYTES = 64 * 1024;
    static final int QUOTA_FILES = 50;
    static final int DONE = 0, INVALID = 1, NOT_FOUND = 2, DENIED = 3, FAILED = 4, QUOTA = 5;

    /** Where the last part of each file ended, per session and file. */
    final Map<String, Integer> positions = new HashMap<>();

    public static void install(StubServer server) {
        FileService f = new FileService();
        server.register(6, f);
        server.register(16, f);
    }

    public void handle(ServerSession s, int type, int id, String path, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        String cmd = readString(in);
        List<String> args = new ArrayList<>();
        while (in.available() > 0) args.add(readString(in));
        StubServer.log("files " + s.user + ": " + cmd + " " + args);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        writeString(out, cmd);
        File root = space(s);
        switch (cmd) {
            case "ls -root":
                ByteArrayOutputStream rows = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(rows);
                writeString(r, s.user);
                writeString(r, s.user);
                writeString(r, s.user);
                r.write(0);
                block(out, rows.toByteArray());
                break;
            case "ls":
                rows = new ByteArrayOutputStream();
                r = new DataOutputStream(rows);
                File dir = args.size() < 3 || check(s, args) != DONE ? null : resolve(root, args.get(2));
                File[] list = dir == null ? null : dir.listFiles();
                if (list != null) {
                    Arrays.sort(list);
                    for (File f : list) {
                        writeString(r, f.getName());
                        r.write(f.isDirectory() ? 1 : 0);
                    }
                }
                block(out, rows.toByteArray());
                break;
            case "getPartial":
            case "getPartial -c":
            case "get -c":
                int status = args.size() < 3 ? INVALID : check(s, args);
                File f = status == DONE ? resolve(root, args.get(2)) : null;
                if (status == DONE) status = f == null ? INVALID : !f.exists() ? NOT_FOUND : f.isDirectory() ? INVALID : DONE;
                out.write(status);
                if (status == DONE) {
                    byte[] data = Files.readAllBytes(f.toPath());
                    String key = s.id + "|" + f.getPath();
                    int from = cmd.equals("getPartial") ? 0 : Math.min(positions.getOrDefault(key, 0), data.length);
                    int to = cmd.equals("get -c") ? data.length : Math.min(from + PART, data.length);
                    positions.put(key, to);
                    block(out, Arrays.copyOfRange(data, from, to));
                }
                break;
            case "ln":
                status = args.size() < 3 ? INVALID : check(s, args);
                f = status == DONE ? resolve(root, args.get(2)) : null;
                if (status == DONE) status = f == null ? INVALID : !f.exists() ? NOT_FOUND : f.isDirectory() ? INVALID : DONE;
                if (status == DONE) {
                    File target = new File(root, f.getName());
                    int[] q = usage(root);
                    if (target.exists()) status = FAILED;
                    else if (q[0] + f.length() > QUOTA_BYTES || q[1] + 1 > QUOTA_FILES) status = QUOTA;
                    else Files.copy(f.toPath(), target.toPath());
                }
                out.write(status);
                break;
            case "quota":
                int[] q = usage(root);
                out.writeInt(q[0]);
                out.writeInt(QUOTA_BYTES);
                out.writeInt(q[1]);
                out.writeInt(QUOTA_FILES);
                break;
            default:
                StubServer.log("files: unknown command " + cmd);
        }
        s.send(type, id, path, b.toByteArray());
    }

    /** Only the user's own space is open: another account's space is denied, any other space not found. */
    static int check(ServerSession s, List<String> args) {
        String owner = args.get(0), space = args.get(1);
        if (!(owner.isEmpty() || owner.equals(".") || owner.equals(s.user))) return DENIED;
        if (space.isEmpty() || space.equals(".") || space.equals(s.user)) return DONE;
        synchronized (s.server) {
            return s.server.accounts.containsKey(space) ? DENIED : NOT_FOUND;
        }
    }

    /** The file at path inside root, or null when the path leaves it. */
    static File resolve(File root, String path) {
        for (String part : path.split("/")) if (part.equals("..")) return null;
        return new File(root, path);
    }

    /** Bytes and files in the space. */
    static int[] usage(File dir) {
        int[] q = new int[2];
        File[] list = dir.listFiles();
        for (File f : list == null ? new File[0] : list) {
            if (f.isDirectory()) {
                int[] sub = usage(f);
                q[0] += sub[0];
                q[1] += sub[1];
            } else {
                q[0] += (int) f.length();
                q[1]++;
            }
        }
        return q;
    }

    /** The user's space, seeded when first used. */
    static synchronized File space(ServerSession s) throws IOException {
        File root = new File(s.home(), "files");
        if (root.isDirectory()) return root;
        root.mkdirs();
        File seed = new File(System.getProperty("files.seed", "stubs/files-seed.txt"));
        if (!seed.isFile()) {
            StubServer.log("files: no seed " + seed.getAbsolutePath());
            return root;
        }
        File current = null;
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(seed.toPath())) {
            if (line.startsWith("#")) continue;
            if (line.startsWith("== ")) {
                write(current, text);
                String p = line.substring(3).trim();
                current = new File(root, p);
                if (p.endsWith("/")) {
                    current.mkdirs();
                    current = null;
                }
            } else if (current != null) {
                text.append(line).append('\n');
            }
        }
        write(current, text);
        return root;
    }

    private static void write(File f, StringBuilder text) throws IOException {
        if (f != null) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.toString().getBytes("UTF-8"));
        }
        text.setLength(0);
    }

    static String readString(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        if ((n & 0x80) != 0) n = ((n & 0x7F) << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        if (b.length < 0x80) out.write(b.length);
        else out.writeInt(b.length | 0x80000000);
        out.write(b);
    }

    static void block(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }
}
