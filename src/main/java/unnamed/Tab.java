package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One browser tab: the page it shows, the addresses it went through, and the request in flight.
 * Pages come from the server as ListRecord type 1 replies; images through the HTTP gateway as type
 * 9 replies.
 */
public final class Tab implements ScreenHolder, Runnable {
    /** Not among the open tabs: the home screen's page or a standalone page. */
    public boolean closed;
    public BrowserPage display;
    /** Non-null: the page bytes are kept and handed to the owner screen (the home screen). */
    public byte[] pageData;
    /** A load is owed: it failed, was stopped, or waits for the session. */
    public boolean reloadPendingFlag;
    /** Loading-spinner angle, 0..90. */
    public int angle;

    private final Screen owner;
    private final Vector history = new Vector();
    private int position = -1;
    private boolean loading;
    private String requestId;
    private String pageUrl;
    private boolean pageReset;
    private boolean pageStore;
    private boolean moving;
    private String imageId;
    private ListRecord waiting;

    public Tab(boolean closed, Screen owner) {
        this.closed = closed;
        this.owner = owner;
        display = new BrowserPage(this);
    }

    public final boolean canGoBack() {
        return position > 0;
    }

    public final boolean canGoForward() {
        return position + 1 < history.size();
    }

    /** The previous page; with none, an open tab closes and a closed one shows the home screen. */
    public final void goBack() {
        if (canGoBack()) {
            go(position - 1);
        } else if (!closed) {
            Settings.getInstance().close(this);
        } else {
            Application.instance.mainScreen.show();
        }
    }

    public final void goForward() {
        if (canGoForward())
            go(position + 1);
    }

    private void go(int index) {
        position = index;
        String url = (String)history.elementAt(index);
        byte[] cached = CacheManager.load(url);
        moving = true;
        if (cached != null)
            show(url, cached, true);
        else
            open(url, true);
    }

    public final boolean isLoading() {
        return loading;
    }

    public final synchronized void setLoading(boolean loading) {
        if (this.loading == loading)
            return;
        this.loading = loading;
        if (loading)
            new Thread(this).start();
        display.redraw();
    }

    /** Turns the spinner while loading. */
    public final void run() {
        while (loading) {
            angle = (angle + 10) % 100;
            display.redraw();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        angle = 0;
    }

    public final void show() {
        display.show();
    }

    /** After the page was shown: the tabs menu follows the page titles. */
    public final void reveal() {
        if (!closed)
            BrowserPage.refreshTabsMenu();
    }

    /** Loads the current address again. */
    public final void load() {
        if (position >= 0)
            open((String)history.elementAt(position), true);
    }

    public final void reload(String url, BrowserPage page, boolean notify, boolean reset) {
        if (StringUtil.isEmpty(url)) {
            load();
            return;
        }
        moving = true;
        open(url, reset);
    }

    /** Requests url for this tab; the reply replaces the page. */
    public final void open(String url) {
        open(url, true);
    }

    private void open(String url, boolean reset) {
        ListRecord request = new ListRecord();
        request.type = 1;
        request.params.addElement(url);
        request.params.addElement(null);
        request.params.addElement(new Byte((byte)(Settings.showImages ? 1 : 0)));
        send(request, url, reset, true);
    }

    private void send(ListRecord request, String url, boolean reset, boolean store) {
        Cache cache = Cache.getInstance();
        cache.cancel(this);
        pageUrl = url;
        pageReset = reset;
        pageStore = store;
        if (!MORANGE.instance.connection.isReady()) {
            reloadPendingFlag = true;
            waiting = request;
            cache.waitForSession(this);
            return;
        }
        waiting = null;
        requestId = cache.expect(this);
        setLoading(true);
        MORANGE.instance.connection.sendRequest(requestId, ListRecord.BSI_ID, 0, request, cache);
    }

    /** The session is up: the request that waited for it goes out. */
    public final void resend() {
        if (waiting != null)
            send(waiting, pageUrl, pageReset, pageStore);
    }

    public final void stop() {
        waiting = null;
        Cache.getInstance().cancel(this);
        TransferQueue.cancel(imageId);
        if (loading)
            reloadPendingFlag = true;
        moving = false;
        setLoading(false);
    }

    /** Applies the images the caches hold, then asks the gateway for the others. */
    public final void fetchImages(BrowserPage page) {
        if (page.applyCachedImages())
            return;
        Vector urls = new Vector();
        page.collectUncachedImageUrls(urls);
        if (urls.isEmpty() || !MORANGE.instance.connection.isReady())
            return;
        final ListRecord request = new ListRecord();
        request.type = 9;
        imageId = Cache.getInstance().expect(this);
        request.params.addElement(imageId);
        request.params.addElement(new Byte((byte)0));
        for (int i = 0; i < urls.size(); ++i)
            request.params.addElement(urls.elementAt(i));
        ListRecord.pendingKeys.addElement(imageId);
        byte[] body = new AddressRecord(ListRecord.BSI_ID, new Recordable() {
            public void writeTo(OutputStream out) throws IOException {
                request.write(out);
            }
        }).toBytes();
        ConnectionManager connection = MORANGE.instance.connection;
        TransferQueue.enqueue(new CacheRequest(this, imageId, page, connection.getAddress(), "POST", null, body, null));
    }

    public final boolean submit(BrowserPage page) {
        ListRecord request = new ListRecord();
        request.type = 2;
        request.params.addElement(page);
        send(request, page.resolveUrl(page.requestUrl), true, false);
        return true;
    }

    public final boolean submit(BrowserPage page, String url, String method, boolean reset) {
        page.requestUrl = url;
        page.requestMethod = method;
        if (page.targetUrl == null)
            page.targetUrl = "";
        return submit(page);
    }

    /** A page is shown: it becomes the current history entry; kept bytes go to the owner screen. */
    public final void attach(BrowserPage page, byte[] data) {
        String url = page.getUrl();
        if (!moving && !StringUtil.isEmpty(url)
                && (position < 0 || !url.equals(history.elementAt(position)))) {
            while (history.size() > position + 1)
                history.removeElementAt(history.size() - 1);
            history.addElement(url);
            position = history.size() - 1;
        }
        moving = false;
        reloadPendingFlag = false;
        page.setTitle(page.getPageText());
        MORANGE.instance.addVisitedUrl(url);
        if (data != null) {
            pageData = data;
            if (owner instanceof HomeScreen)
                ((HomeScreen)owner).loadHomepage(page, data);
        }
        if (!closed)
            BrowserPage.refreshTabsMenu();
        if (Settings.showImages)
            fetchImages(page);
    }

    public final void refresh() {
        display.updateLayout();
        display.redraw();
    }

    /** Shows page bytes as this tab's page; reset replaces the items. */
    private void show(String url, byte[] data, boolean reset) {
        try {
            display.loadPage(data, reset, (byte)0);
        } catch (IOException e) {
            MORANGE.log("Page " + url + ": " + e);
        }
    }

    /** Renders url from the page cache; false when it holds no copy. */
    public final boolean showCached(String url) {
        byte[] data = CacheManager.load(url);
        if (data == null)
            return false;
        show(url, data, true);
        return true;
    }

    /** A reply from the server (through Cache). */
    public final void onReply(String id, ListRecord reply) {
        if (reply.type == 9) {
            Vector pairs = new Vector();
            for (int i = 1; i + 1 < reply.items.size(); i += 2) {
                pairs.addElement(reply.items.elementAt(i));
                pairs.addElement(reply.items.elementAt(i + 1));
            }
            display.loadImages(pairs);
            return;
        }
        byte[] data = (byte[])reply.items.firstElement();
        if (pageStore && !StringUtil.isEmpty(pageUrl)) {
            CacheManager.store("0", pageUrl, data);
            CacheManager.evict("0");
        }
        show(pageUrl, data, pageReset);
        setLoading(false);
    }

    public final void onReceived(String id, byte[] data, BrowserPage page) {
        try {
            Cache.getInstance().put(id, new ListRecord().read(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            MORANGE.log("Received " + id + ": " + e);
        }
    }
}
