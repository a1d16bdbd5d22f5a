/*
 * Starts a MIDlet jar inside this JVM with no window and gives a test access to it. The
 * constructor builds an EmulatorContext, passes the jar and screen size to Common, starts the
 * MIDlet, then flushes the event thread. After that, key events go through DisplayAccess, and
 * flush waits for them on the event thread. Fields of the MIDlet's classes are read through its
 * own loader, and stop ends the MIDlet.
 */
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts a MIDlet from a jar inside this JVM through MicroEmulator 2.0.4 (no window; works with
 * java.awt.headless=true). Same set-up as org.microemu.app.Headless, but keeps hold of the pieces
 * a test needs. The MIDlet's classes are loaded by MicroEmulator's MIDletClassLoader (from the
 * jar, instrumented), so they are NOT the classes the test was compiled against: reach them only
 * through {@link #midletClass(String)} and reflection.
 */
public final class MidletHarness {
    /**
     * The same display component is handed to MicroEmulator through the context.
     */
    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private MIDlet midlet;

    /** Starts the MIDlet named by MIDlet-1 in the jar's manifest on a 128x128 screen. */
    public static MidletHarness start(String jarPath) {
        return new MidletHarness(jarPath, 128, 128);
    }

    private MidletHarness(String jarPath, int width, int height) {
        if (!new File(jarPath).isFile()) {
            throw new IllegalStateException("no jar at " + jarPath + " (run mvn package first)");
        }
        EmulatorContext context = new EmulatorContext() {
            // Each of these is made once per context and returned on every call.
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are found through the running MIDlet's class, so they come from the
                // jar through its loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<>();
        // Record stores are kept in memory rather than in files.
        params.add("--rms");
        params.add("memory");
        // A resizable device sized width x height.
        params.add("--resizableDevice");
        params.add(String.valueOf(width));
        params.add(String.valueOf(height));
        params.add(new File(jarPath).getAbsolutePath());
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        // A .jar (or .jad) path: the manifest becomes the app properties, the MIDlet-1 class is
        // loaded through a MIDletClassLoader and, with true, startApp() runs on this thread.
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A MIDlet whose class is in org.microemu is not the jar's own, so it counts as a start
        // that failed.
        if (midlet == null || midlet.getClass().getName().startsWith("org.microemu")) {
            throw new IllegalStateException("MIDlet did not start (see the log above)");
        }
        // Display.setCurrent is queued on the event thread (show/hide notify): let it run.
        flush();
        flush();
    }

    public MIDlet midlet() { return midlet; }

    /** The MIDlet's class loader: the one that loaded every class of the jar. */
    public ClassLoader loader() { return midlet.getClass().getClassLoader(); }

    /** A class of the MIDlet, as the running MIDlet sees it. */
    public Class<?> midletClass(String name) {
        try {
            // initialize is false, so loading runs no static initializer; the class's own code
            // runs them when it is first used.
            return Class.forName(name, false, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Value of a static field (any access) of a MIDlet class. */
    public Object getStatic(String className, String field) {
        try {
            Field f = midletClass(className).getDeclaredField(field);
            f.setAccessible(true);
            // null as the object because the field is static.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className + "." + field, e);
        }
    }

    private DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        return access.getDisplayAccess();
    }

    /** Queues a key press as the device would (event thread), and waits until it was handled. */
    public void press(int keyCode) {
        // The key goes through the display as a device key would, and flush returns only once it
        // has been handled.
        displayAccess().keyPressed(keyCode);
        flush();
    }

    public void release(int keyCode) {
        displayAccess().keyReleased(keyCode);
        flush();
    }

    /** Waits until the event thread has handled every event queued so far (keys, paints). */
    public void flush() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens once they are
        // done.
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            // An event thread stuck for 10 s throws rather than hanging.
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread busy for 10 s");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Calls destroyApp(true) and drops MicroEmulator's hold on the MIDlet. */
    public void stop() {
        try {
            // Called with true; an exception it throws is ignored.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // destroyApp may refuse; the MIDlet is dropped anyway
        }
        // Drops MicroEmulator's context for the MIDlet even if destroyApp failed.
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    /** Polls until cond is true or the time runs out; returns cond's last value. */
    public static boolean waitFor(long millis, java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + millis;
        // cond is checked before any wait, so a condition already true returns at once.
        while (!cond.getAsBoolean()) {
            // The deadline is checked only after a false result, then polling goes on every 10 ms.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt keeps its flag and ends the wait with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
