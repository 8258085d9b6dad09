package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Base of the settings screens: while one is on top, a browser page shown below is not revealed.
 */
public abstract class SettingsScreen extends Screen {
	public SettingsScreen(String title, Image icon, boolean fullscreen) {
		super(title, icon, fullscreen);
	}
}
