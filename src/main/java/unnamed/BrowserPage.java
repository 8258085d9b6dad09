/*
 * Backs one browser tab's page screen: it loads a serialized page into items, builds the options
 * menu from tab state and settings, and routes commands and their answers. Images flow in three
 * steps: collectUncachedImageUrls gathers URLs missing from CacheManager, applyCachedImages and
 * onResult turn cached data into Image objects, and loadImages pushes images or packed sizes into
 * ImageItem and ButtonItem items, recursing through buttons' extraItems. Form submission is split
 * in two: submitForm records the request URL, method, form id and pressed item in fields, and
 * writeSubmit later serializes and clears them. Tab switches from the Tabs menu, left/right keys
 * or taps on the icon strip all go through one static ActionDispatcher, whose results return to
 * onResult.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class BrowserPage extends Screen implements ChangeListener, ResultListener, ImageHost {
    /**
     * Commands and menus are static, so every page shares the same instances; handleCommand tells
     * them apart by identity, not by label.
     */
    public static final Command openInTabCommand = new Command(Localization.translate("Open in tab"), Command.SCREEN, 0);
    public static final Command refreshCommand = new Command(Localization.translate("Refresh"), Command.SCREEN, 1);
    public static final Command stopCommand = new Command(Localization.translate("Stop"), Command.SCREEN, 1);
    public static final Command closeCommand = new Command(Localization.translate("Close"), Command.SCREEN, 2);
    public static final Command homeScreenCommand;
    public static final Command homepageCommand = new Command(Localization.translate("Homepage"), Command.SCREEN, 3);
    public static final Command separatorCommand;
    public static final MenuCommand shareMenu;
    public static final Command emailCommand;
    public static final Command mmsCommand;
    public static final Command copyPageUrlCommand;
    public static final MenuCommand tabsMenu;
    public static final MenuCommand moreMenu;
    public static final Command addBookmarkCommand;
    public static final Command goForwardCommand;
    public static final Command enterAddressCommand;
    public static final Command fetchImagesCommand;
    public static final MenuCommand imagesToggleCommand;
    public static final MenuCommand openInTabToggleCommand;
    static{
        // Priorities are offsets from backCommand's priority: Home screen at -101, the separator
        // at -100, and Share, Tabs and More one, two and three above the separator, so these
        // entries keep a fixed order around the back command.
        homeScreenCommand = new Command(Localization.translate("Home screen"), Command.SCREEN, backCommand.getPriority() - 101);

        separatorCommand = new Command("-", Command.SCREEN, backCommand.getPriority() - 100);

        shareMenu = new MenuCommand(0, Localization.translate("Share"), Command.SCREEN, separatorCommand.getPriority() + 1, null);

        // Within the Share submenu the priorities order the entries as Email (10), MMS (11), then
        // Copy page URL (20).
        emailCommand = new Command(Localization.translate("Email"), Command.SCREEN, 10);

        mmsCommand = new Command(Localization.translate("MMS"), Command.SCREEN, 11);

        copyPageUrlCommand = new Command(Localization.translate("Copy page URL"), Command.SCREEN, 20);

        tabsMenu = new MenuCommand(0, Localization.translate("Tabs"), Command.SCREEN, separatorCommand.getPriority() + 2, null);

        moreMenu = new MenuCommand(0, Localization.translate("More"), Command.SCREEN, separatorCommand.getPriority() + 3, null);

        // Within the More submenu the priorities run 0, 10, 20, 30, 40, 41: bookmark, forward,
        // address, fetch images, then the two toggles.
        addBookmarkCommand = new Command(Localization.translate("Add bookmark"), Command.SCREEN, 0);

        goForwardCommand = new Command(Localization.translate("Go forward"), Command.SCREEN, 10);

        enterAddressCommand = new Command(Localization.translate("Enter address"), Command.SCREEN, 20);

        fetchImagesCommand = new Command(Localization.translate("Fetch images"), "", Command.SCREEN, 30);

        // The two toggles start with empty labels; updateImagesLabel and updateOpenInTabLabel
        // write the text from the current settings.
        imagesToggleCommand = new MenuCommand(0, "", Command.SCREEN, 40, null);

        openInTabToggleCommand = new MenuCommand(0, "", Command.SCREEN, 41, null);
    }
    /**
     * Owning tab; most methods dereference it without a null check, so a page is expected to be
     * built with a non-null tab.
     */
    public Tab tab;
    public String pageTitle;
    /**
     * While true, the background turns black and the loading bar reads "Loading images" instead of
     * "Loading".
     */
    public boolean loadingImages = false;
    /**
     * One dispatcher for all pages; onResult compares the incoming action against it to separate
     * these results from those handled by Screen.
     */
    private static final ActionDispatcher dispatcher;
    /**
     * When set, paintOverlay draws the splash image centred on every repaint.
     */
    public static boolean showLogo;
    static{
        dispatcher = new ActionDispatcher();

        showLogo = false;
    }
    /**
     * Only onTabHidden synchronizes on this object.
     */
    private Object lock = new Object();
    /**
     * Set by markReload and cleared only by a loadPage call with reset, so a deferred load keeps
     * being attempted in onStart until a full page arrives.
     */
    private boolean reloadPending = false;
    /**
     * Submission fields below are filled by submitForm or set directly, and writeSubmit consumes
     * and clears them.
     */
    public String formEnctype;
    /**
     * writeSubmit sends an upload in this order of preference: pendingUpload, then
     * pendingUploadData with a non-empty pendingUploadName, otherwise the form items.
     */
    public ImageItem pendingUpload;
    public String pendingUploadName;
    public byte[] pendingUploadData;
    /**
     * Holds the submitting item's form id, or "" when it has none; isSubmittable keeps items whose
     * formId contains it, so an empty value matches every item.
     */
    public String targetUrl;
    public String requestUrl;
    public String requestMethod;
    /**
     * The item that triggered the submission; among Selectable items only this one is written or
     * encoded.
     */
    public Item submitItem;

    public BrowserPage(Tab tab) {
        // Starts with an empty title; getPageText falls back to the URL while the title is empty.
        super("", null, false);
        this.tab = tab;
    }

    /**
     * False when there is no tab or the tab has been closed.
     */
    public final boolean isTabOpen() {
        if (tab == null || tab.closed)
            return false;
        return true;
    }

    /**
     * Rebuilds the Tabs submenu from the settings' tab list, one entry per tab with its index as
     * priority and the Tab as tag, so handleCommand can dispatch a switch; locking tabsMenu keeps
     * concurrent rebuilds from interleaving.
     */
    public static void refreshTabsMenu() {
        synchronized(tabsMenu) {
            tabsMenu.clearSubCommands();
            Vector tabList = Settings.getInstance().tabs;
            for (int i = 0; i < tabList.size(); ++i) {
                Tab t = (Tab)tabList.elementAt(i);
                String tabTitle = t.display.getPageText();
                tabsMenu.addSubCommand(new MenuCommand(0, tabTitle,
                        Command.SCREEN, i, t));
            }
        }
    }

    public static void updateImagesLabel() {
        // Produces text such as "Images: On", translating the word and the state separately.
        imagesToggleCommand.label = Localization.translate("Images")
                + ": " + Localization.translate(Settings.showImages ? "On" : "Off");
    }

    /**
     * Flips the flag and persists it as "1" or "0"; the label is not touched here, so
     * handleCommand calls updateImagesLabel right after.
     */
    public static void toggleImages() {
        Settings.showImages = !Settings.showImages;
        Preferences.set("WEB_SHOW_IMAGES", Settings.showImages ? "1" : "0");
    }

    public static void updateOpenInTabLabel() {
        openInTabToggleCommand.label = Localization.translate("Open in tab")
                + ": " + Localization.translate(Settings.openInTab ? "Always" : "Normal");
    }

    /**
     * Same pattern as toggleImages, persisted under its own key; updateOpenInTabLabel must follow
     * to keep the menu text in step.
     */
    public static void toggleOpenInTab() {
        Settings.openInTab = !Settings.openInTab;
        Preferences.set("WEB_ALWAYS_OPEN_IN_TAB", Settings.openInTab ? "1" : "0");
    }

    public final String getPageText() {
        // When the screen's own text is absent, StringUtil.orDefault supplies the URL for an open
        // tab, or a single space for a closed or missing tab.
        return StringUtil.orDefault(super.getPageText(), tab != null && !tab.closed ? getUrl() : " ");
    }

    /**
     * Yields the focused item's href only when it is a plain link: form fields, images that belong
     * to a form and items without an href yield null; buildMenu uses it to decide whether Open in
     * tab is offered.
     */
    private String getCurrentLinkUrl() {
        Item current = getFocusedItem();
        if (current == null || (current instanceof FormField))
            return null;
        if (current instanceof ImageItem && !StringUtil.isEmpty(current.formId))
            return null;
        if (!StringUtil.isEmpty(current.href))
            return current.href;
        return null;
    }

    /**
     * Share and More are cleared and refilled on every call so they reflect the current settings
     * and tab state; a closed tab gets only Stop or Refresh, the separator, and Home screen when
     * the home screen setting is off.
     */
    public final void buildMenu(Vector menuItems) {
        shareMenu.clearSubCommands();
        moreMenu.clearSubCommands();
        if (tab.canGoForward())
            moreMenu.addSubCommand(goForwardCommand);
        if (!tab.closed) {
            if (!StringUtil.isEmpty(getCurrentLinkUrl()))
                addMenuItem(menuItems, openInTabCommand);
            addMenuItem(menuItems, homepageCommand);
            shareMenu.addSubCommand(copyPageUrlCommand);
            // Email and MMS appear only when their services are available, so handleCommand still
            // re-checks the email interface before use.
            if (Registry.lookup("EmailInterface") != null)
                shareMenu.addSubCommand(emailCommand);
            if (MmsSupport.isSupported())
                shareMenu.addSubCommand(mmsCommand);
            if (!StringUtil.isEmpty(getUrl()))
                moreMenu.addSubCommand(addBookmarkCommand);
            if (!Settings.hideAddressBar)
                moreMenu.addSubCommand(enterAddressCommand);
            // Fetch images is offered only while automatic image display is off.
            if (!Settings.showImages)
                moreMenu.addSubCommand(fetchImagesCommand);
            moreMenu.addSubCommand(imagesToggleCommand);
            moreMenu.addSubCommand(openInTabToggleCommand);
            addMenuItem(menuItems, shareMenu);
            addMenuItem(menuItems, moreMenu);
        }

        // Stop and Refresh are exclusive: a loading tab shows Stop, any other shows Refresh.
        if (tab.isLoading())
            addMenuItem(menuItems, stopCommand);
        else
            addMenuItem(menuItems, refreshCommand);
        addMenuItem(menuItems, separatorCommand);
        if (!tab.closed)
            addMenuItem(menuItems, tabsMenu);
        // Closing applies to open tabs; for a closed tab the Home screen entry plays that role
        // unless the home screen is already shown.
        if (tab.closed) {
            if (!Settings.showHomeScreen)
                addMenuItem(menuItems, homeScreenCommand);
        } else {
            addMenuItem(menuItems, closeCommand);
        }
    }

    public final String getLeftSoftLabel() {
        // Shows Refresh on the left soft key under the same condition that handleLeftSoft reloads,
        // so the two methods must keep matching tests.
        if (tab.closed && Settings.showHomeScreen)
            return refreshCommand.getLabel();
        return null;
    }

    public final boolean handleLeftSoft() {
        if (tab.closed && Settings.showHomeScreen) {
            reload();
            return true;
        }
        return false;
    }

    public final void onTabHidden() {
        // Clears the loading state under lock so the loading bar stops drawing; an open tab also
        // gets a fresh layout.
        synchronized (lock) {
            tab.setLoading(false);
            if (!tab.closed)
                updateLayout();
        }
    }

    private void goBack() {
        // Relayout is skipped for a closed tab, as in onTabHidden.
        tab.goBack();
        if (!tab.closed)
            updateLayout();
    }

    public final void onTabShown() {
        // The tab becomes the current tab only when it is open and the notifier is the screen on
        // display; reveal runs whenever the notifier is not a SettingsScreen.
        if (!tab.closed && Application.instance.notifier == Application.instance.currentScreen()) {
            tab.show();
            Settings.getInstance().currentTab = tab;
        }
        if (!(Application.instance.notifier instanceof SettingsScreen))
            tab.reveal();
    }

    public final void markReload() {
        // Defers a load to the next onStart instead of loading now.
        reloadPending = true;
    }

    public final void onStart() {
        super.onStart();
        // A deferred load runs only when the page has no items, the tab is idle and markReload was
        // called, so a page with content is not reloaded by being shown.
        if (items.isEmpty() && !tab.isLoading() && reloadPending)
            tab.load();
    }

    public final void onPressed(byte state) {
        // Holding the items lock while setting every item's state and redrawing keeps the loop
        // from racing with loadPage, which writes the same field.
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i)
                ((Item)items.elementAt(i)).state = state;
            redraw();
        }
    }

    /**
     * Synchronized so two page loads cannot interleave; null or empty data returns at once,
     * leaving the current page as it is.
     */
    public final synchronized void loadPage(byte[] data, boolean reset, byte flags) throws IOException {
        if (data == null || data.length == 0)
            return;
        long startTime = System.currentTimeMillis();
        System.gc();
        InputStream in = DataUtil.wrapStream(new ByteArrayInputStream(data));
        // The page is unlocked before loadStream replaces its content; loadImages follows the same
        // unlock-then-relock pattern.
        setLocked(false);
        System.gc();
        loadStream(in, reset);
        in.close();
        // The data handed to tab.attach becomes null when the tab holds no page data.
        if (tab.pageData == null)
            data = null;
        // A flags value of 1 also shows the "Loading" message; every item then takes flags as its
        // state, and WrappedText items also get bit 0x20.
        if (flags == 1)
            showMessage(Localization.translate("Loading"));
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                Item item = (Item)items.elementAt(i);
                if (item instanceof WrappedText)
                    ((WrappedText)item).flags |= 0x20;
                item.state = flags;
            }
        }
        // A URL containing '#' is passed whole to cacheLinkTarget.
        if (StringUtil.nullToEmpty(getUrl()).indexOf('#') >= 0) {
            cacheLinkTarget(getUrl());
        }
        // Logs load time, item count and URL, e.g. "42ms. 130 items: " followed by the URL.
        MORANGE.instance.console.log((System.currentTimeMillis() - startTime)
                + "ms. " + items.size() + " items: "
                + getUrl());
        updateLayout(true, false);
        // Calls Screen's updateLayout directly, bypassing this class's override, so loading a page
        // does not delete its cached copy even when the layout is dirty.
        super.updateLayout();
        tab.attach(this, data);
        // Only a resetting load satisfies a pending reload; other loads leave markReload in
        // effect.
        if (reset)
            reloadPending = false;
    }

    public final void reload() {
        // Reloads the current URL into this page, passing the vibration setting and true.
        tab.reload(getUrl(), this, MORANGE.vibrationEnabled, true);
    }

    public final void composeMms(String subject, String attachments, String recipientCandidate) {
        // The recipient defaults to the subject argument when the candidate is empty; the prompt
        // carries mmsCommand so onPropertyChanged treats its answer as the MMS recipient.
        String recipient = StringUtil.orDefault(recipientCandidate, subject);
        new TextPrompt(Localization.translate("MMS Recipient"), recipient, 100, TextField.PHONENUMBER, mmsCommand).show(this);
    }

    /**
     * True when at least one of the two strings is non-empty.
     */
    public final boolean hasAnyText(String a, String b) {
        if (StringUtil.isEmpty(a) && StringUtil.isEmpty(b))
            return false;
        return true;
    }

    public final void chooseMmsRecipient(String recipient) {
        ContactInterface contact = (ContactInterface)Registry.lookup("ContactInterface");
        // With no recipient, the contact interface gets the first chance; only if it is missing or
        // attach returns false does the recipient prompt appear.
        if (StringUtil.isEmpty(recipient) && contact != null) {
            if (contact.attach(this))
                return;
        }
        composeMms(null, null, recipient);
    }

    /**
     * Returns true for every recognised command, including MenuCommands that match none of the
     * inner cases; false only for commands that are neither known here nor MenuCommands, leaving
     * them to the caller.
     */
    public final boolean handleCommand(Command command) {
        if (command == refreshCommand) {
            // Refresh reloads only when the tab flags a pending reload or the page reports it can
            // reload.
            if (tab.reloadPendingFlag || canReload())
                reload();
        } else if (command == stopCommand) {
            tab.stop();
        } else if (command == openInTabCommand) {
            // The focused link is resolved against the page URL before opening; false is passed as
            // the second argument.
            Settings.getInstance().open(resolveUrl(getCurrentLinkUrl()), false);
        } else if (command == enterAddressCommand) {
            // The URL prompt carries no command, so its answer reaches onPropertyChanged's else
            // branch, which starts a PageLoader for the entered key.
            new TextPrompt(Localization.translate("Please input a URL:"), getUrl(), 5000, TextField.URL | TextField.NON_PREDICTIVE).show(this);
        } else if (command == copyPageUrlCommand) {
            TextPrompt.copyText(getUrl());
        } else if (command == imagesToggleCommand) {
            toggleImages();
            updateImagesLabel();
        } else if (command == openInTabToggleCommand) {
            toggleOpenInTab();
            updateOpenInTabLabel();
        } else if (command == goForwardCommand || command == backCommand) {
            if (command == backCommand) goBack(); else tab.goForward();
        } else if (command == homepageCommand) {
            tab.show();
            Application.instance.navigate(Settings.getInstance(), 2);
        } else if (command == emailCommand) {
            EmailInterface email = (EmailInterface)Registry.lookup("EmailInterface");
            if (email != null) {
                // Mail body is the title plus a blank line and the URL, unless the title already
                // equals the URL, e.g. when getPageText fell back to it.
                String body = getPageText()
                        + (StringUtil.textEquals(getPageText(), getUrl()) ? "" : "\n\n" + getUrl());
                email.compose(null, null, Localization.translate("Check this out"), body, null, null, false);
            }
        } else if (command == mmsCommand) {
            chooseMmsRecipient(null);
        } else if (command == addBookmarkCommand) {
            // The bookmark stores URL, title, owner id, icon and the current time in milliseconds.
            new BookmarkDialog().add(new Bookmark(getUrl(), getPageText(), ownerId, icon, System.currentTimeMillis(), false));
        } else if (command == closeCommand || command == homeScreenCommand) {
            Settings.getInstance().close(tab);
        } else if (command == fetchImagesCommand) {
            tab.fetchImages(this);
        } else if (command instanceof MenuCommand) {
            // Menu tags decide the action: a Tab is switched to, a type-2 menu holding a field,
            // button or wrapped text submits the form, and a context entry holding an Item selects
            // it.
            MenuCommand menuCommand = (MenuCommand)command;
            if (menuCommand.tag instanceof Tab) {
                dispatcher.dispatch(this, menuCommand.tag);
            } else if (menuCommand.type == 2 && menuCommand.tag instanceof FormField) {
                submitForm((FormField)menuCommand.tag);
            } else if (menuCommand.type == 2 && menuCommand.tag instanceof ButtonItem) {
                submitForm((ButtonItem)menuCommand.tag);
            } else if (menuCommand.type == 2 && menuCommand.tag instanceof WrappedText) {
                submitForm((WrappedText)menuCommand.tag);
            } else if (contextCommands != null && contextCommands.contains(menuCommand) && menuCommand.tag instanceof Item) {
                ((Item)menuCommand.tag).onSelect();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only a selected Selectable records a new request, with href falling back to the page URL,
     * label to "GET" and form id to ""; otherwise earlier state can still submit if item, URL and
     * method are set, and only then does Screen's handling run.
     */
    public final boolean submitForm(Item source) {
        if (source instanceof Selectable && ((Selectable)source).isSelected()) {
            requestUrl = StringUtil.orDefault(source.href, getUrl());
            formEnctype = source.encoding;
            requestMethod = StringUtil.orDefault(((Selectable)source).getLabel(), "GET");
            targetUrl = StringUtil.nullToEmpty(source.formId);
            submitItem = source;
        }
        if (submitItem != null && !StringUtil.isEmpty(requestUrl) && !StringUtil.isEmpty(requestMethod)) {
            MORANGE.instance.console.log(requestUrl + " " + requestMethod);
            tab.submit(this);
            return true;
        }
        return super.submitForm(source);
    }

    public final boolean submitWith(String url, String method) {
        // Any running load is stopped before the explicit URL and method are submitted.
        tab.stop();
        return tab.submit(this, url, method, true);
    }

    /**
     * Key is the value delivered by a prompt: with mmsCommand as source it is the recipient,
     * otherwise it is treated as a URL to load in this tab.
     */
    public final void onPropertyChanged(String key, Object source) {
        if (source == mmsCommand) {
            final String recipient = key;
            final String title = Localization.appTitle;
            final Vector mimeTypes = new Vector();
            final Vector objects = new Vector();
            // The three vectors are parallel, one element per message part at the same index;
            // altText gets null for every part.
            final Vector altText = new Vector();
            StringBuffer bodyText = new StringBuffer();
            bodyText.append(getPageText());
            if (!tab.closed && !StringUtil.textEquals(getPageText(), getUrl()))
                bodyText.append("\n\n" + getUrl());
            // Text accumulates into bodyText and is flushed as a text/plain part before each
            // image, so title and text, image, more text become three parts in page order.
            bodyText.append("\n\n");
            synchronized (items) {
                for (int i = 0; i < items.size(); ++i) {
                    Item div = (Item)items.elementAt(i);
                    if (div instanceof WrappedText) {
                        WrappedText p = (WrappedText)div;
                        if (StringUtil.isEmpty(p.text))
                            continue;
                        bodyText.append(p.text).append("\n");
                    } else if (div instanceof ImageItem) {
                        if (bodyText.length() > 0) {
                            mimeTypes.addElement("text/plain");
                            objects.addElement(StringUtil.toBytes(bodyText.toString()));
                            altText.addElement(null);
                            bodyText.delete(0, bodyText.length());
                        }
                        ImageItem image = (ImageItem)div;
                        String mimeType = image.getMimeType();
                        byte[] data = image.snapshotData;
                        // Without an in-memory snapshot the cached copy is used and its MIME type
                        // is prefixed with "mo"; an image with neither gets DataUtil.EMPTY so the
                        // vectors stay aligned.
                        if (data == null && CacheManager.isStored(image.sourceUrl)
                                && (data = CacheManager.load(image.sourceUrl)) != null) {
                            mimeType = "mo" + mimeType;
                        }
                        mimeTypes.addElement(mimeType);
                        objects.addElement(data == null ? DataUtil.EMPTY : data);
                        altText.addElement(null);
                    }
                }
            }
            // Text after the last image becomes the final part.
            if (bodyText.length() > 0) {
                mimeTypes.addElement("text/plain");
                objects.addElement(StringUtil.toBytes(bodyText.toString()));
                altText.addElement(null);
            }

            (new Thread() {
                // Sending runs off the calling thread; it polls every 50 ms until the session is
                // ready, then shows progress, and a missing MMS service counts as a failed send.
                public final void run() {
                    while (!Application.instance.isSessionReady()) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    }
                    Application.instance.notifier.setStatus(Localization.translate("Sending MMS to") + " " + recipient);
                    boolean sent = false;

                    MmsService mms = MmsSupport.getService();
                    if (mms != null)
                        sent = mms.send(recipient, title, mimeTypes, objects);

                    Application.instance.notifier.hideStatus();
                    Application.instance.notifier.show(Localization.translate(sent ? "MMS sent to" : "Could not send MMS to") + " " + recipient + ".", 0);
                }
            }).start();
        } else {
            (new Thread(new PageLoader(tab, key, null))).start();
        }
    }

    /**
     * Only the shared dispatcher's results are handled here: a Tab means switch from this tab, an
     * Item means load its two image URLs from cache and apply them as (URL, Image) pairs through
     * loadImages.
     */
    public final void onResult(ActionDispatcher action, Object result) {
        if (action == dispatcher) {
            if (result instanceof Tab) {
                Settings.getInstance().switchTo(tab, (Tab)result);
            } else if (result instanceof Item) {
                String[] hrefs = new String[2];
                if (result instanceof ImageItem) {
                    hrefs[0] = resolveUrl(((ImageItem)result).sourceUrl);
                    hrefs[1] = resolveUrl(((ImageItem)result).footerText);
                } else if (result instanceof ButtonItem) {
                    hrefs[0] = resolveUrl(((ButtonItem)result).linkTarget);
                    hrefs[1] = resolveUrl(((ButtonItem)result).altText);
                }
                Vector accum = new Vector();
                for (int h = 0; h < hrefs.length; ++h) {
                    Image image = loadImage(hrefs[h], null);
                    if (image != null) {
                        accum.addElement(hrefs[h]);
                        accum.addElement(image);
                    }
                }
                loadImages(accum);
            }
        } else {
            super.onResult(action, result);
        }
    }

    /**
     * After Screen lays out, a dirty page deletes its cached copy keyed by the current URL, so
     * later visits do not reuse stale content.
     */
    public final void updateLayout() {
        super.updateLayout();
        if (isDirty())
            CacheManager.delete(getUrl());
    }

    /**
     * Looks up the in-memory image cache first, then uses the given bytes or the stored copy;
     * decoding starts at offset 4, so 1000 stored bytes decode bytes 4 to 999, and the result is
     * cached under href.
     */
    public static Image loadImage(String href, byte[] data) {
        Image image = ImageCache.get(href);
        if (image != null)
            return image;
        byte[] imageData = data == null ? CacheManager.load(href) : data;
        if (imageData == null)
            return null;
        image = ImageDecoder.decode(imageData, 4, imageData.length - 4);
        ImageCache.put(href, image);
        return image;
    }

    /**
     * Takes a flat list of pairs, name at even index and value after it; the value may be a ready
     * Image, raw bytes to decode, or an Integer packing a size, so the list must have even length.
     */
    public final void loadImages(Vector accum) {
        if (accum.isEmpty())
            return;

        setLocked(false);

        for (int i = 0; i < accum.size(); i += 2) {
            String name = (String)accum.elementAt(i);
            Object value = accum.elementAt(i + 1);
            if (value instanceof Image) {
                Image image = (Image)value;
                applyImage(this, items, name, image);
            } else if (value instanceof byte[]) {
                byte[] imageData = (byte[])value;
                Image image = loadImage(name, imageData);
                applyImage(this, items, name, image);
            } else if (value instanceof Integer) {
                // width in the high 16 bits, height in the low 16 bits
                int width = ((Integer)value).intValue() >> 16;
                // For example 0x00C80064 gives width 200 and height 100.
                int height = ((Integer)value).intValue() & 0xffff;
                applySize(this, items, name, width, height);
            }
        }

        // Relocking and refreshing the tab happen once after all pairs, not per image.
        setLocked(true);
        tab.refresh();
    }

    /**
     * Matches items by resolved URL: images get a crop of the given size, buttons a minimum size
     * cast to short, and a matching button's extraItems are searched recursively and then marked
     * for relayout.
     */
    private static void applySize(BrowserPage doc, Vector items, String resolvedUrl, int width, int height) {
        if (items == null || StringUtil.isEmpty(resolvedUrl))
            return;
        synchronized (items) {
            doc.beginUpdate();
            for (int j = 0; j < items.size(); ++j) {
                Object item = items.elementAt(j);
                if (item instanceof ImageItem) {
                    if (resolvedUrl.equals(doc.resolveUrl(((ImageItem)item).sourceUrl)))
                        ((ImageItem)item).setCrop(0, 0, width, height);
                } else if (item instanceof ButtonItem) {
                    ButtonItem button = (ButtonItem)item;
                    if (resolvedUrl.equals(doc.resolveUrl(button.linkTarget))) {
                        button.setMinWidth((short)width);
                        button.minHeight = (short)height;
                        if (button.extraItems != null) {
                            applySize(doc, button.extraItems, resolvedUrl, width, height);
                            button.markLayoutDirty();
                        }
                    }
                }
            }
        }
    }

    /**
     * Buttons take the image as main icon when linkTarget matches and as alternate icon when
     * altText matches; images take it as picture for sourceUrl and as overlay for footerText;
     * every button with extraItems is marked dirty and searched.
     */
    private static void applyImage(BrowserPage doc, Vector items, String resolvedUrl, Image image) {
        if (items == null)
            return;
        synchronized (items) {
            doc.beginUpdate();
            for (int j = 0; j < items.size(); ++j) {
                Object item = items.elementAt(j);
                if (item instanceof ButtonItem) {
                    ButtonItem button = (ButtonItem)item;
                    if (StringUtil.textEquals(resolvedUrl, doc.resolveUrl(button.linkTarget)))
                        button.setIcon(image);
                    if (StringUtil.textEquals(resolvedUrl, doc.resolveUrl(button.altText)))
                        button.altIcon = image;
                    if (button.extraItems != null) {
                        button.markLayoutDirty();
                        applyImage(doc, button.extraItems, resolvedUrl, image);
                    }
                } else if (item instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem)item;
                    if (resolvedUrl.equals(doc.resolveUrl(imageItem.sourceUrl)))
                        imageItem.setImage(image);
                    if (resolvedUrl.equals(doc.resolveUrl(imageItem.footerText)))
                        imageItem.overlayImage = image;
                }
            }
        }
    }

    /**
     * The item's images are loaded through the dispatcher and come back in onResult's Item branch.
     */
    public final void requestContent(Item item) {
        dispatcher.dispatch(this, item);
    }

    /**
     * Returns null for cached URLs so collectKeys drops them.
     */
    private static String nullIfCached(String href) {
        if (CacheManager.isStored(href))
            return null;
        return href;
    }

    /**
     * Collects distinct uncached URLs from buttons without a custom image and from unloaded
     * images, two candidates per item; extraItems of every button are searched, including those
     * with a custom image.
     */
    private static void collectKeys(BrowserPage doc, Vector items, Vector accum) {
        if (items == null)
            return;
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                Item item = (Item)items.elementAt(i);
                String[] keys = new String[0];
                if (item instanceof ButtonItem && !((ButtonItem)item).hasCustomImage) {
                    ButtonItem button = (ButtonItem)item;
                    keys = new String[] {
                        nullIfCached(doc.resolveUrl(button.linkTarget)),
                        nullIfCached(doc.resolveUrl(button.altText))
                    };
                } else if (item instanceof ImageItem && !((ImageItem)item).loaded) {
                    ImageItem imageItem = (ImageItem)item;
                    keys = new String[] {
                       nullIfCached(doc.resolveUrl(imageItem.sourceUrl)),
                       nullIfCached(doc.resolveUrl(imageItem.footerText))
                    };
                }
                for (int j = 0; j < keys.length; ++j) {
                    if (!StringUtil.isEmpty(keys[j]) && !accum.contains(keys[j]))
                        accum.addElement(keys[j]);
                }
                if (item instanceof ButtonItem)
                    collectKeys(doc, ((ButtonItem)item).extraItems, accum);
            }
        }
    }

    public final void collectUncachedImageUrls(Vector result) {
        collectKeys(this, items, result);
    }

    /**
     * Fills only missing images, where the slot is null or the default image, from cache; the flat
     * keys vector also blocks repeated URLs within one call, and the return is false when any
     * missing image is not cached.
     */
    public final boolean applyCachedImages() {
        boolean allCached = true;
        Vector keys = new Vector();
        synchronized (items) {
            for (int i = 0; i < items.size(); ++i) {
                Item item = (Item)items.elementAt(i);
                String[] hrefs = new String[0];
                Image[] icons = new Image[0];
                if (item instanceof ButtonItem) {
                    ButtonItem button = (ButtonItem)item;
                    hrefs = new String[] { resolveUrl(button.linkTarget), resolveUrl(button.altText) };
                    icons = new Image[] { button.getIcon(), button.getAltIcon() };
                } else if (item instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem)item;
                    hrefs = new String[] { resolveUrl(imageItem.sourceUrl), resolveUrl(imageItem.footerText) };
                    icons = new Image[] { imageItem.image, imageItem.overlayImage };
                }
                for (int j = 0; j < hrefs.length; ++j) {
                    if ((icons[j] == null || icons[j] == Fonts.defaultImage) && !StringUtil.isEmpty(hrefs[j]) && !keys.contains(hrefs[j])) {
                        Image image = loadImage(hrefs[j], null);
                        if (image == null) {
                            allCached = false;
                        } else {
                            keys.addElement(hrefs[j]);
                            keys.addElement(image);
                        }
                    }
                }
            }
        }
        // Found images are applied after the items lock is released, since loadImages locks items
        // again through applyImage.
        loadImages(keys);
        return allCached;
    }

    /**
     * An item belongs to the submission when its formId contains targetUrl and it is either the
     * pressed item or not a Selectable, so only the pressed button among several is sent.
     */
    private boolean isSubmittable(Item item) {
        if (StringUtil.nullToEmpty(item.formId).indexOf(targetUrl) >= 0) {
            if (item == submitItem || !(item instanceof Selectable))
                return true;
        }
        return false;
    }

    /**
     * Items and components are joined by '&' only when the first part is non-empty; if components
     * add nothing, appendItems trims that trailing '&' again.
     */
    public final void appendQuery(StringBuffer query) {
        appendItems(items, query);
        if (query.length() > 0)
            query.append('&');
        appendItems(components, query);
    }

    /**
     * Each submittable item adds id=value, both UTF-8 URL-encoded, e.g. "q=a+b&lang=en"; the final
     * '&' is removed even if it was there before the call.
     */
    private void appendItems(Vector list, StringBuffer query) {
        synchronized (list) {
            for (int i = 0; i < list.size(); ++i) {
                Item item = (Item)list.elementAt(i);
                if (isSubmittable(item)) {
                    StringUtil.appendEncoded(item.getId(), "UTF-8", query);
                    query.append("=");
                    StringUtil.appendEncoded(item.getValue(), "UTF-8", query);
                    query.append("&");
                }
            }
            if (query.length() > 0 && query.charAt(query.length() - 1) == '&')
                query.deleteCharAt(query.length() - 1);
        }
    }

    /**
     * Each submittable item serializes itself straight to the stream.
     */
    private void writeItems(Vector list, OutputStream out) throws IOException {
        synchronized (list) {
            for (int i = 0; i < list.size(); ++i) {
                if (isSubmittable((Item)list.elementAt(i)))
                    ((Item)list.elementAt(i)).writeTo(out);
            }
        }
    }

    /**
     * Writes URL and method, clears the request fields, then writes a count byte of 5, or 6 with a
     * page id, followed by field 9 when present and fields 4, 80, 81, 85 and 86, and finally the
     * upload or form items.
     */
    public final void writeSubmit(OutputStream out) throws IOException {
        String submitUrl = resolveUrl(requestUrl);
        MORANGE.instance.console.log("Submit: " + submitUrl);
        DataUtil.writeBytes(out, StringUtil.toBytes(submitUrl));
        DataUtil.writeBytes(out, StringUtil.toBytes(requestMethod));
        formEnctype = null;
        requestMethod = null;
        requestUrl = null;
        out.write((StringUtil.isEmpty(pageId) ? 0 : 1) + 5);
        if (!StringUtil.isEmpty(pageId)) {
            out.write(9);
            DataUtil.writeBytes(out, StringUtil.toBytes(pageId));
        }
        out.write(4);
        DataUtil.writeBytes(out, StringUtil.toBytes(getUrl()));
        out.write(80);
        // Field 80 carries four fifths of the screen height, e.g. 320 gives 256.
        DataUtil.writeBytes(out, DataUtil.toShortBytes((short)(4 * Screen.screenHeight / 5)));
        out.write(81);
        DataUtil.writeBytes(out, new byte[] { Settings.imageQualities[Settings.imageQualityIndex] });
        out.write(85);
        DataUtil.writeBytes(out, DataUtil.toShortBytes((short)Screen.screenHeight));
        out.write(86);
        DataUtil.writeBytes(out, StringUtil.toBytes(MORANGE.instance.platformInfo));
        if (pendingUpload != null) {
            pendingUpload.writeTo(out);
            pendingUpload = null;
        } else if (pendingUploadData != null && !StringUtil.isEmpty(pendingUploadName)) {
            DataUtil.writeBytes(out, StringUtil.toBytes("mobinary:" + pendingUploadName));
            DataUtil.writeData(out, pendingUploadData);
            pendingUploadData = null;
            pendingUploadName = null;
        } else {
            writeItems(items, out);
            writeItems(components, out);
        }
        // submitItem is cleared only after the payload, since writeItems relies on it through
        // isSubmittable.
        submitItem = null;
    }

    public final Image getIcon() {
        // Falls back to the default icon when the page has none or only the default image.
        if (icon != null && icon != Fonts.defaultImage)
            return icon;
        return Fonts.getImage(Fonts.DEFAULT_ICON);
    }

    private static Image getBadge() {
        return null;
    }

    public final boolean isSwitchable() {
        // Switching needs an open tab and the gesture flag, which key 0 toggles for every page.
        if (tab.closed || !gesturesEnabled)
            return false;
        return true;
    }

    private static boolean gesturesEnabled = true;

    /**
     * Presses and drags hit-test the tab strip without drawing; landing on another tab dispatches
     * a switch.
     */
    private void handlePointer(int x, int y) {
        Tab t = pickTab(null, x, y);
        if (isSwitchable() && t != tab && t != null)
            dispatcher.dispatch(this, t);
    }

    public final void onPointerPressed(int x, int y) {
        handlePointer(x, y);
        super.onPointerPressed(x, y);
    }

    public final void onPointerDragged(int x, int y) {
        handlePointer(x, y);
        super.onPointerDragged(x, y);
    }

    public final void onPointerReleased(int x, int y) {
        super.onPointerReleased(x, y);
    }

    /**
     * Wraps around, so with three tabs stepping left from index 0 gives 2 and stepping right from
     * 2 gives 0; fewer than two tabs returns false without a switch.
     */
    private boolean switchTab(int dir) {
        Vector tabList = Settings.getInstance().tabs;
        synchronized (tabList) {
            int index = tabList.indexOf(tab) + dir;
            if (index < 0)
                index = tabList.size() - 1;
            if (index >= tabList.size())
                index = 0;
            Tab other = (tabList == null || tabList.size() <= 1)
                    ? null
                    : (Tab)tabList.elementAt(index);
            if (other != null) {
                dispatcher.dispatch(this, other);
                return true;
            }
            return false;
        }
    }

    public final boolean handleKey(int code) {
        // The flag is static, so it turns tab gestures on or off for every page.
        if (code == Canvas.KEY_NUM0) {
            gesturesEnabled = !gesturesEnabled;
            redraw();
            return true;
        }
        if (isSwitchable()) {
            int gameAction = getKeyAction(code);
            // When no switch happens the key goes on to super.
            if (gameAction == Canvas.LEFT) {
                if (switchTab(-1))
                    return true;
            } else if (gameAction == Canvas.RIGHT) {
                if (switchTab(1))
                    return true;
            }
        }
        return super.handleKey(code);
    }

    /**
     * Black background while images load; otherwise the screen's normal colour.
     */
    public final int getBackgroundColor() {
        if (loadingImages)
            return 0x000000;
        return super.getBackgroundColor();
    }

    /**
     * Draws a bar above the bottom bar with a gray top line; the background and spinner are
     * skipped at angle 90 in full screen, and the spinner length scales with the angle, e.g. half
     * width 120 at angle 45 gives 60.
     */
    private void drawLoading(Graphics g) {
        int y = screenHeight - barHeight - Application.getBarHeight();
        g.setColor(0xcccccc);
        g.drawLine(0, y - 1, screenWidth, y - 1);
        if (tab.angle != 90 || !super.isFullscreen(g)) {
            g.setColor(Fonts.background);
            g.fillRect(0, y, screenWidth, barHeight);
            int half = g.getClipWidth() / 2;
            Screen.drawSpinner(g, 0, half, tab.angle * half / 90);
        }
        g.setColor(0xffffff);
        String loading = loadingImages ? Localization.translate("Loading images") : Localization.translate("Loading");
        g.setFont(font);
        g.drawString(loading, (g.getClipWidth() - font.stringWidth(loading)) / 2, y, 0);
    }

    /**
     * Layers in order: Screen's overlay, the loading bar, the splash, the closed-tab message, then
     * the tab strip last so it stays on top.
     */
    public final void paintOverlay(Graphics g) {
        super.paintOverlay(g);
        if (tab != null && !tab.closed && tab.isLoading())
            drawLoading(g);
        if (showLogo) {
            Image splash = Fonts.getImage(Fonts.SPLASH);
            g.drawImage(splash, (g.getClipWidth() - splash.getWidth()) / 2, (g.getClipHeight() - splash.getHeight()) / 2, 0);
        }
        if (tab.closed && items.isEmpty() && tab.isLoading()) {
            g.setFont(Fonts.defaultFont);
            g.setColor(0xcccccc);
            // The "Back" hint replaces "Loading" when no reload is pending and the connection
            // state is 0.
            String loading = !tab.reloadPendingFlag
                    && MORANGE.instance.connection.state == 0
                    ? Localization.translate("Please click on \"Back\".") : Localization.translate("Loading");
            g.drawString(loading, (screenWidth - g.getFont().stringWidth(loading)) / 2,
                    (screenHeight - Fonts.lineHeight) / 2 + Fonts.lineHeight + 2, 0);
        }
        if (isSwitchable())
           pickTab(g, -1, -1);
    }

    public final int getTextColor() {
        // Open tabs draw text in white; closed tabs keep Screen's colour.
        if (tab.closed)
            return super.getTextColor();
        return 0xffffff;
    }

    /**
     * True only when switching is possible and there is another tab to switch to.
     */
    public final boolean hasOtherTabs() {
        if (!isSwitchable() || Settings.getInstance().tabs.size() <= 1)
            return false;
        return true;
    }

    /**
     * Draws and hit-tests in one pass: with null graphics it only tests, and drawing passes -1, -1
     * so nothing is hit; slots use this page's icon size plus 2 pixels, centred and shifted to
     * keep the current tab inside 2-pixel margins.
     */
    private Tab pickTab(Graphics g, int x, int y) {
        Vector tabList = Settings.getInstance().tabs;
        synchronized (tabList) {
            if (tabList == null || tabList.size() <= 1)
                return null;
            int tabCount = tabList.size();
            if (tabCount <= 1)
                return null;
            int highlightIndex = tabList.indexOf(tab);
            int width = screenWidth;
            int height = screenHeight;
            Image icon = getIcon();
            int iconWidth = icon.getWidth();
            int iconHeight = icon.getHeight();
            int leftOffset = (width - (iconWidth + 2) * tabCount) / 2;
            int topOffset = height - iconHeight - Application.getBarHeight() - 2;
            int highlightLeft = leftOffset + highlightIndex * (iconWidth + 2);
            // For example, width 240, 16-pixel icons and 20 tabs start at (240 - 360) / 2 = -60;
            // with the current tab first the strip shifts by 62 so it starts at 2.
            if (highlightLeft < 2)
                leftOffset += 2 - highlightLeft;
            if (highlightLeft > width - 2 - iconWidth)
                leftOffset -= highlightLeft - (width - 2 - iconWidth);
            Tab hit = null;
            for (int i = 0; i < tabCount; ++i) {
                Tab t = (Tab)tabList.elementAt(i);
                Image tabIcon = t.display.getIcon();
                // Subtracting the translation while drawing keeps the strip fixed on screen while
                // the page scrolls.
                int startX = leftOffset + i * (iconWidth + 2) - (g == null ? 0 : g.getTranslateX());
                if (DataUtil.pointInRect(x, y, startX, topOffset, iconWidth, iconHeight))
                    hit = t;
                if (g != null) {
                    g.drawImage(tabIcon, startX, topOffset, 0);
                    Image badge = getBadge();
                    if (badge != null && badge != Fonts.loadingImage && badge != Fonts.placeholder && badge != Fonts.defaultImage) {
                        g.drawImage(badge, startX + tabIcon.getWidth() - badge.getWidth(), topOffset + tabIcon.getHeight() - badge.getHeight(), 0);
                    }
                    if (i == highlightIndex) {
                        g.setColor(Fonts.selection);
                        g.drawRect(startX - 1, topOffset - 1, iconWidth + 1, iconHeight + 1);
                    }
                }
            }
            return hit;
        }
    }
}
