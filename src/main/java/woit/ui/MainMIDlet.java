/*
 * Entry point that creates one ScreenController on the first startApp, reuses it on later starts,
 * and suspends it when destroyed.
 */
package woit.ui;

import javax.microedition.midlet.MIDlet;

/**
 * Application's entry point.
 */
public class MainMIDlet extends MIDlet {
    private ScreenController controller;

    protected void destroyApp(boolean unconditional) {
        controller.suspendApp();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        if (controller == null) {
            controller = new ScreenController(this);
        }
        controller.startApp();
    }
}
