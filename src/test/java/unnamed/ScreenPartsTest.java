package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The pieces every screen is built from: the screen stack and the icons cut from a sheet. */
public class ScreenPartsTest {

    @Test
    public void navigatingBackToTheFirstScreenOnTheStackShowsIt() throws Exception {
        TestDevice.init();
        Display display = Display.getDisplay(new TestDevice.TestMIDlet());
        NavigationStack stack = new NavigationStack(display, new DisplayableEntry(new Form("menu"), 1), null);
        Form first = new Form("primeira");
        stack.navigateTo(new DisplayableEntry(first, 28));
        stack.navigateTo(new DisplayableEntry(new Form("segunda"), 29));
        stack.navigateTo(new DisplayableEntry(first, 28));
        // the device shows a screen on its own thread
        for (int i = 0; i < 100 && display.getCurrent() != first; i++) Thread.sleep(20);
        assertSame(first, display.getCurrent());
        stack.goBack();
        assertEquals("nothing below it: the root", 1, stack.getCurrentCode());
    }

    @Test
    public void framesAreCutRowByRowFromASheetWithASpareEdge() {
        // 40x32 with 16x16 cells: two columns, 8 spare pixels, frame 2 (red) opens the second row
        TestDevice.init();
        Image frame = new SpriteSheet("/sheet.png", 16, 16).getFrame(2);
        assertNotNull(frame);
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 15, 15, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        assertNull("past the last whole cell", new SpriteSheet("/sheet.png", 16, 16).getFrame(4));
    }
}
