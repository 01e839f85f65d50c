package unnamed;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import javax.microedition.midlet.MIDlet;

/**
 * The phone for the tests: MicroEmulator without a window, as its Headless
 * starter runs it, with game.CMIDlet loaded by the emulator's MIDlet class
 * loader. Each start is a new game with its own classes and record stores,
 * once the game before it has stopped its loops and its threads have ended.
 * The game's fields are read by path ("GameCanvas.player.vars[0]"); keys go
 * through the host's display to the canvas shown.
 */
final class Phone {
	/**
	 * Game-key codes as MicroEmulator passes them. Number keys are sent as their characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** The addresses the game asked the host to open. */
	static final List<String> requests = new ArrayList<String>();
	/**
	 * Replaced on every start. A class or object from an earlier game belongs to another loader
	 * and cannot be mixed with the new game's.
	 */
	static ClassLoader loader;
	private static MIDlet midlet;

	/**
	 * platformRequest only records the URL and returns false, so the host never opens anything.
	 */
	private static final class Context implements EmulatorContext {
		private final DisplayComponent component = new NoUiDisplayComponent();
		private final InputMethod input = new J2SEInputMethod();
		private final DeviceDisplay display = new J2SEDeviceDisplay(this);
		private final FontManager fonts = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return component;
		}

		public InputMethod getDeviceInputMethod() {
			return input;
		}

		public DeviceDisplay getDeviceDisplay() {
			return display;
		}

		public FontManager getDeviceFontManager() {
			return fonts;
		}

		public InputStream getResourceAsStream(String name) {
			// Resources load through the running MIDlet's class, and so through its loader.
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			requests.add(url);
			return false;
		}
	}

	/** Ends the game running, if any, and starts a new one. */
	static void start() {
		final MIDlet previous = midlet;
		// A context still set means the game is running, so it is destroyed first.
		if (previous != null && MIDletBridge.getMIDletContext(previous) != null) {
			call(get("game.CMIDlet.instance"), "destroyApp", true);
		}
		if (previous != null) {
			set("GameCanvas.running", false);
			set("GameCanvas2.running", false);
			// Stopping both loops lets the MIDletThreads end. The next game starts only once none
			// remains, or after 20 s it fails.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MIDletThread), 20000);
		}
		requests.clear();
		Common emulator = new Common(new Context());
		// "--rms memory" keeps record stores in memory, so each start has no save.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "game.CMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// Until the new CMIDlet is up, the previous one may still be reported as current.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.CMIDlet"), 5000);
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		// The game sets instance once it has started.
		waitUntil("game.CMIDlet.instance", null, false, 5000);
	}

	static boolean onGameCanvas() {
		return current().getClass().getSimpleName().equals("GameCanvas");
	}

	/**
	 * Starts a game and answers the splash's sound prompt, until the title's menu
	 * shows. The splash asks only when its sound could be loaded in time.
	 */
	static void startToMenu() {
		start();
		// Either the prompt shows (stage 1), or the game canvas comes directly when the sound
		// wasn't loaded in time.
		waitFor(() -> i("GameCanvas2.stage") == 1 || onGameCanvas(), 15000);
		if (!onGameCanvas()) {
			press(SOFT_RIGHT);
		}
		waitFor(Phone::onGameCanvas, 15000);
		pause(200);
	}

	/** A new game in level 0, then the game's loop stopped, its data left loaded for the rules to be called. */
	static void stoppedInLevelZero() {
		startToMenu();
		newGame();
		// Stops the loop so rules can be called without a frame racing them. Fields and tables
		// stay loaded.
		call(get("game.CMIDlet.instance"), "destroyApp", true);
		pause(200);
	}

	/** From the menu, a new game, until the player stands in level 0 with the tutorial's keys pressed. */
	static void newGame() {
		press(FIRE);
		waitUntil("GameCanvas.screen", 4, true, 15000);
		waitUntil("GameCanvas.tutorialActive", true, true, 2000);
		// The tutorial waits for LEFT, RIGHT and FIRE, in that order.
		press(LEFT);
		press(RIGHT);
		press(FIRE);
		waitUntil("GameCanvas.tutorialActive", false, true, 3000);
		waitUntil("GameCanvas.screen", 4, true, 1000);
		pause(200);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Object current() {
		return display().getCurrent();
	}

	static void press(int key) {
		// A press is a 110 ms hold.
		hold(key, 110);
	}

	static void hold(int key, int millis) {
		display().keyPressed(key);
		pause(millis);
		// If the key ended the MIDlet, its context is gone and the release is skipped.
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			display().keyReleased(key);
		}
		// The 70 ms gap keeps the next press from merging with this one.
		pause(70);
	}

	/** Holds the key down until the condition holds (or fails after millis). */
	static void holdUntil(int key, Condition condition, int millis) {
		display().keyPressed(key);
		try {
			waitFor(condition, millis);
		} finally {
			// The key is released even on timeout, so it is not held into the next step.
			display().keyReleased(key);
		}
		pause(70);
	}

	static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition condition, int millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			// The deadline is checked after the condition, so a condition that holds at the last
			// poll passes. Polls run every 20 ms.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pause(20);
		}
	}

	/** Waits until the value at path equals (or, with equal false, differs from) value. */
	static void waitUntil(final String path, final Object value, final boolean equal, int millis) {
		try {
			waitFor(() -> equal == same(get(path), value), millis);
		} catch (AssertionError e) {
			// The value is read again for the message, so it may differ from the last polled one.
			throw new AssertionError(path + " is " + get(path) + ", waited for " + (equal ? "" : "not ") + value);
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			// Numbers compare by value, so an Integer 4 matches a Short or Byte 4.
			return ((Number) a).longValue() == ((Number) b).longValue();
		}
		return a == null ? b == null : a.equals(b);
	}

	static Class<?> type(String name) {
		try {
			// A name without a dot is in package unnamed.
			return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The value at "Class.field.field[index]...", classes of package unnamed unless qualified. */
	static Object get(String path) {
		return walk(path, false, null);
	}

	static void set(String path, Object value) {
		walk(path, true, value);
	}

	static int i(String path) {
		return ((Number) get(path)).intValue();
	}

	/** The value at "field.field[index]..." of an object of the game. */
	static Object get(Object root, String path) {
		return walk(root, path.split("\\."), 0, false, null);
	}

	private static Object walk(String path, boolean store, Object value) {
		String[] parts = path.split("\\.");
		// A path starting with "game" names its class with two parts. Fields start at the third
		// part.
		int first = parts[0].equals("game") ? 2 : 1;
		return walk(type(first == 2 ? parts[0] + "." + parts[1] : parts[0]), parts, first, store, value);
	}

	private static Object walk(Object root, String[] parts, int first, boolean store, Object value) {
		Class<?> owner = root instanceof Class ? (Class<?>) root : root.getClass();
		Object target = root instanceof Class ? null : root;
		try {
			for (int p = first; p < parts.length; p++) {
				String part = parts[p];
				int bracket = part.indexOf('[');
				// Each field is looked up on the runtime class of the current value, and on the
				// owner class for statics (target null).
				Field field = field(target == null ? owner : target.getClass(), bracket < 0 ? part : part.substring(0, bracket));
				boolean last = p == parts.length - 1;
				// Only the last part stores. Without an index it sets the field; with indexes, the
				// last index stores into the array.
				if (last && bracket < 0 && store) {
					field.set(target, value);
					return null;
				}
				target = field.get(target);
				// Handles several indexes in one part, as in "a[1][2]".
				for (int at = bracket; at >= 0; at = part.indexOf('[', at + 1)) {
					int index = Integer.parseInt(part.substring(at + 1, part.indexOf(']', at)));
					if (last && store && part.indexOf('[', at + 1) < 0) {
						Array.set(target, index, value);
						return null;
					}
					target = Array.get(target, index);
				}
			}
			return target;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		// getDeclaredField sees one class only, so the superclasses are searched too.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new RuntimeException("no field " + name + " in " + type);
	}

	/** Puts the player at (x, y) in the level and waits for the camera to come. */
	static void teleport(int x, int y) {
		set("GameCanvas.player.posX", x << 8);
		set("GameCanvas.player.posY", y << 8);
		set("GameCanvas.player.velY", 0);
		// The first read starts from -100 so it never passes. The wait ends when two reads 100 ms
		// apart differ by at most 4.
		int[] camera = { -100 };
		waitFor(() -> {
			pause(100);
			return Math.abs(camera[0] - (camera[0] = i("Camera.cameraX"))) <= 4;
		}, 3000);
	}

	/** The actor of a level record while it is in the pool, else null. */
	static Object actor(int id) {
		// actorSlot maps a level record id to its pool slot, and a negative slot means it is not
		// in the pool.
		int slot = i("GameCanvas.actorSlot[" + id + "]");
		return slot < 0 ? null : get("GameCanvas.actors[" + slot + "]");
	}

	/** The actors in the pool. */
	static List<Object> actors() {
		List<Object> list = new ArrayList<Object>();
		// The pool is a list linked through actorNext from activeHead, ending at a negative slot.
		for (int slot = i("GameCanvas.activeHead"); slot >= 0; slot = i("GameCanvas.actorNext[" + slot + "]")) {
			list.add(get("GameCanvas.actors[" + slot + "]"));
		}
		return list;
	}

	/** Calls a method of the game: static on a class name, or on an object. */
	static Object call(Object on, String method, Object... args) {
		Class<?> type = on instanceof String ? type((String) on) : on.getClass();
		on = on instanceof String ? null : on;
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Only the name and argument count are matched, so the first such overload found
				// wins. Its parameters must accept the boxed arguments as given.
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(on, args);
					} catch (Exception e) {
						// An exception thrown by the game arrives as the cause of an
						// InvocationTargetException.
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + method);
	}
}
