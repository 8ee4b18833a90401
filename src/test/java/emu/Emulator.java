package emu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts a MIDlet in MicroEmulator the way org.microemu.app.Headless does (no window, record
 * stores in memory), and drives its screens as a user would: commands and keys.
 */
public final class Emulator {
    /**
     * Set by start; restart before start has no emulator to use.
     */
    private static Common common;

    private Emulator() {
    }

    /**
     * Starts the MIDlet class in a new emulator; one emulator per test JVM. The MIDlet's classes
     * are the test's own, so a test can read them directly.
     */
    public static MIDlet start(String midletClass) {
        return start(midletClass, true);
    }

    /**
     * Starts the MIDlet with its classes loaded by the emulator's own MIDlet class loader, which
     * rewrites their resource and thread calls as it does for a suite; the test reaches them
     * through reflection (staticField, get, call).
     */
    public static MIDlet startInstrumented(String midletClass) {
        return start(midletClass, false);
    }

    private static MIDlet start(String midletClass, boolean systemClassLoader) {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources come from the running MIDlet's own classes.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        // With the system class loader the MIDlet's classes are the test's, so static fields and
        // types are shared with it.
        if (systemClassLoader) params.add("--usesystemclassloader");
        // "memory" keeps record stores in this JVM only: they survive restart, not a new test run.
        params.add("--rms");
        params.add("memory");
        params.add(midletClass);
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return restart();
    }

    /** Starts the same MIDlet class again in the same emulator: the record stores are kept. */
    public static MIDlet restart() {
        try {
            common.initMIDlet(true);
            // Callers read current() right away, so this waits until the MIDlet has set a screen.
            waitFor("the first screen", 5000, new Callable<Boolean>() {
                public Boolean call() { return current() != null; }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to the given time until the condition holds; fails the test otherwise. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A null result counts as false. The condition is called at least once, even with no time,
        // and what it throws reaches the test.
        while (!Boolean.TRUE.equals(condition.call())) {
            // Checked after the call, so a condition that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits until the current screen is of the given class, and returns it. */
    public static <T> T waitForScreen(final Class<T> type, long millis) throws Exception {
        waitFor(type.getName(), millis, new Callable<Boolean>() {
            public Boolean call() { return type.isInstance(current()); }
        });
        return type.cast(current());
    }

    @SuppressWarnings("unchecked")
    public static Vector<Command> commands(Displayable d) {
        try {
            // Read reflectively: MIDP's Displayable has no public way to list its commands.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<Command>) m.invoke(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasCommand(String label) {
        for (Command c : commands(current())) {
            // Exact, case-sensitive match; the first command with the label wins.
            if (c.getLabel().equals(label)) return true;
        }
        return false;
    }

    /** Chooses the command with this label on the current screen, as a soft key or menu would. */
    public static void command(String label) {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                onEventThread(() -> display().commandAction(c, d));
                return;
            }
        }
        // A missing command fails the test rather than being skipped.
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Presses and releases the key that the current canvas maps to this game action. */
    public static void action(int gameAction) {
        // The current screen must be a Canvas, or this throws ClassCastException.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    public static void key(int keyCode) {
        onEventThread(() -> {
            // Press and release in one event so no key is left held between them.
            display().keyPressed(keyCode);
            display().keyReleased(keyCode);
        });
    }

    public static void tap(int x, int y) {
        onEventThread(() -> {
            display().pointerPressed(x, y);
            display().pointerReleased(x, y);
        });
    }

    /** Waits until the events queued so far (screen changes, repaints) have been handled. */
    public static void sync() {
        onEventThread(NOTHING);
    }

    private static final Runnable NOTHING = () -> { };

    /**
     * Runs the input on the emulator's event thread, as the phone's keys and soft keys arrive,
     * then waits for what it queued (screen changes, repaints) to be handled.
     */
    public static void onEventThread(Runnable input) {
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<Void>();
        // callSerially runs after the events queued before it, in order.
        display().getDisplay().callSerially(() -> {
            try {
                input.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            // Failures in the input, or a 30 s timeout, come back as IllegalStateException.
            done.get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A second, empty pass runs after whatever the input queued. The NOTHING check stops sync
        // from calling itself without end.
        if (input != NOTHING) sync();
    }

    public static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A class of the running MIDlet, from its own class loader. */
    public static Class<?> midletClass(String name) {
        try {
            // In instrumented mode this class differs from the test's own copy of the same name;
            // static initializers run in the MIDlet's loader.
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object staticField(String className, String name) {
        try {
            return field(midletClass(className), name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(String className, String name, Object value) {
        try {
            field(midletClass(className), name).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method by name (the first one of that name and argument count). */
    public static Object call(Object target, String name, Object... args) {
        // A Class target means a static method, invoked with no instance.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and argument count are matched; among same-count overloads the
                // pick follows getDeclaredMethods, whose order Java leaves open. Subclass methods
                // are tried first.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // The nearest class wins, so a subclass field shadows one of the same name above it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
