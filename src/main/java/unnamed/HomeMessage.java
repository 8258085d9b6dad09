package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Home screen message (frame type TYPE). type is the action: from the server 101 (items that
 * replace the pushed ones), 102 (order ids to remove), 103 (buttons to add or replace); to the
 * server 3 (order id of a clicked pushed button). Items run to the end of the payload, each in
 * the item stream format (Item.read); ids are int32.
 */
public final class HomeMessage extends Message {
  public static final int TYPE = 18;

  public final HomeMessage setData(byte action, Vector values) {
    type = action;
    params = values;
    return this;
  }

  public final Message read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    type = data.readByte();
    items.removeAllElements();
    while (data.available() > 0) {
      if (type == 102) {
        items.addElement(new Integer(data.readInt()));
      } else {
        items.addElement(Item.read(null, data));
      }
    }
    return this;
  }

  public final void write(OutputStream out) throws IOException {
    DataOutputStream data = new DataOutputStream(out);
    data.writeByte(type);
    for (int i = 0; i < params.size(); i++) {
      data.writeInt(((Integer) params.elementAt(i)).intValue());
    }
    data.flush();
  }
}
