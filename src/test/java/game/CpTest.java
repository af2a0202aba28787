package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The CP handshake. The game itself starts through it (cMIDlet is the AppHandler); here a
 * second CpHandler shows the CP view, goes on after the view's first reply and starts its handler
 * after the second; with AppFlags.cpDisabled it does nothing.
 */
public class CpTest {
	@Test
	public void handshakeStartsTheGameUnlessDisabled() throws Exception {
		Phone phone = Phone.start();
		Class<?> appHandler = phone.type("com.tencent.mbox.cp.AppHandler");
		AtomicInteger started = new AtomicInteger();
		// Stands in for AppHandler and counts startGame calls. Every other call returns null.
		Object app = Proxy.newProxyInstance(appHandler.getClassLoader(), new Class<?>[] { appHandler },
				(proxy, method, args) -> {
					if (method.getName().equals("startGame")) {
						started.incrementAndGet();
					}
					return null;
				});
		Constructor<?> cpHandler = phone.type("com.tencent.mbox.cp.CpHandler").getConstructors()[0];
		// The same arguments serve both constructions, so only the cpDisabled flag differs.
		Object[] args = { phone.midlet, app, Game.field(phone.get("cMIDlet", "gameCanvas"), "display"), 0, 0, 240, 320,
				0, 0, 0, "" };

		Object cp = cpHandler.newInstance(args);
		Vector<?> events = (Vector<?>) Game.field(Game.field(cp, "view"), "events");
		// The view records its two replies before startGame: {1, 17}, then {1, 18}.
		Phone.waitUntil("startGame", 2000, () -> started.get() > 0);
		assertEquals("events", 2, events.size());
		assertArrayEquals(new int[] { 1, 17 }, (int[]) events.get(0));
		assertArrayEquals(new int[] { 1, 18 }, (int[]) events.get(1));

		// Must be set before the second construction, because the constructor checks it.
		phone.set("com.tencent.mbox.AppFlags", "cpDisabled", true);
		cp = cpHandler.newInstance(args);
		assertNull("no CP view", Game.field(cp, "view"));
		// Gives a late startGame time to show. The count must stay at the one call from the first
		// handler.
		phone.frames(10);
		assertEquals("started", 1, started.get());
	}
}
