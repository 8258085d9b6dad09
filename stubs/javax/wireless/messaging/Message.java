// Stands in for the Wireless Messaging API (JSR-120/205), a device API MicroEmulator 2.0.4 lacks.
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
