/*
 * Builds the General Settings screen and pairs a chooser factory with an apply method for font
 * size, volume and clock. The constructor adds one ButtonItem per setting, each using the same
 * "$:" string as its action and its key. Each create method builds an OptionChooser preset to the
 * current value. The matching apply method reads selectedIndex back, stores it and refreshes what
 * depends on it. applyClock relies on lastClockSync, so createClockChooser must run before it.
 */
package unnamed;

import Main.MORANGE;

public final class GeneralSettingsScreen extends Screen {

	/**
	 * Time captured when the clock chooser was built; applyClock uses it to find the slot that
	 * stood for "now".
	 */
	public static long lastClockSync;

	/**
	 * Font size labels, indexed the same way as Fonts.fontSize, so the stored index selects the
	 * label directly.
	 */
	public static final String[] fontSizeLabels = { "1 - .", "2 - o", "3 - O" };

	public GeneralSettingsScreen() {
		super(Localization.translate("General Settings"), null, false);

		((ButtonItem) addItem(new ButtonItem(this, Localization.translate("Auto login for me"), null, null, "$:AUTO_LOGIN", 1, null, null)).setKey("$:AUTO_LOGIN")).addFlags(256);
		addItem(new ButtonItem(this, Localization.translate("Connection type"), null, null, "$:CONNECTION", 1, null, null)).setKey("$:CONNECTION");
		addItem(new ButtonItem(this, Localization.translate("Sound volume"), null, null, "$:VOLUME", 1, null, null)).setKey("$:VOLUME");
		addItem(new ButtonItem(this, Localization.translate("Clock"), null, null, "$:CLOCK", 1, null, null)).setKey("$:CLOCK");
		addItem(new ButtonItem(this, Localization.translate("Font size"), null, null, "$:FONT_SIZE", 1, null, null)).setKey("$:FONT_SIZE");
		addItem(new ButtonItem(this, Localization.translate("Image quality"), null, null, "$:IMAGE_QUALITY", 1, null, null)).setKey("$:IMAGE_QUALITY");
		((ButtonItem) addItem(new ButtonItem(this, Localization.translate("Alert - Audio"), null, null, "$:AUDIO_ALERT", 1, null, null)).setKey("$:AUDIO_ALERT")).addFlags(256);
		((ButtonItem) addItem(new ButtonItem(this, Localization.translate("Alert - Vibration"), null, null, "$:VIBRATION", 1, null, null)).setKey("$:VIBRATION")).addFlags(256);
		((ButtonItem) addItem(new ButtonItem(this, Localization.translate("Alert - Flash backlight"), null, null, "$:FLASH_BACKLIGHT", 1, null, null)).setKey("$:FLASH_BACKLIGHT")).addFlags(256);
		((ButtonItem) addItem(new ButtonItem(this, Localization.translate("Alert - Activate app."), null, null, "$:BRING_TO_FOREGROUND", 1, null, null)).setKey("$:BRING_TO_FOREGROUND")).addFlags(256);
		addItem(new ButtonItem(this, Localization.translate("Camera"), null, null, "$:CAMERA_RESOLUTION", 1, null, null)).setKey("$:CAMERA_RESOLUTION");
	}

	public static OptionChooser createFontSizeChooser() {
		return new OptionChooser(null, Localization.translate("Font Size"), null, fontSizeLabels, null, Fonts.fontSize);
	}

	/**
	 * Saves the index as text under FONT_SIZE_IDX, then reloads fonts and refreshes the
	 * application so layout uses the new size.
	 */
	public static void applyFontSize(OptionChooser chooser) {
		Fonts.fontSize = chooser.selectedIndex;
		Preferences.set("FONT_SIZE_IDX", String.valueOf(Fonts.fontSize));
		Fonts.reload();
		Application.refresh();
	}

	public static OptionChooser createVolumeChooser() {
		// Labels come from MORANGE.volumeBars, translated, so the chooser index and volumeLevel
		// share one scale.
		String[] labels = new String[MORANGE.volumeBars.length];

		for (int i = 0; i < labels.length; i++) {
			labels[i] = Localization.translate(MORANGE.volumeBars[i]);
		}

		return new OptionChooser(null, Localization.translate("Sound Volume"), null, labels, null, MORANGE.instance.volumeLevel);
	}

	public static void applyVolume(OptionChooser chooser) {
		MORANGE.instance.volumeLevel = chooser.selectedIndex;
		Preferences.set("VOLUME", String.valueOf(MORANGE.instance.volumeLevel));
	}

	public static OptionChooser createClockChooser() {
		lastClockSync = System.currentTimeMillis();
		String[] labels = new String[48];
		String clockText;
		// The formatted current time, minus its first three characters, is parsed and scaled by
		// 60,000 ms, giving the start of the 48 half-hour slots (24 hours).
		int startMillis = Integer.parseInt((clockText = TimeUtil.formatTime(lastClockSync)).substring(3)) * 60 * 1000;

		// one entry per half hour
		for (int slot = 0; slot < labels.length; slot++) {
			// Each slot is formatted with the clock offset subtracted.
			labels[slot] = TimeUtil.formatTime(startMillis - TimeUtil.getOffset());
			startMillis += 30 * 60 * 1000;
		}

		// Preselects the slot whose text equals the current time; if none matches, the index comes
		// from DataUtil.indexOfString.
		int index = DataUtil.indexOfString(labels, clockText);
		return new OptionChooser(null, Localization.translate("Set clock"), null, labels, null, index);
	}

	public static void applyClock(OptionChooser chooser) {
		// Finds the slot matching the time at chooser creation with the offset removed. The new
		// offset is the slot distance times 30 minutes: picking two slots after it gives 3,600,000
		// ms.
		int index = DataUtil.indexOfString(chooser.options, TimeUtil.formatTime(lastClockSync - TimeUtil.getOffset()));
		TimeUtil.setOffset((chooser.selectedIndex - index) * 30 * 60 * 1000);
		MORANGE.instance.updateClock();
	}
}
