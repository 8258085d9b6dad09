package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import Main.MORANGE;

/**
 * The session with the server. state: 0 no session, 2 connecting, 1 session up.
 * Frames, both ways and on both transports: u8 type | i32 id | UTF path ("" = none) | i32 length + payload.
 * Type 0 is the session's own control frame; its first payload byte is the operation (OP_*).
 * TCP: frames on a socket to SERVER:TcpPort. HTTP: frames POSTed to SERVER:8080/session, each reply carrying the
 * frames the server kept for the client; polled every POLL_MILLIS.
 */
public class ConnectionManager implements Runnable {

  /** Labels of the transports; the CONNECTION_TYPE pref "1" selects [1], "2" selects [0] (MORANGE.toggleSetting). */
  public static final String[] connectionTypes = {"TCP", "HTTP"};

  static final int OP_LOGIN = 1;
  static final int OP_REPLY = 2;
  static final int OP_PING = 3;
  static final int OP_BYE = 4;
  static final int OP_BANNER = 5;

  private static final int POLL_MILLIS = 3000;

  public int state;

  public String connectionType;

  public ListenerTable listeners = new ListenerTable();

  private MORANGE app;

  private String user;

  private String password;

  private String sessionId;

  /** Counts sessions; a thread whose session is no longer the current one stops. */
  private int generation;

  private boolean httpMode;

  private Thread keepAliveThread;

  private StreamConnection socket;

  private DataOutputStream out;

  /** HTTP: frames waiting for the next POST of the current session. */
  private Vector outgoing = new Vector();

  /** Request id -> the callback (Notifiable) of a pending sendRequest. */
  private Hashtable pending = new Hashtable();

  private Vector banners = new Vector();

  private long lastSent;

  /** The server's refusal of the last login; the next login asks for the credentials again. */
  private String refusal;

  public ConnectionManager(MORANGE app) {
    this.app = app;
    String type = Preferences.get("CONNECTION_TYPE");
    if ("1".equals(type)) {
      connectionType = connectionTypes[1];
    } else if ("2".equals(type)) {
      connectionType = connectionTypes[0];
    } else {
      connectionType = connectionTypes[app.wapOnly || !app.internetOnly && app.defaultUseProxy ? 1 : 0];
    }
  }

  /** Credentials for the next session. */
  public void login(String user, String password) {
    if (!StringUtil.textEquals(user, this.user) || !StringUtil.textEquals(password, this.password)) {
      refusal = null;
    }
    this.user = user;
    this.password = password;
  }

  /** Opens a session with the stored credentials; with none, asks for them first. */
  public void startSession() {
    boolean ask;
    synchronized (this) {
      if (state != 0) {
        return;
      }
      ask = StringUtil.isEmpty(user) || StringUtil.isEmpty(password) || refusal != null;
      if (!ask) {
        generation++;
        state = 2;
        httpMode = connectionType == connectionTypes[1];
        outgoing = new Vector();
        pending.clear();
        new Thread(this).start();
      }
    }
    if (ask) {
      LoginPrompt.ask(user);
    } else {
      MORANGE.homeRefresh();
    }
  }

  /** Re-opens the session with the last credentials (or the signed-in user's). */
  public void connect() {
    if (user == null) {
      login(app.userName, app.password);
    }
    startSession();
  }

  /** Ends the session (the server is told) and closes the transport. */
  public void disconnect() {
    synchronized (this) {
      if (state == 1) {
        sendFrame(0, 0, null, new byte[] {OP_BYE});
      }
      generation++;
      closeSocket();
      notifyAll();
    }
    state = 0;
    sessionId = null;
    app.loginState = 0;
  }

  public boolean isReady() {
    return state == 1 && sessionId != null;
  }

  /** After a failed HTTP request elsewhere: checks the session, which ends if the server is gone. */
  public void reset() {
    if (state == 1) {
      sendFrame(0, 0, null, new byte[] {OP_PING});
    }
  }

  public String getSessionId() {
    return sessionId;
  }

  /** The server's HTTP address for fetches through it. */
  public String getAddress() {
    return "http://" + app.getAppProperty("SERVER") + ":8080/fetch";
  }

  /** Sends msg in a frame; a reply frame with the same id (not 0) goes to callback (a Notifiable). False if nothing was sent. */
  public boolean sendRequest(String path, int type, int id, Message msg, Object callback) {
    if (state != 1) {
      MORANGE.log("not connected, dropped frame " + type);
      return false;
    }
    if (id != 0 && callback != null) {
      pending.put(new Integer(id), callback);
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    try {
      if (msg != null) {
        msg.write(payload);
      }
    } catch (IOException e) {
      MORANGE.log("sendRequest: " + e);
      return false;
    }
    sendFrame(type, id, path, payload.toByteArray());
    return true;
  }

  /** The banner was dismissed: tells the server, and shows the next banner text it sent ("" when none). */
  public void handleBanner(BannerItem b) {
    if (!StringUtil.isEmpty(b.text)) {
      new Request("http://" + app.getAppProperty("SERVER") + ":8080/banner",
                  "u=" + StringUtil.encode(StringUtil.nullToEmpty(user)) + "&b=" + StringUtil.encode(b.text)).send();
    }
    synchronized (banners) {
      b.text = "";
      if (!banners.isEmpty()) {
        b.text = (String) banners.elementAt(0);
        banners.removeElementAt(0);
      }
    }
  }

  private synchronized void sendFrame(int type, int id, String path, byte[] payload) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream frame = new DataOutputStream(bytes);
      frame.writeByte(type);
      frame.writeInt(id);
      frame.writeUTF(StringUtil.nullToEmpty(path));
      frame.writeInt(payload.length);
      frame.write(payload);
      if (httpMode) {
        outgoing.addElement(bytes.toByteArray());
        notifyAll();
      } else if (out != null) {
        out.write(bytes.toByteArray());
        out.flush();
      }
      lastSent = System.currentTimeMillis();
    } catch (IOException e) {
      // the reading thread sees the closed socket and ends the session
      closeSocket();
    }
  }

  private void closeSocket() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
    }
    socket = null;
    out = null;
  }

  private static String digest(String s) {
    long h = 0xcbf29ce484222325L;
    byte[] b = StringUtil.toBytes(s);
    for (int i = 0; i < b.length; i++) {
      h = (h ^ (b[i] & 0xff)) * 0x100000001b3L;
    }
    return Long.toString(h, 16);
  }

  public void run() {
    if (Thread.currentThread() == keepAliveThread) {
      keepAlive();
      return;
    }
    int gen;
    Vector queue;
    synchronized (this) {
      gen = generation;
      queue = outgoing;
    }
    String host = app.getAppProperty("SERVER");
    String message = null;
    try {
      ByteArrayOutputStream login = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(login);
      o.writeByte(OP_LOGIN);
      o.writeUTF(user);
      o.writeBoolean(app.hashedPassword);
      o.writeUTF(app.hashedPassword ? digest(password) : password);
      o.writeUTF(StringUtil.nullToEmpty(app.platformInfo));
      o.writeUTF(connectionType);
      if (httpMode) {
        sendFrame(0, 0, null, login.toByteArray());
        Connection http = new Connection();
        String[] sid = new String[1];
        while (true) {
          byte[] body;
          synchronized (this) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < queue.size(); i++) {
              b.write((byte[]) queue.elementAt(i));
            }
            queue.removeAllElements();
            body = b.toByteArray();
          }
          byte[] reply = (byte[]) http.request(sid[0], "http://" + host + ":8080/session", "POST", null, body, null);
          if (gen != generation) {
            if (queue.isEmpty()) {
              return;
            }
            continue;
          }
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
          boolean going = true;
          while (going && in.available() > 0) {
            going = readFrame(in, gen, sid);
          }
          if (!going) {
            break;
          }
          synchronized (this) {
            if (queue.isEmpty() && gen == generation) {
              wait(POLL_MILLIS);
            }
          }
        }
      } else {
        StreamConnection s = (StreamConnection) Connector.open("socket://" + host + ":" + app.tcpPort);
        DataInputStream in = s.openDataInputStream();
        synchronized (this) {
          if (gen != generation) {
            s.close();
            return;
          }
          socket = s;
          out = s.openDataOutputStream();
        }
        sendFrame(0, 0, null, login.toByteArray());
        while (readFrame(in, gen, new String[1])) {
        }
      }
      message = refusal;
    } catch (Exception e) {
      if (gen == generation) MORANGE.log("session: " + e);
      message = refusal != null ? refusal : Localization.translate("Unable to connect to server.") + " "
          + Localization.translate("Please check network connection.");
    }
    boolean wasUp;
    synchronized (this) {
      if (gen != generation) {
        return;
      }
      generation++;
      closeSocket();
      notifyAll();
      wasUp = state == 1;
      state = 0;
      sessionId = null;
    }
    app.loginState = 0;
    if (!wasUp) {
      app.loginAttempts++;
    }
    app.pauseComponents();
    MORANGE.homeRefresh();
    if (message != null) {
      DataUtil.showMessage(Application.instance.notifier, message, true);
    }
  }

  /** Reads and handles one frame; false when the session is over. The session id goes to sid[0]. */
  private boolean readFrame(DataInputStream in, int gen, String[] sid) throws IOException {
    int type = in.readUnsignedByte();
    int id = in.readInt();
    String path = in.readUTF();
    byte[] payload = new byte[in.readInt()];
    in.readFully(payload);
    if (gen != generation) {
      return false;
    }
    if (type == 0) {
      return control(payload, gen, sid);
    }
    Vector targets;
    Object callback = id != 0 ? pending.remove(new Integer(id)) : null;
    if (callback != null) {
      targets = new Vector();
      targets.addElement(callback);
    } else {
      targets = listeners.get(type);
    }
    for (int i = 0; i < targets.size(); i++) {
      Notifiable l = (Notifiable) targets.elementAt(i);
      try {
        l.onNotify(path, l.parseData(type, new ByteArrayInputStream(payload)));
      } catch (Exception e) {
        MORANGE.log("frame " + type + ": " + e);
      }
    }
    return true;
  }

  private boolean control(byte[] payload, int gen, String[] sid) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
    switch (in.read()) {
      case OP_REPLY:
        if (in.read() != 0) {
          refusal = in.readUTF();
          return false;
        }
        sid[0] = in.readUTF();
        synchronized (this) {
          if (gen != generation) {
            return false;
          }
          sessionId = sid[0];
          state = 1;
        }
        up();
        break;
      case OP_BANNER:
        String text = in.readUTF();
        synchronized (banners) {
          if (!banners.contains(text) && (BannerFactory.item == null || !text.equals(BannerFactory.item.text))) {
            banners.addElement(text);
          }
        }
        if (BannerFactory.item != null && StringUtil.isEmpty(BannerFactory.item.text)) {
          handleBanner(BannerFactory.item);
        }
        break;
      case OP_BYE:
        return false;
      default:
        break;
    }
    return true;
  }

  private void up() {
    app.loginState = 1;
    app.loginAttempts = 0;
    app.userName = user;
    app.password = password;
    Preferences.set("LAST_USER", user);
    Preferences.set("PASSWORD_" + user, password);
    if (!httpMode) {
      keepAliveThread = new Thread(this);
      keepAliveThread.start();
    }
    app.activateComponents();
    app.resumeComponents();
    MORANGE.homeRefresh();
    MORANGE.homeUpdate();
    Session.resume();
  }

  /** TCP: a ping after keepAliveMillis without sending. */
  private synchronized void keepAlive() {
    int gen = generation;
    while (gen == generation && state == 1) {
      long idle = System.currentTimeMillis() - lastSent;
      try {
        if (idle >= app.keepAliveMillis) {
          sendFrame(0, 0, null, new byte[] {OP_PING});
        } else {
          wait(app.keepAliveMillis - idle);
        }
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
