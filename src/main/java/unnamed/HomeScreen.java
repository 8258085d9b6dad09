/*
 * Runs the app's home screen. When not connected it shows login, registration and banner items,
 * and once a home page is downloaded it replaces them with the page's items and re-appends buttons
 * pushed by the server. Every insertion or removal made through addItem or enqueueItem goes into a
 * queue (pendingItems), and processQueue applies the entries one at a time. In compact mode each
 * change is animated by the scroller, and onResult resumes the queue when the scroller goes idle.
 * Server HomeMessages reach onNotify through the listener registered in the constructor, and
 * shortcutItems keeps the pushed buttons so loadHomepage can restore them.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class HomeScreen extends Screen implements ScreenLifecycle, Notifiable, CommandHandler, ResultHandler, Measurable
{
  /**
   * The single screen, created lazily by getInstance and cleared by detachInstance, so the next
   * getInstance builds a new one.
   */
  public static HomeScreen instance;

  /**
   * Resource path of the alert sound.
   */
  public static String alertPath = "/home/alert.amr";

  /**
   * Passed as the first argument of MORANGE.instance.alert each time replaceItems installs a new
   * set of pushed buttons.
   */
  public static int alertDuration = 1000;

  private Command refreshCommand;
  private Command separatorCommand;
  private Command settingsCommand;
  private Command goOfflineCommand;
  private Command goOnlineCommand;
  private Command logoutCommand;
  private Command exitCommand;

  /**
   * Animates compact-mode insertions and removals. Its idle flag gates processQueue, and its
   * progress comes back through onResult.
   */
  private ScrollHelper scroller;

  /**
   * Queue of pending item insertions and removals.
   */
  private Vector pendingItems = new Vector();

  private WrappedText welcomeItem;
  private SectionBanner topBanner;
  private BannerItem bannerItem;
  private SectionBanner bottomBanner;
  private ButtonItem activateButton;
  private ButtonItem registerButton;
  private ButtonItem loginButton;
  private ButtonItem loginPrompt;
  private ButtonItem feelButton;
  private ButtonItem exitButton;
  private ButtonItem progressItem;
  private WrappedText loginInfoItem;

  public static Screen settingsScreen;

  public static String webInterfaceUrl;

  /**
   * Read once when the class loads. It is true only when the "HomeBigButtons" property is exactly
   * "1", which is also the default when the property is absent.
   */
  public static final boolean bigButtons = MORANGE.instance.getPropertyOr("HomeBigButtons", "1").equals("1");

  /**
   * The state handed back by the previous webInterface.load in loadHomeContent; it is passed into
   * the next call and replaced by that call's result.
   */
  private Object webState;

  /**
   * Plays the same role as webState, but for loadWebInterface, which loads the resolved interface
   * URL.
   */
  private Object webStateCache;
  // web interface states by item key
  private Hashtable webCache = new Hashtable();
  /**
   * Contains copy of dynamically inserted items (buttons received from server).
   * It's used for ensuring that all buttons will persist on the screen after refresh.
   */
  private Vector shortcutItems = new Vector();

  /**
   * The user name recorded by onEnter and loadHomeContent. loadHomeContent skips loading while it
   * is non-empty and differs from the current user.
   */
  private String lastUserName = null;

  /**
   * Index of the item being inserted or removed while animating, or -1.
   */
  private int selectedIndex = -1;
  /**
   * Scroll offset compensating the height of the inserted or removed item.
   */
  private int scrollDelta = 0;

  /**
   * Builds the menu commands and starts listening for HomeMessage.TYPE, so onNotify receives
   * server pushes. It also starts the Session; detachInstance undoes both. Go offline and Go
   * online share priority 909, and buildMenu adds at most one of them at a time.
   */
  public HomeScreen()
  {
    super(Localization.homeTitle, null, false);

    Image image = Fonts.getImage(Fonts.HOME_ICON);
    // Only a real image becomes the background; the placeholder returned for a missing icon is
    // ignored.
    if (image != null && image != Fonts.placeholder)
    {
      setBackground(image);
    }
    refreshCommand = new Command(Localization.translate("Refresh"), Command.SCREEN, 0);
    settingsCommand = new Command(Localization.translate("Settings"), Command.SCREEN, 1);
    separatorCommand = new Command("-", Command.SCREEN, 900);
    goOfflineCommand = new Command(Localization.translate("Go offline"), Command.SCREEN, 909);
    goOnlineCommand = new Command(Localization.translate("Go online"), Command.SCREEN, 909);
    logoutCommand = new Command(Localization.translate("Logout"), Command.SCREEN, 910);
    exitCommand = new Command(Localization.translate("Exit"), Command.SCREEN, 1000);
    scroller = new ScrollHelper(this);
    // listen for home messages
    MORANGE.instance.connection.listeners.addListener(HomeMessage.TYPE, this);
    Session.start();

    ScreenRegistry.attach((ScreenBase) this);

    helper = new ScrollHelper(this);
  }

  /**
   * Stops the session and unregisters the listener, mirroring the constructor. It returns the
   * detached screen, or null when none exists.
   */
  public static ScreenLifecycle detachInstance()
  {
    if (instance == null)
    {
      return null;
    }
    Session.stop();
    MORANGE.instance.connection.listeners.removeListener(HomeMessage.TYPE, instance);
    HomeScreen ret = instance;
    instance = null;
    return ret;
  }

  public static synchronized HomeScreen getInstance()
  {
    if (instance == null)
    {
      instance = new HomeScreen();
    }
    return instance;
  }

  public final void dispose()
  {
    super.dispose();
    // Drops the cached menu after the base cleanup so it is rebuilt if the menu is needed again.
    menuCache = null;
  }

  //send notification
  private static void sendNotify(byte action, Vector ids, String screen, int id, Object callback)
  {
    // Wraps the action code and id list in a HomeMessage of HomeMessage.TYPE. submitForm calls
    // this with action 3, a null screen and a null callback.
    HomeMessage message = new HomeMessage().setData(action, ids);
    MORANGE.instance.connection.sendRequest(screen, HomeMessage.TYPE, id, message, callback);
  }

  public final void onStart()
  {
    // A leftover animation offset from a half-finished change would otherwise shift items when the
    // screen starts or resumes.
    scrollDelta = 0;
    super.onStart();
  }

  public final void onPause()
  {
    scrollDelta = 0;
    super.onPause();
  }

  /**
   * Section buttons all carry the key "URL". With big buttons they get flag 2 and the translated
   * label goes in the extra label; otherwise it goes in the first label.
   */
  private ButtonItem createSectionButton(String label)
  {
    ButtonItem button = new ButtonItem(this, "", "", "", 2, null, null);
    button.setKey("URL");
    button.addFlags(bigButtons ? 2 : 0);
    if (bigButtons)
    {
      button.setExtraLabel(Localization.translate(label));
    }
    else
    {
      button.setFirstLabel(Localization.translate(label));
    }
    return button;
  }

  /**
   * Creates each fixed item on its first call and reuses it afterwards. Items tied to a property,
   * such as the login prompt and login info, are created only when that property is non-empty. It
   * then shows or hides these items depending on the connection, and finally adds or queues
   * removal of the progress item.
   */
  public final void rebuildItems()
  {
    //initialize items
    if (welcomeItem == null)
    {
      welcomeItem = createText(Localization.translate("Welcome"),
          391,
          Fonts.WELCOME, -1);
    }
    if (bannerItem == null)
    {
      bannerItem = BannerFactory.create(this);
      bannerItem.text = "";
    }

    if (!MORANGE.instance.hideBanner && !MORANGE.instance.kiosk && !MORANGE.instance.demo)
    {
      if (topBanner == null)
      {
        topBanner = new SectionBanner(this, "", getBannerColor(), true, (byte) 1);
        topBanner.setCompact(true);
      }
      if (bottomBanner == null)
      {
        bottomBanner = new SectionBanner(this, "", 0xffffff, true, (byte) 2);
      }
    }

    //register button
    if (registerButton == null)
    {
      registerButton = createSectionButton("Register Now");
    }
    //activate button
    if (MORANGE.instance.needActivate)
    {
      if (activateButton == null)
      {
        activateButton = createSectionButton("Activate");
      }
    }
    //login prompt
    String loginPrompt_text = MORANGE.instance.getAppProperty("LoginPrompt");
    if (!StringUtil.isEmpty(loginPrompt_text) && loginPrompt == null)
    {
      loginPrompt = new ButtonItem(this, Localization.translate(loginPrompt_text), "", 10, null, null);
    }
    //login button
    if (loginButton == null)
    {
      loginButton = createSectionButton("Login");
    }
    //feel Button
    if (feelButton == null)
    {
      feelButton = createSectionButton("Feel It");
    }
    //exit Button
    if (exitButton == null)
    {
      exitButton = createSectionButton("Exit");
    }
    //progress item
    if (progressItem == null)
    {
      progressItem = new ButtonItem(this,
          Localization.translate("Login in progress") + "...",
          Localization.translate("Please wait") + "...",
          "",
          2,
          null,
          null);
    }
    //login info
    String loginInfo_text = MORANGE.instance.getAppProperty("LoginInfo");
    if (!StringUtil.isEmpty(loginInfo_text) && loginInfoItem == null)
    {
      loginInfoItem = new WrappedText(this, Localization.translate(loginInfo_text), 4);
    }

    // Login items are shown only when the app is not offline and the connection state is 0.
    boolean login = !MORANGE.instance.offline &&
        MORANGE.instance.connection.state == 0;

    if (login)
    {
      //clear the items and ensure that the position is a top
      removeAll();
      // Scrolling to the top after removeAll keeps a rebuilt list from opening at the old
      // position.
      super.scrollTo(0);
      setTitle(Localization.homeTitle);
      if (loginInfoItem != null)
      {
        addItem(loginInfoItem, 0);
      }
      // Every item is requested at index 0, so one queued later lands above earlier ones when it
      // is inserted at that index. The list is therefore added bottom-up, ending with welcomeItem.
      // addItem skips any item already on the screen.
      addItem(exitButton, 0);
      if (!MORANGE.instance.noReg && !MORANGE.instance.noAutoReg)
      {
        addItem(feelButton, 0);
      }
      if (activateButton != null)
      {
        addItem(activateButton, 0);
      }
      if (!MORANGE.instance.noReg)
      {
        addItem(registerButton, 0);
      }
      addItem(loginButton, 0);
      if (loginPrompt != null)
      {
        addItem(loginPrompt, 0);
      }
      if (!MORANGE.instance.hideBanner && !MORANGE.instance.kiosk && !MORANGE.instance.demo)
      {
        addItem(bottomBanner, 0);
        addItem(bannerItem, 0);
        addItem(topBanner, 0);
      }
      addItem(welcomeItem, 0);
    }
    else
    {
      // These removals call removeItem directly instead of going through enqueueItem, so they are
      // not animated.
      removeItem(welcomeItem);
      removeItem(feelButton);

      if (!MORANGE.instance.hideBanner && !MORANGE.instance.kiosk && !MORANGE.instance.demo)
      {
        removeItem(topBanner);
        removeItem(bannerItem);
        removeItem(bottomBanner);
      }

      if (loginPrompt != null)
      {
        removeItem(loginPrompt);
      }

      removeItem(loginButton);
      removeItem(registerButton);
      if (activateButton != null)
      {
        removeItem(activateButton);
      }
      removeItem(exitButton);
      if (loginInfoItem != null)
      {
        removeItem(loginInfoItem);
      }
    }
    // In connection state 2 the progress item is queued for the top; in any other state its
    // removal is queued.
    if (MORANGE.instance.connection.state == 2)
    {
      addItem(progressItem, 0);
    }
    else
    {
      enqueueItem(progressItem);
    }
  }

  public final void loadHomepage(Screen homepage, byte[] serializedPage)
  {
    // The page is written under "homepage" plus the user name before the empty check, so even an
    // empty page replaces the stored copy. loadHomeContent reads that copy back.
    ScreenRegistry.detach(this);

    if (homepage == null || serializedPage == null)
    {
      return;
    }

    // keep fresh homescreen cached
    RecordStoreWrapper.write("homepage" + MORANGE.instance.userName, serializedPage);

    Vector contentItems = homepage.items;
    if (contentItems.isEmpty())
    {
      return;
    }

    // The scroll position is saved before removeAll and written back after the new items are in
    // place.
    int saved = super.scrollPosition;
    setLocked(false);
    removeAll();

    Hashtable currentWebCache = new Hashtable();
    // Locks are nested as items, contentItems, webCache, then shortcutItems inside items. Other
    // code taking these locks should keep the same order.
    synchronized (items)
    {
      synchronized (contentItems)
      {
        synchronized (webCache)
        {
          // update screen with downloaded items
          for (int i = 0; i < contentItems.size(); i++)
          {
            Item current = (Item) contentItems.elementAt(i);

            // Downloaded items are adopted by this screen before being added directly to items,
            // bypassing the animation queue.
            current.screen = this;
            items.addElement(current);

            String key = current.label;
            if (StringUtil.isEmpty(key))
            {
              continue;
            }
            // update web interface state
            Object state = webCache.get(key);
            if (state != null)
            {
              currentWebCache.put(key, state);
            }
          }
          // replace web cache
          if (webCache.size() != currentWebCache.size())
          {
            webCache.clear();
            Enumeration keys = currentWebCache.keys();
            while (keys.hasMoreElements())
            {
              Object key = keys.nextElement();
              webCache.put(key, currentWebCache.get(key));
            }
          }
        }
      }
      synchronized (shortcutItems)
      {
        for (int i = 0; i < shortcutItems.size(); i++)
        {
          // Pushed shortcut buttons are queued at index -1, which appends them after the
          // downloaded content.
          addItem((Item) shortcutItems.elementAt(i), -1);
        }
      }
    }

    String headerText = homepage.title;
    if (!StringUtil.isEmpty(headerText))
    {
      setTitle(headerText);
    }

    if (homepage.background != null && homepage.background != Fonts.placeholder)
    {
      setBackground(homepage.background);
    }
    super.scrollPosition = saved;
    redraw();
    updateLayout(true, false);
    if (!items.isEmpty() && DeviceInfo.getInstance().isTouchEnabled())
    {
      showMessage(null);
    }
  }

  public final int getWidth()
  {
    // Compact mode halves the space left after the scroll bar. For example, a width of 240 with a
    // 6-pixel bar gives (240 - 6) / 2 = 117.
    return isCompact() ? (width - Fonts.scrollBarWidth) / 2 : width;
  }

  public final int getHeight()
  {
    return isCompact() ? (height - Fonts.scrollBarHeight) / 2 : height;
  }

  public final void loadWebInterface(boolean force)
  {
    // The web interface is optional. Without it nothing loads, but the screen is still attached as
    // Measurable.
    WebInterface webInterface = (WebInterface) Registry.lookup("WebInterface");
    if (webInterface != null)
    {
      webStateCache = webInterface.load(webStateCache, StringUtil.resolve(WebPaths.INTERFACE, HomeScreen.webInterfaceUrl), this, force);
    }
    ScreenRegistry.attach((Measurable) this);
  }

  public final void onEnter()
  {
    // Rebuilds the fixed items first; loadHomeContent runs only when that leaves the list empty.
    // The web interface load is forced while the list is still empty.
    rebuildItems();
    if (items.isEmpty())
    {
      loadHomeContent();
    }
    lastUserName = MORANGE.instance.userName;
    loadWebInterface(items.isEmpty());
  }

  public final void onRefresh()
  {
    // Unlocking around the rebuild lets the item changes through before the screen is locked
    // again.
    setLocked(false);
    rebuildItems();
    setLocked(true);
    ScreenRegistry.detach(this);
  }

  public final void onUserChanged(String username)
  {
  }

  /**
   * Performs first time loading and loading after users switching.
   */
  public final void loadHomeContent()
  {
    // Loading is skipped when a different user name was recorded earlier. An empty lastUserName always
    // proceeds.
    if (!StringUtil.isEmpty(lastUserName) && !lastUserName.equals(MORANGE.instance.userName))
    {
      return;
    }
    ScreenRegistry.attach((Measurable) this);
    lastUserName = MORANGE.instance.userName;
    // load home content
    String url = WebPaths.INTERFACE;
    // When the cache lacks the interface page, it is seeded from the copy loadHomepage stored for
    // this user, so the last known page can be shown.
    if (!CacheManager.isStored(url))
    {
      byte[] content = RecordStoreWrapper.read("homepage" + MORANGE.instance.userName);
      if (content != null)
      {
        CacheManager.store("0", url, content);
      }
    }
    WebInterface webInterface = (WebInterface) Registry.lookup("WebInterface");
    if (webInterface != null)
    {
      webState = webInterface.load(webState, url, this);
    }
    ScreenRegistry.detach(this);
    // Falls back to the fixed login items when loading produced nothing.
    if (items.isEmpty())
    {
      rebuildItems();
    }
  }

  public final String getPageText()
  {
    return Localization.translate("Home Screen");
  }

  private void confirmExit()
  {
    // The alert is tagged with exitCommand; handleCommand destroys the app when it receives a
    // MenuCommand of type 1 or 2 carrying that tag.
    showAlert(Localization.translate("Confirm to exit?"), 12, exitCommand);
  }

  public final void onClose()
  {
  }

  /**
   * The back command is removed, and Settings, the separator and Exit are always present. Refresh
   * appears when offline or in connection state 1. Logout appears in state 1 or when offline. Go
   * offline appears only in state 1 with showGoOffline set. Go online appears only when offline
   * outside state 1 and not hidden.
   */
  public final void buildMenu(Vector commands)
  {
    super.buildMenu(commands);
    commands.removeElement(backCommand);
    addMenuItem(commands, settingsCommand);
    addMenuItem(commands, separatorCommand);
    if (MORANGE.instance.offline || MORANGE.instance.connection.state == 1)
    {
      addMenuItem(commands, refreshCommand);
    }
    if (MORANGE.instance.connection.state == 1)
    {
      addMenuItem(commands, logoutCommand);
      if (MORANGE.instance.showGoOffline)
      {
        addMenuItem(commands, goOfflineCommand);
      }
    }
    else if (MORANGE.instance.offline)
    {
      if (!MORANGE.instance.hideGoOnline)
      {
        addMenuItem(commands, goOnlineCommand);
      }
      addMenuItem(commands, logoutCommand);
    }
    addMenuItem(commands, exitCommand);
  }

  /**
   * Returns true for each of this screen's own commands. A MenuCommand of type 1 or 2 is also
   * consumed even when its tag matches neither the exit nor the logout command. Every other
   * command returns false.
   */
  public final boolean handleCommand(Command command)
  {
    if (command == refreshCommand)
    { //load home content from web
      loadWebInterface(true);
    }
    else if (command == logoutCommand)
    {
      showAlert(Localization.translate("Confirm to logout?"), 12, logoutCommand);
    }
    else if (command == exitCommand)
    {
      confirmExit();
    }
    else if (command == settingsCommand)
    {
      // Settings tries, in order: a registered settingsScreen, the general settings when detailed
      // settings are hidden, the online settings URL in connection state 1, and finally the screen
      // navigator.
      if (settingsScreen != null)
      {
        settingsScreen.show();
      }
      else if (MORANGE.instance.hideDetailedSettings)
      {
        new GeneralSettingsScreen().show();
      }
      else if (MORANGE.instance.showOnlineSettings && MORANGE.instance.connection.state == 1)
      {
        super.openUrl(null, "moapp:mohomepage:ShowSettings");
      }
      else
      {
        ScreenNavigator.getInstance().show();
      }
    }
    else if (command == goOfflineCommand)
    {
      MORANGE.instance.setOnline(false);
    }
    else if (command == goOnlineCommand)
    {
      MORANGE.instance.setOnline(true);
    }
    else
    {
      if (command instanceof MenuCommand)
      {
        MenuCommand menuCommand = (MenuCommand) command;
        switch (menuCommand.type)
        {
          case 1:
          case 2:
            Object tag = menuCommand.tag;
            if (tag == exitCommand)
            {
              MORANGE.instance.destroyApp(true);
            }
            else if (tag == logoutCommand)
            {
              // Clearing the pushed buttons before logout keeps loadHomepage from re-adding them
              // for the next user.
              shortcutItems.removeAllElements();
              MORANGE.instance.logout();
            }
            break;
          default:
            return false;
        }
        return true;
      }
      return false;
    }
    return true;
  }

  public final void refreshItems()
  {
    refreshMenu();
  }

  /**
   * Queues insertion of the item at the given index, unless it is already shown.
   *
   * @param bi item to insert
   * @param index insertion index
   */
  private void addItem(Item bi, int index)
  {
    if (items.contains(bi))
    {
      return;
    }
    synchronized (pendingItems)
    {
      pendingItems.addElement(new ProgressItem(bi, (byte) 1, index));
    }
    processQueue();
  }

  /**
   * Buttons in group 0 keep the requested index. Any other group goes before the first Sizable
   * item whose size is non-zero and at least the group. For example, group 3 with sizes [0, 2, 5]
   * gives index 2. Without a match the requested index, possibly -1, is kept.
   */
  private int findInsertIndex(ButtonItem button, int index)
  {
    int idx = index;
    int group = button.group;
    if (group == 0)
    {
      return idx;
    }
    // find place to insert item
    synchronized (items)
    {
      int j;
      for (j = 0; j < items.size(); j++)
      {
        // search for first element with a non-zero size >= group.
        Object element = items.elementAt(j);
        if (element instanceof Sizable)
        {
          int size = ((Sizable) element).size();
          if (size != 0 && size >= group)
          {
            idx = j;
            break;
          }
        }
      }
    }
    return idx;
  }

  /**
   * Pops a pending item from the queue and inserts it into or removes it from the layout.
   */
  private void processQueue()
  {
    // The queue only advances while the scroller reports idle. Otherwise entries stay pending
    // until onResult calls this again.
    if (!scroller.idle)
    {
      return;
    }

    // Outside compact mode each call applies a single entry, and each addItem or enqueueItem call
    // makes one call.
    ProgressItem progresItem = null;
    // get item from pool
    synchronized (pendingItems)
    {
      if (pendingItems.isEmpty())
      {
        return;
      }
      progresItem = (ProgressItem) pendingItems.firstElement();
      pendingItems.removeElementAt(0);
    }
    // Unlocked only while the item list changes, then locked again.
    setLocked(false);
    if (progresItem.status == 1)
    {
      if (progresItem.item instanceof ButtonItem)
      {
        progresItem.count = findInsertIndex((ButtonItem) progresItem.item, progresItem.count);
      }
      // A negative index appends the item at the end.
      if (progresItem.count < 0)
      {
        progresItem.count = items.size();
      }
      super.insertItem(progresItem.item, progresItem.count);
      //filling the selectedIndex and scrollDelta fields
      if (isCompact())
      {
        selectedIndex = progresItem.count;
        // This branch always has status 1, so the offset is the negative item height; for example,
        // 40 gives -40. In the removal branch it is +40.
        scrollDelta = progresItem.item.getPreferredHeight() * (progresItem.status == 1 ? -1 : 1);
      }
    }
    else
    {
      //filling the selectedIndex and scrollDelta fields
      if (isCompact())
      {
        // The index is taken before removal; removing the item afterwards would make indexOf
        // return -1.
        selectedIndex = items.indexOf(progresItem.item);
        scrollDelta = progresItem.item.getPreferredHeight() * (progresItem.status == 1 ? -1 : 1);
      }
      super.removeItem(progresItem.item);
    }
    setLocked(true);
    //animate the change when compact
    if (isCompact())
    {
      try
      {
        // A short pause of 50 ms before the animation starts.
        Thread.sleep(50);
      }
      catch (Exception ignored)
      {
      }
      if (progresItem.item instanceof ButtonItem)
      {
        // Buttons are animated, and the queue continues from onResult when the scroller goes idle.
        // Other items continue at once by recursion, one level per consecutive non-button entry.
        scrollDelta = progresItem.item.getPreferredHeight() * (progresItem.status == 1 ? -1 : 1);
        scroller.scrollBy(scrollDelta);
      }
      else
      {
        processQueue();
      }
    }
  }

  /**
   * Queues removal of the given item.
   * @param item item to remove
   */
  private void enqueueItem(Item item)
  {
    // The recorded index is only informational for removals; it is -1 when the item is not shown.
    if (item == null)
    {
      return;
    }
    synchronized (pendingItems)
    {
      pendingItems.addElement(new ProgressItem(item, (byte) 2, items.indexOf(item)));
    }
    processQueue();
  }

  /**
   * True while a compact-mode insertion or removal is being animated.
   */
  public final boolean hasSelection()
  {
    if (selectedIndex >= 0)
      return true;
    return false;
  }

  /**
   * Items at or after the changed index are shifted by the remaining offset. For example, with
   * selectedIndex 3 and scrollDelta -40, index 2 gets 0 while indexes 3 and 4 get -40.
   */
  public final int getScrollOffset(int index)
  {
    if (selectedIndex >= 0)
      if (index >= selectedIndex)
        return scrollDelta;
    return 0;
  }

  public final void onResult(int status, Object source)
  {
    if (source == scroller)
    {
      // status is the amount just scrolled, so the remaining offset shrinks toward zero. It is
      // cleared outright once the scroller reports idle, and the next queued change starts.
      scrollDelta -= status;
      //scrolling finished, continue with the queue
      if (scroller.idle)
      {
        scrollDelta = 0;
        selectedIndex = -1;
        processQueue();
      }
      updateLayout();
      return;
    }
    // Results from sources other than the scroller go to the base screen.
    super.onResult(status, source);
  }

  public final boolean isScrollable()
  {
    return false;
  }

  public final void onItemDismissed(Item item)
  {
    // Dismissing the banner is reported to the connection instead of handled by the base screen.
    if (item == bannerItem)
    {
      MORANGE.instance.connection.handleBanner(bannerItem);
    }
    else
    {
      super.onItemDismissed(item);
    }

  }

  /**
   * Fixed items dispatch directly, and the activate button does nothing. Any other item with a
   * label and no registered handler for that label is passed to the web interface, using per-label
   * state created lazily in webCache. A consumed ButtonItem in a group above 0 reports its order
   * id to the server with action 3. The method always returns true.
   */
  public final boolean submitForm(Item item)
  {
    if (item == registerButton)
    {
      MORANGE.instance.startRegistration();
    }
    else
    {
      if (item == activateButton)
      {
      }
      else
      {
        if (item == loginButton)
        {
          MORANGE.instance.login(MORANGE.instance.userName,
              MORANGE.instance.password, true);
        }
        else
        {
          if (item == feelButton)
          {
            MORANGE.instance.activate();
          }
          else
          {
            if (item == exitButton)
            {
              confirmExit();
            }
            else
            {
              boolean consumed = false;
              String key = item.label;

              // open url with web interface
              if (!StringUtil.isEmpty(key) && Screen.findHandler(key) == null)
              {
                WebInterface webInterface = (WebInterface) Registry.lookup("WebInterface");
                if (webInterface != null)
                {
                  Object state = null;
                  synchronized (webCache)
                  {
                    state = webCache.get(key);
                    if (state == null)
                    {
                      state = webInterface.load(null, null, false, false);
                      webCache.put(key, state);
                    }
                  }
                  consumed = webInterface.handle(state, item.href, key);
                }
              }
              else
              {
                consumed = super.submitForm(item);
              }
              if (item instanceof ButtonItem && !StringUtil.isEmpty(key) && consumed && ((ButtonItem) item).group > 0)
              {
                Vector ids = new Vector();
                ids.addElement(new Integer(((ButtonItem) item).order));
                sendNotify((byte) 3, ids, null, 0, null);
              }
            }
          }
        }
      }
    }
    return true;
  }

  private void replaceItems(Vector buttons)
  {
    synchronized (items)
    {
      // Every previous pushed button leaves both the screen and shortcutItems before the new ones
      // are added, which happens from the last to the first.
      clearFocus();
      while (!shortcutItems.isEmpty())
      {
        removeItem((Item) shortcutItems.firstElement());
        shortcutItems.removeElementAt(0);
      }
      for (int i = buttons.size() - 1; i >= 0; i--)
      {
        addOrReplaceButton((ButtonItem) buttons.elementAt(i));
      }
    }
    // The sound path is passed only when audio alerts are enabled; otherwise null is passed.
    MORANGE.instance.alert(alertDuration, MORANGE.bringToForegroundEnabled, MORANGE.vibrationEnabled, MORANGE.flashBacklightEnabled, MORANGE.audioAlertEnabled ? alertPath : null);
  }

  /**
   * Returns the first ButtonItem whose order equals the id, or null, while holding the lock of the
   * searched vector.
   */
  private static ButtonItem findButtonById(Vector items, int id)
  {
    synchronized (items)
    {
      for (int i = 0; i < items.size(); i++)
      {
        Item item = (Item) items.elementAt(i);
        if (item instanceof ButtonItem && ((ButtonItem) item).order == id)
        {
          return (ButtonItem) item;
        }
      }
      return null;
    }
  }

  public final void removeItemById(int id)
  {
    removeItem(findButtonById(items, id));
    // Removing the button from shortcutItems keeps loadHomepage from re-adding it later.
    shortcutItems.removeElement(findButtonById(shortcutItems, id));
  }

  private void removeItems(Vector ids)
  {
    synchronized (items)
    {
      clearFocus();
      setLocked(false);
      for (int i = 0; i < ids.size(); i++)
      {
        // The message's ids are Integer values holding button orders.
        int id = ((Integer) ids.elementAt(i)).intValue();
        removeItemById(id);
      }
      setLocked(true);
    }
  }

  public final void addOrReplaceButton(ButtonItem button)
  {
    synchronized (items)
    {
      // A button with a known order replaces the shown one directly, without animation; a new one
      // is queued at the end.
      ButtonItem oldButton = findButtonById(items, button.order);
      if (oldButton == null)
      {
        addItem(button, -1);
      }
      else
      {
        super.replaceItem(oldButton, button);
      }
    }
    synchronized (shortcutItems)
    {
      ButtonItem oldShortcutButton = findButtonById(shortcutItems, button.order);
      if (oldShortcutButton == null)
      {
        shortcutItems.addElement(button);
      }
      else
      {
        // The stale copy is dropped before the new one is appended, so shortcutItems keeps a
        // single entry per order id.
        shortcutItems.removeElement(oldShortcutButton);
        shortcutItems.addElement(button);
      }
    }
  }

  private void addButtons(Vector items)
  {
    synchronized (this.items)
    {
      clearFocus();

      setLocked(false);
      for (int i = 0; i < items.size(); i++)
      {
        ButtonItem button = (ButtonItem) items.elementAt(i);
        addOrReplaceButton(button);
      }
      setLocked(true);
    }
  }

  public final Message parseData(int type, InputStream dataStream) throws IOException
  {
    // Only HomeMessage.TYPE is parsed; any other type yields null.
    if (type == HomeMessage.TYPE)
    {
      return new HomeMessage().read(dataStream);
    }
    return null;
  }

  public final void onNotify(String path, Message msg)
  {
    // Messages that fail DataUtil's validity check for this screen are ignored.
    if (!DataUtil.isValid(msg, this))
    {
      return;
    }
    if (msg instanceof HomeMessage)
    {
      try
      {
        HomeMessage message = (HomeMessage) msg;
        switch (message.type)
        {
          // Type 101 replaces the pushed buttons, 102 removes them by id and 103 adds or replaces
          // them. Other types are ignored.
          case 101:
            replaceItems(message.items);
            break;
          case 102:
            removeItems(message.items);
            break;
          case 103:
            addButtons(message.items);
            break;
        }
      }
      catch (Exception e)
      {
        // Errors while applying a message are logged with a "ProcessNotifier:" prefix and not
        // rethrown.
        MORANGE.instance.console.log("ProcessNotifier: " + e);
      }
    }
  }

  public final String getLeftSoftLabel()
  {
    // The label matches handleLeftSoft: "Apps" when apps are allowed in connection state 1, "Hide"
    // when hiding is enabled, and otherwise a blank label.
    if (!MORANGE.instance.noApps &&
        MORANGE.instance.connection.state == 1)
    {
      return "Apps";
    }
    else
    {
      if (MORANGE.instance.enableHide)
      {
        return "Hide";
      }
      else
      {
        return " ";
      }
    }
  }

  public final boolean handleLeftSoft()
  {
    // Mirrors getLeftSoftLabel. When neither case applies, the key does nothing but still reports
    // true.
    if (!MORANGE.instance.noApps && MORANGE.instance.connection.state == 1)
    {
      super.openUrl(null, "moapp:mohomepage:ShowApps");
    }
    else
    {
      if (MORANGE.instance.enableHide)
      {
        MORANGE.instance.pauseApp();
      }
    }
    return true;
  }
}
