/*
 * Sends one multipart MMS to the given number, with one part per name and data pair. Returns false
 * on missing or unequal lists or any exception, true once sent, and always closes the connection.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public class MmsSender implements MmsService
{
  public final boolean send(String phone, String subject, Vector names, Vector data)
  {
    if (names == null || data == null || names.size() != data.size()) return false;
    MessageConnection connection = null;
    try
    {
      connection = (MessageConnection)Connector.open("mms://" + phone);
      MultipartMessage message = (MultipartMessage)connection.newMessage(MessageConnection.MULTIPART_MESSAGE);     
      message.setSubject(subject);
      for (int i = 0; i < names.size(); i++)
      {
        MORANGE.instance.console.log("sendMMS: " + names.elementAt(i) + " " + ((byte[])data.elementAt(i)).length);
        String name = (String)names.elementAt(i);
        byte[] pair = (byte[])data.elementAt(i);
        int offset = 0;
        int len = pair.length;
        // A name starting with "mo" and longer than two characters loses that prefix and skips
        // four leading bytes. For example, "mofile.jpg" with 1004 bytes becomes "file.jpg" with
        // bytes 4 to 1003.
        if (StringUtil.startsWith(name, "mo") && name.length() > 2) 
        {
          name = name.substring(2);
          offset = 4;
          len -= 4;
        }
        // The name is passed as the MIME type argument, and "id" plus the index as the content id.
        message.addMessagePart(new MessagePart(pair, offset, len, name, "id" + i, "localtion", null));
      }
      connection.send(message);
      return true;
    }
    catch (Exception ex)
    {
      MORANGE.instance.console.log("sendMms: " + ex);
      return false;
    }
    finally
    {
      try
      {
        if (connection != null) connection.close();
      }
      catch (Exception ex)
      {
      }
    }
  }
}
