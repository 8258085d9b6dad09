/*
 * Reports whether the application's canvas receives pointer events, i.e. touch input.
 */
package unnamed;

/**
 * What the device offers.
 */
public final class DeviceInfo {
	private static final DeviceInfo instance = new DeviceInfo();

	private DeviceInfo() {
	}

	public static DeviceInfo getInstance() {
		return instance;
	}

	public boolean isTouchEnabled() {
		return Application.instance.canvas.hasPointerEvents();
	}
}
