package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import Main.MORANGE;
import stubserver.StubServer;

/**
 * Starts the server stand-in in this JVM: HTTP on port 8080 (the client fixes it) of the first loopback address
 * 127.0.0.x where that port is free, TCP on a free port there, a fresh data directory. Give the client
 * SERVER = host and TcpPort = tcpPort (props()).
 */
public class ServerHarness {

  public final StubServer server;

  public final int tcpPort;

  public final File dataDir;

  public final String host;

  public ServerHarness() throws IOException {
    this(null);
  }

  /** banners: lines of banner texts the server sends after each login, or null. */
  public ServerHarness(String banners) throws IOException {
    dataDir = Files.createTempDirectory("stubserver").toFile();
    if (banners != null) {
      Files.write(new File(dataDir, "banners.txt").toPath(), banners.getBytes("UTF-8"));
    }
    for (int i = 1; ; i++) {
      InetAddress a = InetAddress.getByName("127.0.0." + i);
      if (free(a, 8080) || i == 20) {
        host = a.getHostAddress();
        ServerSocket s = new ServerSocket(0, 1, a);
        tcpPort = s.getLocalPort();
        s.close();
        server = new StubServer(8080, tcpPort, dataDir);
        server.address = a;
        break;
      }
    }
    server.start();
  }

  public static int freePort() throws IOException {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  private static boolean free(InetAddress a, int port) {
    try {
      new ServerSocket(port, 1, a).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** The client's app properties for this server. */
  public Map<String, String> props() {
    Map<String, String> p = new LinkedHashMap<String, String>();
    p.put("SERVER", host);
    p.put("TcpPort", String.valueOf(tcpPort));
    return p;
  }

  /**
   * Starts the MIDlet as user (an account made here) with more properties (name, value, ...) and waits for
   * the session, or for the offline sign-in of a DefaultOffline start.
   */
  public MORANGE start(String user, String password, String... more) throws Exception {
    server.addAccount(user, password);
    Map<String, String> p = props();
    p.put("USERNAME", user);
    p.put("PASSWORD", password);
    for (int i = 0; i < more.length; i += 2) {
      p.put(more[i], more[i + 1]);
    }
    MORANGE app = EmulatorHarness.start(p);
    if (!EmulatorHarness.waitFor(() -> app.connection.isReady() || app.offline, 15000)) {
      throw new IllegalStateException("no session");
    }
    return app;
  }

  /** Logs in again if the session is gone and waits until it is up on both sides. */
  public void loggedIn() {
    MORANGE app = MORANGE.instance;
    if (app.connection.state != 1) {
      app.login(app.userName, app.password, true);
    }
    if (!EmulatorHarness.waitFor(() -> app.connection.isReady() && server.findSession(app.userName) != null, 15000)) {
      throw new IllegalStateException("no session");
    }
  }

  public void stop() {
    server.stop();
    delete(dataDir);
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        delete(c);
      }
    }
    f.delete();
  }
}
