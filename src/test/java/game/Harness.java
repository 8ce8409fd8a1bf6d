package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet st.STA in MicroEmulator's headless host, the way a player starts the
 * game, and reaches the game's classes through the MIDlet's own class loader (only classes that
 * loader loads find their resources). Keys go to the current canvas as the phone would send them.
 */
public final class Harness {
    public static MIDlet midlet;

    private Harness() {
    }

    /** Boots the game and waits for the title menu (screen 0). */
    public static void boot() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclasspath", "target/classes", "st.STA"});
        waitFor("the MIDlet", 10000, () -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("the title menu", 30000, () -> "GameScreen".equals(current().getClass().getSimpleName())
                && num("GameScreen", "currentScreen") == 0);
    }

    /** Boots the game, chooses new game on the title menu and waits for play. */
    public static void newGame() throws Exception {
        boot();
        press(-5);
        waitFor("play", 20000, () -> num("GameScreen", "currentScreen") == 6 && num("GameWorld", "sceneState") == 1);
    }

    public static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static Class<?> cls(String name) throws Exception {
        return Class.forName("unnamed." + name, true, midlet.getClass().getClassLoader());
    }

    public static Field field(Class<?> c, String name) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    public static Object get(String cls, String name) {
        try {
            return field(cls(cls), name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of a game object. */
    public static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int num(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    public static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    public static void set(Object target, String name, Object value) {
        try {
            (target instanceof String ? field(cls((String) target), name) : field(target.getClass(), name))
                    .set(target instanceof String ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count on a game object, or a static one when target is a class name. */
    public static Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key on the current canvas, holding it for a few frames. */
    public static void press(int key) throws Exception {
        hold(key, 250);
    }

    public static void hold(int key, long ms) throws Exception {
        Object canvas = current();
        key(canvas, key, true);
        Thread.sleep(ms);
        key(canvas, key, false);
        Thread.sleep(200);
    }

    /** Presses or releases a key on the canvas. */
    public static void key(Object canvas, int code, boolean down) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** Waits until a message box is open and takes keys, then presses a key on it. */
    public static void answerBox(int key) throws Exception {
        waitFor("a message box", 5000, () -> (Boolean) call("MessageBox", "isVisible") && (Boolean) get("MessageBox", "opened"));
        Thread.sleep(300);
        press(key);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last));
    }
}
