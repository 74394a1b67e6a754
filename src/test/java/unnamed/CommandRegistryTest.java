/*
 * Checks the command codec end to end: nodes are queued in a Vector, CommandRegistry.writeAll
 * serializes them into a PacketWriter, and readAll parses the bytes back from an InputReader into
 * an array of nodes. Equality is judged by class and by each attribute's own serialized bytes,
 * keyed by attribute id, so the nodes need no equals method. Nested subcommands, an unknown
 * command id and a byte field flagged for compression are each covered.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Commands written by CommandRegistry.writeAll come back equal through readAll. */
public class CommandRegistryTest {

    /**
     * Runs once before any test. Without this registration, readAll has no class to build for an
     * id it reads, so every test below depends on it running first.
     */
    @BeforeClass
    public static void registerNodes() throws Exception {
        // the app registers its node types in SmsController's static block
        Class.forName("unnamed.SmsController");
    }

    /**
     * Writes the given nodes in order and reads them straight back, so the returned array lines up
     * index by index with the arguments.
     */
    private static ProtocolNode[] roundTrip(ProtocolNode... nodes) {
        Vector queue = new Vector();
        for (ProtocolNode node : nodes) queue.addElement(node);
        PacketWriter writer = new PacketWriter();
        CommandRegistry.writeAll(queue.elements(), writer);
        return CommandRegistry.readAll(new InputReader(new ByteArrayInputStream(writer.toBytes())));
    }

    /** Each attribute by id, as it goes on the wire (the subcommand field left out). */
    private static Map<Byte, String> attributes(ProtocolNode node) {
        // Values are the Arrays.toString text of each attribute's encoding, so two maps are equal
        // only when each attribute id encodes to the same bytes on both sides.
        Map<Byte, String> map = new HashMap<>();
        for (Enumeration e = node.elements.elements(); e.hasMoreElements();) {
            Attribute a = (Attribute) e.nextElement();
            // Subcommands are compared separately through getSubcommands, so their field is not
            // part of this map.
            if (a.getType() == 0) continue;
            PacketWriter w = new PacketWriter();
            a.write(w);
            map.put(a.getType(), java.util.Arrays.toString(w.toBytes()));
        }
        return map;
    }

    @Test
    public void nodesAndSubcommandsReadBackEqual() {
        SendMessage send = new SendMessage();
        send.setType((byte) 1);
        send.setLabel("1188887777");
        // Accented text checks that non-ASCII characters survive the string encoding in both
        // directions.
        send.setDescription("Olá, você já viu as Aplicações?");
        PublicityRecord pub = new PublicityRecord();
        pub.setAction((byte) 1);
        pub.setLastPublicityCode(-99);
        pub.setRequireTextPublicity(true);
        // The record is nested under the message, so it travels inside its parent's encoding
        // rather than as its own queue entry.
        send.addSubcommand(pub);
        // Taken before the write, as the reference for the nested node that is read back.
        Map<Byte, String> pubSent = attributes(pub);

        UserProfileMessage profile = new UserProfileMessage();
        profile.setUserName("Maria");
        profile.setPhoneNumber("1199998888");
        profile.setBirthday("01021990");
        SystemProperties properties = new SystemProperties();
        properties.setAppVersion((short) 203);
        // The properties are filled by DeviceInfo.collect rather than by hand. The comparison uses
        // whatever values it sets, so no fixed expectations are needed for them.
        DeviceInfo.collect(properties);
        ActionPeriodMessage sync = new ActionPeriodMessage();
        sync.setAction((byte) 10);
        ContactRecord contact = new ContactRecord();
        contact.setAction((byte) 1);
        contact.setIndexContact(3);
        contact.setName("Ana");
        contact.setEmail("ana@example.org");
        sync.addSubcommand(contact);
        Map<Byte, String> contactSent = attributes(contact);

        ProtocolNode[] sent = { send, profile, properties, sync };
        Map<Byte, String>[] expected = new Map[sent.length];
        // Expected maps are built from every sent node before the round trip.
        for (int i = 0; i < sent.length; i++) expected[i] = attributes(sent[i]);

        ProtocolNode[] read = roundTrip(sent);
        assertEquals(sent.length, read.length);
        for (int i = 0; i < sent.length; i++) {
            // assertSame on the classes confirms the registry built the same concrete type for
            // each id, not merely a node with matching attributes.
            assertSame(sent[i].getClass(), read[i].getClass());
            assertEquals(expected[i], attributes(read[i]));
        }
        ProtocolNode[] pubRead = read[0].getSubcommands();
        assertEquals(1, pubRead.length);
        assertEquals(pubSent, attributes(pubRead[0]));
        ContactRecord contactRead = (ContactRecord) read[3].getSubcommands()[0];
        assertEquals(contactSent, attributes(contactRead));
        assertEquals("ana@example.org", contactRead.getEmail());
        // The profile had no subcommand added, and reading it back must give null rather than an
        // empty array.
        assertNull(read[1].getSubcommands());
    }

    @Test
    public void unknownCommandIdIsRefused() {
        // These bytes do not start a registered command, so readAll must throw ProtocolException
        // instead of returning or skipping a node.
        byte[] bytes = { 0x7E, -2, -1 };
        try {
            CommandRegistry.readAll(new InputReader(new ByteArrayInputStream(bytes)));
            fail("unknown id read");
        } catch (ProtocolException expected) {
        }
    }

    @Test
    public void flaggedBytesTravelCompressed() {
        byte[] banner = new byte[3000];
        // 3000 bytes cycling through 0..6 compress very well, so the compressed encoding is far
        // smaller than the raw data.
        for (int i = 0; i < banner.length; i++) banner[i] = (byte) (i % 7);
        PublicityRecord pub = new PublicityRecord();
        BytesField field = (BytesField) pub.getElement((byte) 6);
        // Sets the high bit on id 6, giving 0x86, which marks the field for compression. The put
        // below adds the field under that new key.
        field.setType((byte) (6 | 0x80));
        field.setBytes(banner.clone());
        pub.elements.put(new Byte(field.getType()), field);
        Vector queue = new Vector();
        queue.addElement(pub);
        PacketWriter writer = new PacketWriter();
        CommandRegistry.writeAll(queue.elements(), writer);
        // Less than 3000 / 4 = 750 bytes for the whole packet, which can only hold if the field
        // was compressed.
        assertTrue("compressed on the wire", writer.size() < banner.length / 4);
        // Compression applies to the copy on the wire; the field object still holds the original
        // bytes after writing.
        assertArrayEquals("the field keeps its bytes", banner, field.getBytes());

        ProtocolNode[] read = CommandRegistry.readAll(new InputReader(new ByteArrayInputStream(writer.toBytes())));
        // The decoded record must expose the decompressed bytes under the plain id 6.
        BytesField back = (BytesField) read[0].elements.get(new Byte((byte) 6));
        assertArrayEquals(banner, back.getBytes());
    }
}
