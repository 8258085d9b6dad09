/*
 * Encodes requests and decodes responses, choosing the layout by a leading type byte. read fills
 * items with decoded fields in stream order and returns this. write encodes from params, whose
 * positions and element types must match the type. A type 9 response also caches its raw image
 * bytes under group "1" when its id was queued in pendingKeys.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ListRecord extends Message
{
  /**
   * Parsed from the "BSI" property as hexadecimal, so the default "1d" gives 29.
   */
  public static final int BSI_ID = Integer.parseInt(MORANGE.instance.getPropertyOr("BSI", "1d"), 16);
  /**
   * Holds ids whose next type 9 response is cached; removeElement consumes the id, so only one
   * response is cached per entry.
   */
  public static Vector pendingKeys = new Vector();
  
  public final Message read(InputStream input) throws IOException
  {
	type = (byte)input.read();
	items = new Vector();
    switch (type)
    {
      case 0x1: 
      
        byte bytes[] = new byte[DataUtil.toLength(input.available())];
        input.read(bytes);
        items.addElement(bytes);
        break;
      case 0x2: 
      case 0x7: 
        bytes = new byte[DataUtil.toLength(input.available())];
        input.read(bytes);
        items.addElement(bytes);
        break;
      case 0x5: 
        items.addElement(StringUtil.fromBytes(DataUtil.readBytes(input)));
        items.addElement(StringUtil.fromBytes(DataUtil.readBytes(input)));
        items.addElement(DataUtil.readBlock(input));        
        break;
      case 0x9: 
        String id = StringUtil.fromBytes(DataUtil.readBytes(input));
        items.addElement(id);
        boolean cacheEnabled = pendingKeys.removeElement(id);
        if (input.available() > Runtime.getRuntime().freeMemory()) System.gc();
        int count = DataUtil.readCount(input);
        input = DataUtil.readSubStream(input);
        // After the id, items alternate page name and loaded image, so item 1 + 2k is a name and
        // item 2 + 2k is its image.
        for (int i = 0; i < count; i++)
        {
          String page = StringUtil.fromBytes(DataUtil.readBytes(input));
          byte[] data = DataUtil.readBlock(input);
          items.addElement(page);
          items.addElement(BrowserPage.loadImage(page, data));
          if (cacheEnabled) CacheManager.store("1", page, data); 
        }
        break;
      case 0xa: 
        items.addElement(StringUtil.fromBytes(DataUtil.readBytes(input)));
        items.addElement(StringUtil.fromBytes(DataUtil.readBytes(input)));
        items.addElement(StringUtil.fromBytes(DataUtil.readBlock(input)));
        items.addElement(DataUtil.readBlock(input));
    }
    return this;
  }

  public final void write(OutputStream output) throws IOException
  {
    output.write(type);
    switch (type)
    {
      case 0x1: 
        DataUtil.writeBytes(output, StringUtil.toBytes((String)params.firstElement()));
        String pageId = (String)params.elementAt(1);
        // The count must match the tagged fields that follow: tags 2, 3, 4, 8 and 9 always, plus
        // tag 1 with a page id, giving 5 or 6.
        int count = 5 + (StringUtil.isEmpty(pageId) ? 0 : 1);
        output.write(count);       

        if (!StringUtil.isEmpty(pageId)) 
        {
          output.write(1);
          DataUtil.writeBytes(output, StringUtil.toBytes(pageId));
        }

        output.write(2);
        // Size limit example: with a 320-pixel screen, four fifths gives 256, unless the
        // configured maximum is lower.
        DataUtil.writeBytes(output, DataUtil.toShortBytes((short)Math.min(MORANGE.instance.maxImageSize, 4 * Screen.screenHeight / 5)));

        output.write(3);
        DataUtil.writeBytes(output, new byte[] {Settings.imageQualities[Settings.imageQualityIndex]});

        output.write(4);
        DataUtil.writeBytes(output, new byte[] {((Byte)params.elementAt(2)).byteValue()});

        output.write(8);
        DataUtil.writeBytes(output, DataUtil.toShortBytes((short)Screen.screenHeight));

        output.write(9);
        DataUtil.writeBytes(output, StringUtil.toBytes(MORANGE.instance.mmsCenter));
        break;

      case 0x2: 
        ((BrowserPage)params.elementAt(0)).writeSubmit(output);
        break;
      case 0x3: 
        DataUtil.writeData(output, StringUtil.toBytes((String)params.firstElement()));
        break;
      case 0x5: 
        // There is no break here: type 5 writes the size limit and quality, then falls through to
        // the two strings that type 10 also writes.
        DataUtil.writeShort(output, MORANGE.instance.maxImageSize);
        output.write(Settings.imageQualities[Settings.imageQualityIndex]);
      case 0xa: 
        DataUtil.writeBytes(output, StringUtil.toBytes((String)params.elementAt(0)));
        DataUtil.writeBytes(output, StringUtil.toBytes((String)params.elementAt(1)));
        break;
      case 0x7: 
        DataUtil.writeInt(output, ((Integer)params.firstElement()).intValue());
        break;
      case 0x9: 
        DataUtil.writeShort(output, Math.min(MORANGE.instance.maxImageSize, 4 * Screen.screenHeight / 5));
        output.write(Settings.imageQualities[Settings.imageQualityIndex]);
        DataUtil.writeBytes(output, StringUtil.toBytes((String)params.elementAt(0)));
        output.write(((Byte)params.elementAt(1)).byteValue());
        // The first two params are the id and a flag, so [id, flag, "a", "b"] writes a count of 2.
        DataUtil.writeShort(output, params.size() - 2);
        for (int i = 2; i < params.size(); i++) DataUtil.writeBytes(output, StringUtil.toBytes((String)params.elementAt(i)));
        break;
    }
  }
}
