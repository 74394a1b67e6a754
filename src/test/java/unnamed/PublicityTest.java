/*
 * Builds publicity payloads with DataOutputStream and feeds them through the app. A banner is an
 * int id, a short state, an int length and PNG bytes. A text is an int id, a byte type and a
 * writeUTF string. The first test sends both inside a PublicityRecord to
 * SmsController.processResponses. It checks that the banner becomes the next splash exactly once
 * and that the text replaces the profile's country field. The second test covers the pending
 * ticker text and payloads that are cut short.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/** Banner and text publicity in the bytes the server sends, as the app stores and shows them. */
public class PublicityTest {

    @Before
    public void emptyPhone() {
        // Clears the stores, so no banner or text from another test is already stored.
        TestDevice.clearStores();
    }

    static byte[] bannerBytes(int id, int state, byte[] png) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeShort(state);
        // The length prefix tells the reader where the image ends; the cut banner in the second
        // test is shorter than this prefix says.
        out.writeInt(png.length);
        out.write(png);
        return bytes.toByteArray();
    }

    static byte[] textBytes(int id, int type, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeByte(type);
        // writeUTF writes a two-byte length, then the text in modified UTF-8.
        out.writeUTF(text);
        return bytes.toByteArray();
    }

    private static byte[] png(int width) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A black PNG of the given width and 3 pixels high; the width identifies it when it is
        // shown as a splash.
        ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    private static PublicityRecord publicity(byte[] banner, byte[] text) {
        PublicityRecord pub = new PublicityRecord();
        BytesField field = new BytesField((byte) 0x06, "banner_publicity");
        field.setBytes(banner);
        // Fields go straight into the map under ids 6 and 8, replacing any the record already
        // holds for them.
        pub.elements.put(new Byte((byte) 0x06), field);
        field = new BytesField((byte) 0x08, "text_publicity");
        field.setBytes(text);
        pub.elements.put(new Byte((byte) 0x08), field);
        return pub;
    }

    @Test
    public void bannerIsTheNextSplashOnceAndTheLineGoesToTheProfile() throws Exception {
        SmsController model = new SmsController(null);
        UserAccount user = new UserAccount();
        user.setId(9);
        user.setName("Ana");
        user.setNick("ana");
        user.setPhone("1188887777");
        user.setCep("");
        user.setSex("F");
        user.setEmail("");
        user.setCountry("01021990");
        user.setPassword("segredo");
        user.setTag("");
        UserAccount.setInstance(user);
        assertTrue(model.hasProfile());

        SplashLoader splash = new SplashLoader(new AppDataStore());
        splash.loadCurrent();
        assertEquals("no banner yet", -99, splash.getCurrentId());
        assertFalse("so the app asks for one", splash.isBusy());

        String line = "QuaseFree:ativo|Jogos:em breve";
        model.processResponses(new ProtocolNode[] {publicity(bannerBytes(7, 0, png(5)), textBytes(3, 1, line))});
        // The text payload's string ends up in the stored profile's country field.
        assertEquals(line, AppDataStore.loadUser().getCountry());

        splash = new SplashLoader(new AppDataStore());
        splash.loadCurrent();
        assertEquals(5, splash.getSplash().getWidth());
        assertEquals("the code sent back with the next request", 7, splash.getCurrentId());
        assertTrue(splash.isReady());

        splash.loadCurrent();
        // A second loadCurrent shows a different image (width not 5), while the id stays 7 for the
        // next request.
        assertTrue("shown once, then the bundled splash", splash.getSplash().getWidth() != 5);
        assertEquals(7, splash.getCurrentId());
    }

    @Test
    public void tickerTextIsShownOnceAndBadBytesAreDropped() throws Exception {
        TextPublicity text = new TextPublicity();
        text.parse(textBytes(4, 2, "Promoção de torpedos"));
        assertEquals(2, text.getType());
        SplashLoader splash = new SplashLoader(new AppDataStore());
        splash.savePending(text);
        assertEquals("Promoção de torpedos", splash.flushPending());
        // flushPending hands the text out once, then returns null.
        assertNull(splash.flushPending());
        assertFalse("shown: the next send asks for a new text", splash.hasPending());

        byte[] cut = bannerBytes(8, 0, png(4));
        // The banner is 10 bytes short of what its length prefix claims, and a two-byte text
        // cannot hold the int id. Both getters must return null rather than throw.
        PublicityRecord pub = publicity(java.util.Arrays.copyOf(cut, cut.length - 10), new byte[] {0, 0});
        assertNull(pub.getBannerPublicity());
        assertNull(pub.getTextPublicity());
    }
}
