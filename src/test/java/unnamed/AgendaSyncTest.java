/*
 * Tests that contacts saved through SmsController persist in the record store, checked by building
 * a fresh controller over the same stores. They also test that agenda replies passed to
 * processResponses update, add and remove contacts. Each test starts from empty stores, and the
 * reply helper builds ContactRecord commands that carry an action, an app record index, a server
 * id and optional contact data.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.Before;
import org.junit.Test;

/** Contacts kept in the record store, and the server's agenda replies applied by processResponses. */
public class AgendaSyncTest {

    private SmsController model;

    @Before
    public void emptyPhone() {
        // Clears the stored records so that no contact from a previous test leaks in.
        TestDevice.clearStores();
        model = new SmsController(null);
    }

    private static Contact contact(String name, String phone, String email) {
        Contact c = new Contact();
        c.setName(name);
        c.setPhone(phone);
        c.setEmail(email);
        return c;
    }

    private static ContactRecord reply(int action, int indexContact, int idContact, Contact data) {
        ContactRecord r = new ContactRecord();
        r.setAction((byte) action);
        r.setIndexContact(indexContact);
        r.setIdContact(idContact);
        if (data != null) {
            r.setName(data.getName());
            r.setPhone(data.getPhone());
            r.setEmail(data.getEmail());
        }
        return r;
    }

    /**
     * Counts by draining the enumeration, so it cannot be reused afterwards.
     */
    private static int count(Enumeration e) {
        int n = 0;
        for (; e.hasMoreElements(); e.nextElement()) n++;
        return n;
    }

    @Test
    public void contactsSurviveRestart() {
        model.addContact(contact("Ana", "1188887777", "ana@example.com"));
        model.addContact(contact("Bia", "1177776666", ""));
        Contact ana = model.getAgenda().findByKey("Ana");
        ana.setPhone("1188880000");
        model.updateContact(ana);

        // A new controller rereads the stores, so this checks what was persisted rather than the
        // agenda held in memory.
        ItemRegistry agenda = new SmsController(null).getAgenda();
        assertEquals(2, count(agenda.getKeyEntries()));
        // The test expects findByKey to match the email as well as the name.
        ana = agenda.findByKey("ana@example.com");
        assertEquals("Ana", ana.getName());
        assertEquals("1188880000", ana.getPhone());
        assertTrue("edited: sent as an update on the next sync", ana.isMarked());

        model.deleteContact(agenda.findByKey("Bia"));
        // Bia never got a server id, so deleting her removes her at once instead of keeping her
        // hidden until the server confirms.
        assertNull("never synced: deleted at once", new SmsController(null).getAgenda().findByKey("Bia"));
    }

    @Test
    public void serverRepliesLeaveTheAgendaSynced() {
        model.addContact(contact("Ana", "1188887777", ""));
        model.addContact(contact("Bia", "1177776666", "bia@example.com"));
        int anaRecord = model.getAgenda().findByKey("Ana").getId();
        int biaRecord = model.getAgenda().findByKey("Bia").getId();

        // acknowledgements of the two new contacts (action 4: app's record id, server id)
        model.processResponses(new ProtocolNode[] {reply(4, anaRecord, 500, null), reply(4, biaRecord, 501, null)});
        ItemRegistry agenda = model.getAgenda();
        assertEquals(2, count(agenda.getKeyEntries()));
        assertEquals(500, agenda.findByKey("Ana").getServerId());
        assertFalse(agenda.findByKey("Ana").isMarked());

        // Ana edited, Bia removed, then the server's answers
        Contact ana = agenda.findByKey("Ana");
        ana.setEmail("ana@example.com");
        model.updateContact(ana);
        model.deleteContact(agenda.findByKey("Bia"));
        // Deleting a synced contact keeps it as a hidden entry until the server's reply with
        // action 2 removes it.
        assertEquals(1, count(model.getAgenda().getHiddenEntries()));
        Contact carla = contact("Carla", "1166665555", "carla@example.com");
        // Action 8 confirms Ana's update (server id 500) and action 2 confirms Bia's removal
        // (501). Action 1 adds Carla with server id 600 twice, and the later count of 2 shows that
        // the duplicate does not add a second contact.
        model.processResponses(new ProtocolNode[] {reply(8, 0, 500, null), reply(2, 0, 501, null),
                reply(1, 0, 600, carla), reply(1, 0, 600, carla)});

        agenda = new SmsController(null).getAgenda();
        assertEquals(2, count(agenda.getKeyEntries()));
        assertEquals(0, count(agenda.getHiddenEntries()));
        ana = agenda.findByKey("Ana");
        assertFalse(ana.isMarked());
        assertEquals("ana@example.com", ana.getEmail());
        Contact added = agenda.findByServerId(600);
        assertEquals("Carla", added.getName());
        assertEquals("1166665555", added.getPhone());
        assertEquals("carla@example.com", added.getEmail());

        // action 6: the server changed a contact
        model.processResponses(new ProtocolNode[] {reply(6, 0, 600, contact("Carla Lima", "1166665555", ""))});
        // Action 6 overwrites the contact found by server id 600, including the email, which is
        // now empty.
        added = model.getAgenda().findByServerId(600);
        assertEquals("Carla Lima", added.getName());
        assertEquals("", added.getEmail());
    }
}
