package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Handles chosen commands; false leaves a command to the defaults.
 */
public interface CommandHandler {
	boolean handleCommand(Command command);
}
