/*
 * Creates one token object per email status icon. When the class is initialised, it registers each
 * token with its image resource path through the inherited register method.
 */
package unnamed;

public final class EmailIcons extends Fonts
{
  public static Object attachmentIcon = new Object();
  /**
   * baseIcon and defaultIcon reuse the inherited blankIcon, so they point to the same object and
   * are not registered here.
   */
  public static Object baseIcon = blankIcon;
  public static Object readIcon = new Object();
  public static Object repliedIcon = new Object();
  public static Object sentIcon = new Object();
  public static Object deliveredIcon = new Object();
  public static Object draftIcon = new Object();
  public static Object failedIcon = new Object();
  public static Object emailIcon = new Object();
  public static Object defaultIcon = blankIcon;

  static
  {
    register(attachmentIcon, "/email/att.png");
    register(readIcon, "/email/read.png");
    register(repliedIcon, "/email/replied.png");
    register(sentIcon, "/email/sent.png");
    register(deliveredIcon, "/email/delivered.png");
    register(draftIcon, "/email/draft.png");
    register(failedIcon, "/email/failed.png");
    register(emailIcon, "/email/_icon.png");
  }
}
