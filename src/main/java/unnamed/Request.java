package unnamed;

import Main.MORANGE;

/**
 * A fire-and-forget HTTP request: GET, or POST of the parameters when there are some. The reply is dropped.
 */
public class Request implements Runnable {

  private String url;

  private String parameters;

  public Request(String url, String parameters) {
    this.url = url;
    this.parameters = parameters;
  }

  public void send() {
    new Thread(this).start();
  }

  public void run() {
    try {
      new Connection().request(MORANGE.instance.connection.getSessionId(), url, parameters == null ? "GET" : "POST",
                               null, parameters == null ? null : StringUtil.toBytes(parameters), null);
    } catch (Exception e) {
      MORANGE.log("Request " + url + ": " + e);
    }
  }
}
