package unnamed;

/**
 * Scrolls smoothly: scrollBy runs in a few steps on its own thread and reports each step's pixels
 * to the owner with onResult(step, this). idle is true while no scroll runs; it is set again
 * before the last step is reported.
 */
public final class ScrollHelper implements Runnable {
	private static final int STEPS = 5;

	public volatile boolean idle = true;

	private final ResultHandler owner;

	private int remaining;

	public ScrollHelper(ResultHandler owner) {
		this.owner = owner;
	}

	public synchronized void scrollBy(int delta) {
		remaining += delta;
		if (idle) {
			idle = false;
			new Thread(this).start();
		}
	}

	public void run() {
		for (int i = STEPS; ; i--) {
			int step;
			synchronized (this) {
				step = i <= 1 ? remaining : remaining / i;
				remaining -= step;
				if (i <= 1) {
					idle = true;
				}
			}
			owner.onResult(step, this);
			if (i <= 1) {
				return;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
