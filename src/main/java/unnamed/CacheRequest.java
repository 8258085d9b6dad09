/*
 * Holds the parts of one request (URL, method, headers, body and parameters) together with its
 * screen holder, id and page. It only stores the constructor's values in public fields.
 */
package unnamed;

import java.util.Hashtable;

public final class CacheRequest
{
  public String url;
  public String method;
  public Hashtable headers;
  public Object body;
  public Hashtable params;
  public ScreenHolder parent;
  public String id;
  public BrowserPage meta;

  public CacheRequest(ScreenHolder parent, String id, BrowserPage meta, String url, String method, Hashtable headers, Object body, Hashtable params)
  {
    this.url = url;
    this.method = method;
    this.headers = headers;
    this.body = body;
    this.params = params;
    this.parent = parent;
    this.id = id;
    this.meta = meta;
  }
}
