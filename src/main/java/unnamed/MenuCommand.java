/*
 * A menu command that carries its own label, type code, tag, icon, owner screen and optional
 * sub-commands. readCommands reads a count byte and builds that many commands from the stream,
 * each through DataUtil.readProperties. readProperty decodes property 1 as an Item that becomes
 * the tag and label, and property 2 as a nested command list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class MenuCommand extends Command implements Commandable
{
  /**
   * Type 4 selects the secondary command icon in getIcon.
   */
  public static final MenuCommand CANCEL_COMMAND = new MenuCommand(4, Localization.translate("Cancel"), SCREEN, 10000, null);
  public String label;
  public Object tag = null;
  public int type = 0;
  public Vector subCommands;
  public Image icon;
  public Screen owner;

  public MenuCommand(int type, String label, int commandType, int priority, Object tag)
  {
    super(label, commandType, priority);
    this.label = label;
    this.type = type;
    this.tag = tag;
  }

  public final synchronized void addSubCommand(Command command)
  {
    if (subCommands == null) subCommands = new Vector();
    VectorUtil.addTo(subCommands, command);
  }

  public final synchronized void clearSubCommands()
  {
    if (subCommands != null) subCommands.removeAllElements();
  }

  public final synchronized boolean hasSubCommands()
  {
    return subCommands != null && !subCommands.isEmpty();
  }

  /**
   * Overrides Command.getLabel, so isSeparator and other callers see the label field, which
   * property 1 can replace.
   */
  public final String getLabel()
  {
    return label;
  }

  public final Image getIcon()
  {
    // An assigned icon wins; otherwise types 1, 2 and 7 get the primary icon, types 3, 4 and 5 the
    // secondary, and all others the default.
    if (icon != null) return icon;
    switch (type)
    {
      case 1:
      case 2:
      case 7: return Fonts.getImage(Fonts.primaryCommandIcon);
      case 3:
      case 4:
      case 5: return Fonts.getImage(Fonts.secondaryCommandIcon);
      default: return Fonts.defaultImage;
    }
  }

  public static boolean isSeparator(Command command)
  {
    // A command labelled "-" is a separator.
    return command != null && "-".equals(command.getLabel());
  }

  public static boolean hasChildren(Command command)
  {
    // This is true even when the sub-command list exists but is empty, unlike hasSubCommands.
    return command instanceof MenuCommand && ((MenuCommand)command).subCommands != null;
  }

  public static void readCommands(Screen owner, InputStream src, Vector commands, int priority) throws IOException
  {
    if (commands == null) return;
    // At end of stream read returns -1 and nothing is added. Priorities rise from the base, so
    // base 10 gives 10, 11, 12.
    int count = src.read();
    for (int i = 0; i < count; i++) commands.addElement(new MenuCommand(owner, priority + i, src));
  }

  private MenuCommand(Screen owner, int priority, InputStream src) throws IOException
  {
    // The label field stays null until property 1 sets it.
    super("", Command.SCREEN, priority);
    this.owner = owner;
    DataUtil.readProperties(src, this);
  }

  public final void readProperty(byte index, byte[] data) throws IOException
  {
    switch (index)
    {
      case 1: /* Item */

        Item selectedItem = Item.read(owner, new ByteArrayInputStream(data));
        tag = selectedItem;
        label = selectedItem.getId();
        break;
      case 2:

        Vector commands = new Vector();
        // Nested commands take priorities starting at this command's own.
        readCommands(owner, new ByteArrayInputStream(data), commands, getPriority());
        for (int i = 0; i < commands.size(); i++) addSubCommand((Command)commands.elementAt(i));
    }
  }
}
