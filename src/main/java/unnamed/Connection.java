/*
 * Sends one HTTP request and either returns the open response stream or reads the whole body into
 * a byte array. The URL gets the query parameters, then the method, session header and extra
 * headers are set and the body is written. Another thread's cancel sets the flag and closes the
 * connection, and checkCancelled between steps turns that into an InterruptedIOException, which
 * request returns as null. The connection and stream sit in fields so finish and cancel can close
 * them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request at a time. The session id travels in the "X-Session" header.
 */
public class Connection {

  /** true: request returns the open InputStream (closed by finish); false: the whole body as byte[]. */
  public boolean streaming;

  /** Set by cancel: request then returns null instead of failing, so the caller does not send it again. */
  public boolean cancelled;

  private HttpConnection http;

  private InputStream input;

  public Object request(String sid, String host, String path, String method, Hashtable headers, byte[] body,
                        Hashtable params) throws IOException {
    return request(sid, "http://" + host + path, method, headers, body, params);
  }

  public Object request(String sid, String url, String method, Hashtable headers, Object body, Hashtable params)
      throws IOException {
    cancelled = false;
    if (params != null && !params.isEmpty()) {
      StringBuffer query = new StringBuffer(url);
      char sep = url.indexOf('?') < 0 ? '?' : '&';
      for (Enumeration e = params.keys(); e.hasMoreElements(); sep = '&') {
        String key = e.nextElement().toString();
        query.append(sep).append(StringUtil.encode(key)).append('=')
            .append(StringUtil.encode(params.get(key).toString()));
      }
      url = query.toString();
    }
    boolean keepOpen = false;
    try {
      http = (HttpConnection) Connector.open(url);
      http.setRequestMethod(StringUtil.isEmpty(method) ? HttpConnection.GET : method);
      if (sid != null) {
        http.setRequestProperty("X-Session", sid);
      }
      if (headers != null) {
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
          String key = e.nextElement().toString();
          http.setRequestProperty(key, headers.get(key).toString());
        }
      }
      if (body != null) {
        // A body that is not a byte[] is sent as its toString text, and Content-Length is the
        // length of those converted bytes.
        byte[] data = body instanceof byte[] ? (byte[]) body : StringUtil.toBytes(body.toString());
        http.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream out = http.openOutputStream();
        out.write(data);
        out.close();
      }
      checkCancelled();
      int code = http.getResponseCode();
      // Every code but 200 fails, other 2xx codes included.
      if (code != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " " + url);
      }
      input = http.openInputStream();
      checkCancelled();
      if (streaming) {
        // Skips the finally's finish; the caller owns the stream and must call finish.
        keepOpen = true;
        return input;
      }
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = input.read(buffer)) > 0) {
        result.write(buffer, 0, n);
        checkCancelled();
      }
      return result.toByteArray();
    } catch (IOException e) {
      if (cancelled) {
        return null;
      }
      throw e;
    } finally {
      if (!keepOpen) {
        finish();
      }
    }
  }

  private void checkCancelled() throws IOException {
    if (cancelled) {
      throw new InterruptedIOException("cancelled");
    }
  }

  /** Called from another thread: stops the request under way. */
  public void cancel() {
    cancelled = true;
    finish();
  }

  /** Closes the stream and connection left open by a streaming request. */
  public synchronized void finish() {
    try {
      if (input != null) {
        input.close();
      }
      if (http != null) {
        http.close();
      }
    } catch (IOException e) {
    }
    input = null;
    http = null;
  }
}
