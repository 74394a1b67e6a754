package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Server rules of the stand-in that the app's own paths do not reach, spoken over its framing. */
public class QuaseFreeServerTest {

    QuaseFreeServer server;

    @Before
    public void start() throws IOException {
        server = new QuaseFreeServer(QuaseFreeServer.PORT);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** One app connection: hello and exchange request for an id, then information messages. */
    static final class Phone {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        long id;

        Phone(long id) throws IOException {
            socket = new Socket("127.0.0.1", QuaseFreeServer.PORT);
            socket.setSoTimeout(5000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());
            out.write(new byte[] { 43, 1, 20, 0, 0, 0, 0, 38 });
            out.writeLong(id);
            out.writeLong(System.currentTimeMillis());
            assertEquals(40, in.read());
            assertEquals(1, in.read());
        }

        ProtocolNode[] ask(ProtocolNode... commands) throws IOException {
            PacketWriter writer = new PacketWriter();
            writer.writeByte((byte) 64);
            CommandRegistry.writeAll(Collections.enumeration(Arrays.asList(commands)), writer);
            out.write(writer.toBytes());
            assertEquals(64, in.read());
            return CommandRegistry.readAll(new InputReader(in));
        }

        /** The last reply, a StatusMessage. */
        StatusMessage status(ProtocolNode... commands) throws IOException {
            ProtocolNode[] replies = ask(commands);
            return (StatusMessage) replies[replies.length - 1];
        }
    }

    /** Registers the phone and validates it: a connection speaking for an active user. */
    static Phone active(String phone) throws IOException {
        Phone app = new Phone(119111105116L);
        UserProfileMessage profile = new UserProfileMessage();
        profile.setUserName("Usuário " + phone);
        profile.setPhoneNumber(phone);
        profile.setPassword("1234");
        RegistryRecord registered = (RegistryRecord) app.ask(profile, new SystemProperties())[0];
        assertFalse(registered.getRegistryStatus());
        assertTrue(registered.getRegistryPhone().startsWith("sms:"));
        app.id = registered.getId();
        assertTrue(((RegistryRecord) app.ask(action(8))[0]).getRegistryStatus());
        return app;
    }

    static ActionPeriodMessage action(int action) {
        ActionPeriodMessage m = new ActionPeriodMessage();
        m.setAction((byte) action);
        return m;
    }

    static SendMessage message(int type, String to) {
        SendMessage m = new SendMessage();
        m.setType((byte) type);
        m.setLabel(to);
        m.setDescription("Oi, tudo bem?");
        return m;
    }

    static CancelAndCodeMessage code(String code, boolean cancelled) {
        CancelAndCodeMessage m = new CancelAndCodeMessage();
        m.setCodeImage(code);
        m.setCanceled(cancelled);
        return m;
    }

    static ActionMessage answer(int action, String email) {
        ActionMessage m = new ActionMessage();
        m.setAction((byte) action);
        if (email != null)
            m.setEmail(email);
        return m;
    }

    @Test
    public void torpedoGoesOutOnlyWithTheCodeOfItsImage() throws IOException {
        Phone app = active("1130000001");
        MessageOptions options = (MessageOptions) app.ask(message(1, "1140000000"))[0];
        assertNotNull(ImageIO.read(new ByteArrayInputStream(options.getImageCode())));
        assertFalse(app.status(code(server.lastCode + "x", false)).getStatus());

        app.ask(message(1, "1140000000"));
        String typed = server.lastCode;
        ProtocolNode[] replies = app.ask(code(typed, false));
        assertTrue(((ActionBlock) replies[0]).getItemName().startsWith("Torpedos:1|Recados:0|E-mails:0"));
        assertTrue(((StatusMessage) replies[1]).getStatus());
        assertTrue(((StatusMessage) replies[1]).getIdMessage() > 0);

        app.ask(message(1, "1140000000"));
        assertFalse(app.status(code(server.lastCode, true)).getStatus());
    }

    @Test
    public void recadoWaitsForItsRecipientAndTellsTheSenderItWasRead() throws IOException {
        Phone ana = active("1130000002");
        Phone bia = active("1130000003");
        // a torpedo to a user is offered as a recado; yes sends it as one
        ActionMessage offer = (ActionMessage) ana.ask(message(1, "(11) 3000-0003"))[0];
        assertTrue(offer.isActionOne());
        int id = ana.status(answer(4, null)).getIdMessage();

        ProtocolNode[] waiting = bia.ask(action(4));
        MessageInfo recado = (MessageInfo) waiting[0].getSubcommands()[0];
        assertTrue(recado.isSent());
        assertEquals(id, recado.getIdMessage());
        assertEquals("1130000002", recado.getContact());
        assertEquals("Oi, tudo bem?", recado.getMessage());
        assertTrue(((StatusMessage) waiting[1]).getStatus());
        assertFalse(bia.status(action(4)).getStatus());

        MessageInfo open = new MessageInfo();
        open.setAction((byte) 4);
        open.setIdMessage(id);
        MessageInfo delivered = (MessageInfo) bia.ask(open)[0];
        assertTrue(delivered.isDelivered());
        assertEquals(13, delivered.getSize());

        MessageInfo notice = (MessageInfo) ana.ask(action(4))[0].getSubcommands()[0];
        assertTrue(notice.isRead());
        assertEquals(String.valueOf(id), notice.getMessage());

        // a recado to a phone without QuaseFree is offered by e-mail
        assertTrue(((ActionMessage) ana.ask(message(2, "1150000000"))[0]).isActionTwo());
        StatusMessage mailed = ana.status(answer(4, "leo@example.org"));
        assertTrue(mailed.getStatus());
        assertTrue(mailed.getMessage().contains("leo@example.org"));
        ana.ask(message(2, "1150000000"));
        assertFalse(ana.status(answer(6, null)).getStatus());
    }

    @Test
    public void pastTheFreeQuotaTheSubscriptionIsOfferedAndNothingIsSent() throws IOException {
        server.quota = 1;
        Phone app = active("1130000004");
        assertFalse(app.status(message(3, "sem-arroba")).getStatus());
        assertTrue(app.status(message(3, "eva@example.org")).getStatus());
        ActionMessage offer = (ActionMessage) app.ask(message(3, "eva@example.org"))[0];
        assertTrue(offer.isActionEight());
        // unpaid subscription: the boleto goes to the profile's e-mail, the quota stays
        ActionPeriodMessage subscribe = action(1);
        subscribe.setPeriod((byte) 27);
        subscribe.setLocal((byte) 30);
        assertFalse(app.status(subscribe).getStatus());
        ContactInfo info = new ContactInfo();
        info.setUserName("Eva");
        info.setEmail("eva@example.org");
        assertTrue(app.status(info).getStatus());
        assertTrue(app.status(subscribe).getMessage().contains("eva@example.org"));
        assertTrue(((ActionMessage) app.ask(message(3, "eva@example.org"))[0]).isActionEight());
    }

    @Test
    public void agendaSyncAcknowledgesAndARecoveredProfileGetsItsAgendaBack() throws IOException {
        Phone app = active("1130000005");
        ActionPeriodMessage sync = action(10);
        ContactRecord added = new ContactRecord();
        added.setAction((byte) 1);
        added.setIndexContact(7);
        added.setName("Rui");
        added.setPhone("1160000000");
        sync.addSubcommand(added);
        ContactRecord ack = (ContactRecord) app.ask(sync)[0].getSubcommands()[0];
        assertTrue(ack.isActionFour());
        assertEquals(7, ack.getIndexContact());
        int id = ack.getIdContact();

        // the phone is taken; a wrong password recovers nothing; the right pair speaks for the user
        UserProfileMessage again = new UserProfileMessage();
        again.setPhoneNumber("1130000005");
        Phone other = new Phone(119111105116L);
        assertFalse(other.status(again).getStatus());
        SettingsStore recovery = new SettingsStore();
        recovery.setPhoneNumber("1130000005");
        recovery.setPassword("4321");
        assertFalse(other.status(recovery).getStatus());
        recovery.setPassword("1234");
        assertEquals("Usuário 1130000005", ((RegistryInfo) other.ask(recovery)[0]).getUserName());
        ContactRecord back = (ContactRecord) other.ask(action(10))[0].getSubcommands()[0];
        assertTrue(back.isActionOne());
        assertEquals(id, back.getIdContact());
        assertEquals("Rui", back.getName());

        ContactRecord edited = new ContactRecord();
        edited.setAction((byte) 4);
        edited.setIdContact(id);
        edited.setName("Rui Lima");
        sync = action(10);
        sync.addSubcommand(edited);
        assertTrue(((ContactRecord) other.ask(sync)[0].getSubcommands()[0]).isActionEight());
        ContactRecord removed = new ContactRecord();
        removed.setAction((byte) 2);
        removed.setIdContact(id);
        sync = action(10);
        sync.addSubcommand(removed);
        assertTrue(((ContactRecord) other.ask(sync)[0].getSubcommands()[0]).isActionTwo());
        assertEquals(1, app.ask(action(10)).length); // only the status: nothing left to send back
    }
}
