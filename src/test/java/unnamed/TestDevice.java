package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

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
 * MicroEmulator inside a plain test JVM, without a window: in-memory record stores (RMS), the
 * default device and a current MIDlet, so javax.microedition.rms, lcdui (Image, Form, Display) and
 * Image.createImage("/resource.png") work. Run with -Djava.awt.headless=true.
 */
public final class TestDevice {

    private static Common emulator;

    private static MIDlet midlet;

    /** An empty MIDlet that stands for the running application. */
    public static final class TestMIDlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private TestDevice() {
    }

    /** Sets the emulator up on the first call; later calls do nothing. */
    public static synchronized void init() {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return TestDevice.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        // resources and Display.getDisplay are looked up through the current MIDlet
        midlet = new TestMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
    }

    /** The current MIDlet, e.g. for Display.getDisplay. */
    public static MIDlet midlet() {
        init();
        return midlet;
    }

    /** Deletes every record store, so each test starts from an empty phone. */
    public static void clearStores() {
        init();
        emulator.getRecordStoreManager().deleteStores();
    }

    /**
     * Starts a MIDlet class on this device, loaded by the test's own class loader; the record
     * stores are kept. startApp runs on the calling thread.
     */
    public static void startMidlet(String className) {
        init();
        List params = new ArrayList();
        params.add("--usesystemclassloader");
        params.add(className);
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }
}
