import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, in this JVM, and reaches its objects through the class
 * loader the emulator loaded the MIDlet with. Tests extend it to call its helpers.
 */
abstract class Emulator
{
	static MIDlet midlet;
	/** The RandomUtil canvas. */
	static Object game;

	static synchronized void start() throws Exception
	{
		if (midlet != null)
			return;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "ATOM" });
		// Until the canvas has run its init: GameCanvas.state is 0 before.
		for (int i = 0; i < 400 && (game == null || num(game, "state") == 0); ++i)
		{
			Thread.sleep(25);
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			if (current != null && current.getClass().getName().equals("ATOM"))
				game = get(midlet = current, "canvas");
		}
	}

	static Class<?> type(String name) throws Exception
	{
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A field, or a path of fields such as "level.hero.x"; a Class reads a static field. */
	static Object get(Object target, String path) throws Exception
	{
		for (String name : path.split("\\."))
		{
			Field field = field(target, name);
			target = field.get(target instanceof Class ? null : target);
		}
		return target;
	}

	static int num(Object target, String path) throws Exception
	{
		Object value = get(target, path);
		return value instanceof Boolean ? ((Boolean)value ? 1 : 0) : ((Number)value).intValue();
	}

	static void set(Object target, String path, Object value) throws Exception
	{
		int dot = path.lastIndexOf('.');
		if (dot > 0)
		{
			target = get(target, path.substring(0, dot));
			path = path.substring(dot + 1);
		}
		field(target, path).set(target instanceof Class ? null : target, value);
	}

	static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass(); type != null; type = type.getSuperclass())
			for (Method method : type.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
				{
					method.setAccessible(true);
					return method.invoke(target instanceof Class ? null : target, args);
				}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Object target, String name) throws Exception
	{
		for (Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass(); type != null; type = type.getSuperclass())
			for (Field field : type.getDeclaredFields())
				if (field.getName().equals(name))
				{
					field.setAccessible(true);
					return field;
				}
		throw new NoSuchFieldException(name);
	}

	/** Presses and releases a key through the canvas, as the emulator does, and lets the game take it. */
	static void tap(int key) throws Exception
	{
		call(game, "keyPressed", key);
		call(game, "keyReleased", key);
		frames(3);
	}

	/** The key code of a game action such as Canvas.FIRE. */
	static int action(int action) throws Exception
	{
		return (Integer)call(game, "getKeyCode", action);
	}

	static void frames(int count) throws InterruptedException
	{
		Thread.sleep(count * 50L + 20);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Waits up to ms for the running game to reach the condition. */
	static boolean until(long ms, Condition condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; !condition.holds(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/** Stops the canvas's updates (as when hidden), so a test can drive the game itself. */
	static void freeze() throws Exception
	{
		call(game, "hideNotify");
		frames(4);
	}

	static void thaw() throws Exception
	{
		call(game, "showNotify");
	}

	static final int FIRE = Canvas.FIRE;
}
