/*
 * Creates one token object per document-type icon. When the class is initialised, it registers
 * each token with its image resource path through the inherited register method.
 */
package unnamed;

public final class DocumentIcons extends Fonts
{
  public static Object appIcon = new Object();
  public static Object docIcon = new Object();
  public static Object xlsIcon = new Object();
  public static Object txtIcon = new Object();
  public static Object imgIcon = new Object();
  public static Object mospaceIcon = new Object();

  static
  {
    register(docIcon, "/files/doc.png");
    register(xlsIcon, "/files/xls.png");
    register(imgIcon, "/files/img.png");
    register(txtIcon, "/files/txt.png");
    register(mospaceIcon, "/files/mospace.png");
    register(appIcon, "/files/_icon.png");
  }
}
