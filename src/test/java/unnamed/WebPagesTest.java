package unnamed;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;

/** Issue 5 jobs: pages and tabs, client against the server stand-in. */
public class WebPagesTest {
	static ServerHarness server;

	@BeforeClass
	public static void up() throws Exception {
		server = new ServerHarness();
		server.server.addAccount("alice", "secret");
		Map<String, String> p = new HashMap<String, String>();
		p.put("TcpPort", String.valueOf(server.tcpPort));
		p.put("USERNAME", "alice");
		p.put("PASSWORD", "secret");
		EmulatorHarness.start(p);
	}

	@AfterClass
	public static void down() {
		EmulatorHarness.stop();
		server.stop();
	}

	@Test
	public void homePageOnHomeScreen() {
		assertTrue("session", EmulatorHarness.waitFor(() -> MORANGE.instance.connection.isReady(), 15000));
		HomeScreen home = HomeScreen.getInstance();
		assertTrue("home page items", EmulatorHarness.waitFor(() -> {
			for (int i = 0; i < home.items.size(); i++)
				if (home.items.elementAt(i) instanceof WrappedText && ((WrappedText) home.items.elementAt(i)).text.startsWith("Hello alice"))
					return true;
			return false;
		}, 15000));
	}
}
