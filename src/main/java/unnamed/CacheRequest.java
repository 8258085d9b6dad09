package unnamed;

import java.util.Hashtable;

/**
 * Holder for one request's parameters; the tables are kept as passed, with no copy.
 */
public final class CacheRequest
{
  public String title;
  public String name;
  public Hashtable headers;
  public Object body;
  public Hashtable params;
  public ScreenHolder parent;
  public String id;
  public BrowserPage meta;

  public CacheRequest(ScreenHolder parent, String id, BrowserPage meta, String title, String name, Hashtable headers, Object body, Hashtable params)
  {
    this.title = title;
    this.name = name;
    this.headers = headers;
    this.body = body;
    this.params = params;
    this.parent = parent;
    this.id = id;
    this.meta = meta;
  }
}
