package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ListRecord extends Message
{
  /**
   * Read from configuration as hex; the default "1d" gives 29.
   */
  public static final int BSI_ID = Integer.parseInt(MORANGE.instance.lookup("BSI", "1d"), 16);
  /**
   * Ids waiting for a reply; a type 9 reply consumes its id and caches its pages only when that id
   * was here.
   */
  public static Vector pendingKeys = new Vector();
  
  public final Message read(InputStream input) throws IOException
  {
	type = (byte)input.read();
	values = new Vector();
    switch (type)
    {
      case 0x1: 
      
        // Types 1, 2 and 7 take everything still available as one raw byte array.
        byte bytes[] = new byte[StreamUtil.toLength(input.available())];
        input.read(bytes);
        values.addElement(bytes);
        break;
      case 0x2: 
      case 0x7: 
        bytes = new byte[StreamUtil.toLength(input.available())];
        input.read(bytes);
        values.addElement(bytes);
        break;
      case 0x5: 
        values.addElement(TextUtil.toText(StreamUtil.readChunk(input)));
        values.addElement(TextUtil.toText(StreamUtil.readChunk(input)));
        values.addElement(StreamUtil.readBlock(input));        
        break;
      case 0x9: 
        String id = TextUtil.toText(StreamUtil.readChunk(input));
        values.addElement(id);
        boolean cacheEnabled = pendingKeys.removeElement(id);
        // Collects garbage first when the remaining payload is larger than free heap.
        if (input.available() > Runtime.getRuntime().freeMemory()) System.gc();
        int count = StreamUtil.readCount(input);
        // Pages are read from the section stream; values becomes the id, then page name and
        // BrowserPage pairs.
        input = StreamUtil.openSection(input);
        for (int i = 0; i < count; i++)
        {
          String page = TextUtil.toText(StreamUtil.readChunk(input));
          byte[] data = StreamUtil.readBlock(input);
          values.addElement(page);
          values.addElement(BrowserPage.build(page, data));
          if (cacheEnabled) CacheManager.store("1", page, data); 
        }
        break;
      case 0xa: 
        values.addElement(TextUtil.toText(StreamUtil.readChunk(input)));
        values.addElement(TextUtil.toText(StreamUtil.readChunk(input)));
        values.addElement(TextUtil.toText(StreamUtil.readBytes(input)));
        values.addElement(StreamUtil.readBlock(input));
    }
    return this;
  }

  public final void write(OutputStream output) throws IOException
  {
    // The type byte goes first and selects the payload layout.
    output.write(type);
    switch (type)
    {
      case 0x1: 
        StreamUtil.writeBytes(output, TextUtil.encode((String)params.firstElement()));
        String pageId = (String)params.elementAt(1);
        // Field count is 5, plus 1 when a page id exists, matching the tagged fields 1, 2, 3, 4, 8
        // and 9 written below.
        int count = 5 + (TextUtil.isEmpty(pageId) ? 0 : 1);
        output.write(count);       

        if (!TextUtil.isEmpty(pageId)) 
        {
          output.write(1);
          StreamUtil.writeBytes(output, TextUtil.encode(pageId));
        }

        output.write(2);
        // Capped at four fifths of the screen maximum, or maxSize if smaller; 500 gives 400.
        StreamUtil.writeBytes(output, StreamUtil.toShortBytes((short)Math.min(MORANGE.instance.maxSize, 4 * Screen.getMaxSize() / 5)));

        output.write(3);
        StreamUtil.writeBytes(output, new byte[] {ByteTable.table[ByteTable.index]});

        output.write(4);
        StreamUtil.writeBytes(output, new byte[] {((Byte)params.elementAt(2)).byteValue()});

        output.write(8);
        StreamUtil.writeBytes(output, StreamUtil.toShortBytes((short)Screen.getMaxSize()));

        output.write(9);
        StreamUtil.writeBytes(output, TextUtil.encode(MORANGE.instance.mmsCenter));
        break;

      case 0x2: 
        ((BrowserPage)params.elementAt(0)).write(output);
        break;
      case 0x3: 
        StreamUtil.writeData(output, TextUtil.encode((String)params.firstElement()));
        break;
      case 0x5: 
        StreamUtil.writeShort(output, MORANGE.instance.maxSize);
        // No break here: type 5 goes on into the 0xa case and also writes the two strings.
        output.write(ByteTable.table[ByteTable.index]);
      case 0xa: 
        StreamUtil.writeBytes(output, TextUtil.encode((String)params.elementAt(0)));
        StreamUtil.writeBytes(output, TextUtil.encode((String)params.elementAt(1)));
        break;
      case 0x7: 
        StreamUtil.writeInt(output, ((Integer)params.firstElement()).intValue());
        break;
      case 0x9: 
        StreamUtil.writeShort(output, (short)Math.min(MORANGE.instance.maxSize, 4 * Screen.getMaxSize() / 5));
        output.write(ByteTable.table[ByteTable.index]);
        StreamUtil.writeBytes(output, TextUtil.encode((String)params.elementAt(0)));
        output.write(((Byte)params.elementAt(1)).byteValue());
        // The first two params are the string and byte written above; only the rest are counted
        // and written.
        StreamUtil.writeShort(output, params.size() - 2);
        for (int i = 2; i < params.size(); i++) StreamUtil.writeBytes(output, TextUtil.encode((String)params.elementAt(i)));
        break;
    }
  }
}
