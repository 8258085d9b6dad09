package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import Main.MORANGE;

/**
 * Asks for a text in the phone's own editor. OK gives the text to the owner screen, a
 * ChangeListener, as onPropertyChanged(text, tag); both OK and Cancel return to the canvas.
 */
public final class TextPrompt implements CommandListener {
	private static final Command okCommand = new Command(Localization.translate("OK"), Command.OK, 1);
	private static final Command cancelCommand = new Command(Localization.translate("Cancel"), Command.CANCEL, 2);

	private final TextBox box;
	private final Object tag;
	private ChangeListener owner;

	public TextPrompt(String title, String text, int max, int constraints) {
		this(title, text, max, constraints, null);
	}

	public TextPrompt(String title, String text, int max, int constraints, Object tag) {
		this.tag = tag;
		String value = StringUtil.nullToEmpty(text);
		if (value.length() > max) {
			value = value.substring(0, max);
		}
		box = new TextBox(title, "", max, constraints);
		try {
			box.setString(value);
		} catch (IllegalArgumentException e) {
			// text not allowed by the constraints: start empty
		}
		box.addCommand(okCommand);
		if ((constraints & TextField.UNEDITABLE) == 0) {
			box.addCommand(cancelCommand);
		}
		box.setCommandListener(this);
	}

	/** owner gets the text; the canvas comes back with owner on top if it is shown there. */
	public void show(ChangeListener owner) {
		this.owner = owner;
		MORANGE.instance.display.setCurrent(box);
	}

	/** Shows text so the user can copy it with the phone's editor. */
	public static void copyText(String text) {
		new TextPrompt(Localization.translate("Copy"), text, Math.max(1, StringUtil.nullToEmpty(text).length()), TextField.ANY | TextField.UNEDITABLE).show(null);
	}

	public void commandAction(Command c, Displayable d) {
		ScreenBase back = owner instanceof ScreenBase ? (ScreenBase) owner : Application.instance.notifier;
		if (back != null) {
			back.show();
		} else {
			MORANGE.instance.display.setCurrent(Application.instance.canvas);
		}
		if (c == okCommand && owner != null) {
			owner.onPropertyChanged(box.getString(), tag);
		}
	}
}
