/*
 * Timer callback that updates the shared clock text and the application clock only when the minute
 * changes, and requests garbage collection when free memory drops below 10000 bytes.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

public final class GcTimerTask extends TimerTask {
	private long lastTick;
	
	public final void run() {
		long tick = System.currentTimeMillis();
		
		if (!TimeUtil.sameMinute(lastTick, tick)) {
			lastTick = tick;
			
			MORANGE.instance.clock = TimeUtil.formatTime(tick);
			
			Application.instance.updateClock();
		}
		
		long free = Runtime.getRuntime().freeMemory();
		if (free < 10000) {
			System.gc();
		}
	}
}
