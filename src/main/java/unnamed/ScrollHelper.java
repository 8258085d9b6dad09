package unnamed;

/**
 * Scrolls smoothly: scrollBy runs in a few steps on its own thread and reports each step's pixels
 * to the owner with onResult(step, this). active is true while idle; it is set before the last step
 * is reported.
 */
public final class ScrollHelper implements Runnable {
	private static final int STEPS = 5;

	public volatile boolean active = true;

	private final ResultHandler owner;

	private int remaining;

	public ScrollHelper(ResultHandler owner) {
		this.owner = owner;
	}

	public synchronized void scrollBy(int delta) {
		remaining += delta;
		if (active) {
			active = false;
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
					active = true;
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
