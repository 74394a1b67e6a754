package woit.ui;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import unnamed.TestDevice;
import unnamed.UserAccount;

/**
 * The QuaseFree MIDlet run in MicroEmulator's headless device (TestDevice) and driven as a user
 * would: the current screen is read from the Display, a command is pressed by handing it to the
 * screen's CommandListener (the one MicroEmulator keeps in Displayable.listener), list rows are
 * picked with DebouncedForm.setSelectedIndex, and fields are typed with setString.
 */
final class Phone {
    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("quasefree.server", "127.0.0.1");
    }

    final MIDlet midlet;
    /** The screen last waited for: press, choose and type act on it. */
    Displayable screen;
    private Displayable lastAlert;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet, on an empty phone when wipe is set, and waits for its first screen. */
    static Phone boot(boolean wipe) throws Exception {
        shutdown();
        if (wipe) {
            TestDevice.clearStores();
        }
        MIDlet[] started = new MIDlet[1];
        onDeviceThread(() -> {
            TestDevice.startMidlet(MainMIDlet.class.getName());
            started[0] = MIDletBridge.getCurrentMIDlet();
        });
        Phone phone = new Phone(started[0]);
        phone.waitUntil("a primeira tela", () -> phone.current() != null);
        return phone;
    }

    /** Ends the MIDlet left running and makes TestDevice's MIDlet current again. */
    static void shutdown() throws Exception {
        TestDevice.init();
        onDeviceThread(() -> {
            MIDlet old = MIDletBridge.getCurrentMIDlet();
            if (old instanceof MainMIDlet) {
                try {
                    MIDletBridge.getMIDletAccess(old).destroyApp(true);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        MIDletBridge.setCurrentMIDlet(TestDevice.midlet());
        UserAccount.setInstance(null);
    }

    /**
     * MicroEmulator ties a MIDlet to the thread that makes it; the test's thread keeps the one of
     * TestDevice, so the app is started and ended on a thread of its own.
     */
    private static void onDeviceThread(Runnable job) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        t.start();
        t.join();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** True once the MIDlet asked the device to end it. */
    boolean exited() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    Displayable current() {
        return exited() ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Title and every label and text on the current screen, one per line. */
    String text() {
        return describe(current());
    }

    static String describe(Displayable d) {
        if (d == null) {
            return "(nada)";
        }
        StringBuilder s = new StringBuilder(d.getTitle()).append('\n');
        if (d instanceof Alert) {
            s.append(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            s.append(((TextBox) d).getString());
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item instanceof CustomItem) {
                    s.append(field(item, "label"));
                    Object parts = field(item, "segmentLabels");
                    if (parts != null) {
                        s.append(' ').append(parts);
                    }
                } else {
                    s.append(item.getLabel() == null ? "" : item.getLabel());
                    if (item instanceof StringItem) {
                        s.append(' ').append(((StringItem) item).getText());
                    } else if (item instanceof TextField) {
                        s.append(' ').append(((TextField) item).getString());
                    }
                }
                s.append('\n');
            }
        }
        return s.toString();
    }

    /** Waits for a screen with this title whose text holds every fragment ("!x": does not hold x). */
    Displayable waitFor(String title, String... fragments) {
        waitUntil(title + " " + String.join(", ", fragments), () -> {
            screen = current();
            Displayable d = screen;
            if (d == null || !title.equals(d.getTitle())) {
                return false;
            }
            String text = describe(d);
            for (String f : fragments) {
                if (f.startsWith("!") ? text.contains(f.substring(1)) : !text.contains(f)) {
                    return false;
                }
            }
            return true;
        });
        return screen;
    }

    void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    fail("esperava " + what + ", na tela está:\n" + text());
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    interface Check {
        boolean ok();
    }

    /** Presses the command with this label, on the screen or on one of its items. */
    void press(String label) {
        // A key is pressed once the last one is handled (its CommandHandler ended or waits for an
        // answer): each handler picks its branch by the screen current when it runs.
        waitUntil("o fim do comando anterior", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof CommandHandler && t.getState() != Thread.State.WAITING) {
                    return false;
                }
            }
            return true;
        });
        Command command = find(label, screen);
        if (command == null) {
            fail("sem o comando " + label + " em:\n" + describe(screen));
        }
        // ErrorForm and ConfirmAlert keep a press made before their caller waits for it.
        ((CommandListener) field(screen, "listener")).commandAction(command, screen);
    }

    boolean has(String label) {
        return find(label, screen) != null;
    }

    private static Command find(String label, Displayable d) {
        Vector all = new Vector((Vector) call(d, Displayable.class, "getCommands"));
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                all.addAll((Vector) field(((Form) d).get(i), "commands"));
                all.add(field(((Form) d).get(i), "defaultCommand"));
            }
        }
        for (Object c : all) {
            if (c != null && ((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Picks a row of the list on the screen and presses the command. */
    void choose(int row, String command) {
        try {
            screen.getClass().getMethod("setSelectedIndex", int.class).invoke(screen, row);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        press(command);
    }

    /** The first list row whose label holds this text. */
    int rowOf(String fragment) {
        Form form = (Form) screen;
        for (int i = 0; i < form.size(); i++) {
            if (String.valueOf(field(form.get(i), "label")).contains(fragment)) {
                return i;
            }
        }
        throw new AssertionError("sem a linha " + fragment + " em:\n" + describe(form));
    }

    /** The application object a list row carries (SegmentedBarItem's tag). */
    Object tag(int row) {
        return field(((Form) screen).get(row), "tag");
    }

    /** Waits for the screen, then presses the command. */
    void answer(String title, String command, String... fragments) {
        waitFor(title, fragments);
        press(command);
    }

    /** Types into the field whose label starts with this text (the editor's box, or the code). */
    void type(String label, String value) {
        Displayable d = screen;
        if (d instanceof TextBox) {
            ((TextBox) d).setString(value);
            return;
        }
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && item.getLabel().startsWith(label)) {
                ((TextField) item).setString(value);
                return;
            }
            if (item instanceof CustomItem && String.valueOf(field(item, "label")).startsWith(label)) {
                StringBuffer text = (StringBuffer) field(item, "text");
                text.setLength(0);
                text.append(value);
                return;
            }
        }
        fail("sem o campo " + label + " em:\n" + describe(d));
    }

    /** Waits for a new alert (shown over the screen, which stays the one acted on) with this text. */
    void alert(String title, String fragment) {
        waitUntil("o alerta " + title + ": " + fragment, () -> {
            Displayable d = current();
            return d instanceof Alert && d != lastAlert && title.equals(d.getTitle()) && ((Alert) d).getString().contains(fragment);
        });
        lastAlert = current();
    }

    static Object field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    private static Object call(Object o, Class c, String name) {
        try {
            Method m = c.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
