package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.log.Logger;

/**
 * The game running in MicroEmulator's Headless phone (record stores in memory), one per test JVM
 * (Surefire forks a JVM per test class). The game's classes live in MicroEmulator's MIDlet class
 * loader, not on the test class path: reach them only through this class (names without a dot are
 * in package {@code main}), never by naming them in test code.
 */
public final class Phone {
	/** Key codes as GameScreen.mapKeyCode reads them. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = '*', POUND = '#';

	/** One frame of the game loop, in ms. */
	public static final int FRAME = 70;

	/**
	 * MicroEmulator reports platformRequest through its message listeners with this prefix. The
	 * listener strips it and keeps the URL.
	 */
	private static final String URL_MESSAGE = "MIDlet requests that the device handle the following URL: ";

	/**
	 * Headless.main may run only once per JVM, so every test class shares this one instance.
	 */
	private static Phone phone;

	/** The URLs the game handed to MIDlet.platformRequest, in order. */
	public final List<String> urls = new CopyOnWriteArrayList<>();

	/** The game's MIDlet (kept: after it ends, MicroEmulator runs its launcher instead). */
	public final MIDlet midlet;

	private final DisplayAccess display;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Registered once, because start() builds only one Phone.
		Message.addListener((level, title, text, e) -> {
			if (text != null && text.startsWith(URL_MESSAGE)) {
				urls.add(text.substring(URL_MESSAGE.length()));
			}
		});
	}

	/** Starts the game from the MIDlet jar (system property midlet.jar) once, and returns it. */
	public static synchronized Phone start() {
		if (phone == null) {
			Logger.setLocationEnabled(false);
			// The jar defaults to target/huiwu.jar when midlet.jar is unset.
			Headless.main(new String[] { System.getProperty("midlet.jar", "target/huiwu.jar") });
			// Matched by class name, so another MIDlet (such as MicroEmulator's launcher) does not
			// count as started.
			waitUntil("the MIDlet starts", 10000, () -> MIDletBridge.getCurrentMIDlet() != null
					&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("main.cMIDlet"));
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			waitUntil("the game shows its canvas", 10000, () -> MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
					&& MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() != null);
			phone = new Phone(m);
		}
		return phone;
	}

	/** A class of the game (or of its stand-ins), as the MIDlet class loader has it. */
	public Class<?> type(String name) {
		try {
			// Initialising the class runs its static initialisers, as the game's own first use
			// would.
			return Class.forName(name.indexOf('.') < 0 ? "main." + name : name, true,
					midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private Field field(String cls, String name) {
		// getDeclaredField sees only one class's own fields, so the search climbs the
		// superclasses.
		for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + cls + "." + name);
	}

	/** A static field, e.g. get("Globals", "state"). */
	public Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** An int (or byte, short, char) static field. */
	public int getInt(String cls, String name) {
		Object v = get(cls, name);
		// Character is not a Number, so a char field needs its own branch.
		return v instanceof Character ? (Character) v : ((Number) v).intValue();
	}

	/** A Globals int field, e.g. global("state") for the game state. */
	public int global(String name) {
		return getInt("Globals", name);
	}

	public void set(String cls, String name, Object value) {
		try {
			field(cls, name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a static method whose parameters are the given arguments' primitive types or classes. */
	public Object call(String cls, String name, Object... args) {
		for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Only the name and argument count are matched. invoke unboxes the arguments and
				// throws IllegalArgumentException for a wrong overload, and then the next one is
				// tried.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(null, args);
					} catch (IllegalArgumentException e) {
						// another overload
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + cls + "." + name);
	}

	/** The colour (0xRRGGBB) of a pixel of the phone's screen as the game last painted it. */
	public int pixel(int x, int y) {
		try {
			// The display image is reachable only through J2SEDeviceDisplay's private context
			// field.
			Field f = J2SEDeviceDisplay.class.getDeclaredField("context");
			f.setAccessible(true);
			int[] rgb = new int[1];
			((EmulatorContext) f.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent().getDisplayImage()
					.getRGB(rgb, 0, 1, x, y, 1, 1);
			// Drops the alpha byte, so 0xFF336699 becomes 0x336699.
			return rgb[0] & 0xFFFFFF;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a key on the phone, as its keypad does, and returns once the game's canvas has it. */
	public void press(int key) {
		display.keyPressed(key);
		sync();
	}

	public void release(int key) {
		display.keyReleased(key);
		sync();
	}

	/** Waits until MicroEmulator's event queue has handled everything put in it so far. */
	public void sync() {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued. Once the latch opens, earlier key
		// events have reached the canvas.
		display.getDisplay().callSerially(done::countDown);
		try {
			if (!done.await(5, TimeUnit.SECONDS)) {
				throw new AssertionError("MicroEmulator's event queue is stuck");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, each held for two frames. */
	public void tap(int key) {
		press(key);
		// The key is held across game frames, so the loop sees it both down and up.
		frames(2);
		release(key);
		frames(2);
	}

	/** Taps the keys in order. */
	public void keys(int... keys) {
		for (int k : keys) {
			tap(k);
		}
	}

	/** Lets about n frames pass. */
	public void frames(int n) {
		try {
			// The cast to long keeps a large n from overflowing int. Sleeping only approximates
			// frames, since the game keeps its own timing.
			Thread.sleep((long) n * FRAME);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** MicroEmulator pauses the MIDlet (as a phone does for a call) ... */
	public void pause() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	/** ... and starts it again. */
	public void resume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	/** Scrolls the title menu down to item n (1-9). */
	public void scrollTo(int n) {
		while (global("titleItem") != n) {
			tap(DOWN);
			// Waits for the menu to settle before titleItem is read again, so one step is not
			// counted twice.
			frames(4);
		}
	}

	/** Waits until the Globals field has the value; fails with the last value seen. */
	public void awaitGlobal(String name, int value, long ms) {
		try {
			waitUntil("Globals." + name + " == " + value, ms, () -> global(name) == value);
		} catch (AssertionError e) {
			// Rethrown with the value as it stands after the timeout, for the failure message.
			throw new AssertionError(e.getMessage() + " (it is " + global(name) + ")");
		}
	}

	public static void waitUntil(String what, long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so a condition that comes true at the
		// deadline still passes.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
