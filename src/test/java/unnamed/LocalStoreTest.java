/*
 * Exercises the record-store layer as the app uses it. ThreadManager groups stored messages into
 * conversations, SmsController keeps drafts, and UserAccount stores the profile that AppDataStore
 * loads. Each test clears all stores, writes through one instance and reads through fresh
 * ThreadManager or SmsController instances, so the checks see what went through the stores. Cases
 * cover lookup of an agenda contact by phone, unread and new counts, messages without a server id,
 * removal, deletion and rewriting a draft in place.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Conversations, drafts and the profile saved in the record stores load again after a restart. */
public class LocalStoreTest {

    @Before
    public void emptyPhone() {
        // Without this, records from an earlier test would change the thread and draft counts
        // asserted below.
        TestDevice.clearStores();
    }

    /**
     * Builds an entry from plain ints. Type and direction are cast to byte, so callers must stay
     * within -128..127.
     */
    private static RecordEntry entry(String address, int type, int direction, int messageId, long time, String text) {
        RecordEntry e = new RecordEntry();
        e.setAddress(address);
        e.setType((byte) type);
        e.setDirection((byte) direction);
        e.setMessageId(messageId);
        e.setTimestamp(time);
        e.setText(text);
        return e;
    }

    /**
     * The cast is unchecked, so a wrong element type shows up only when an element is used.
     */
    private static <T> List<T> list(Enumeration e) {
        List<T> all = new ArrayList<>();
        while (e.hasMoreElements()) all.add((T) e.nextElement());
        return all;
    }

    /**
     * Searches a freshly loaded thread list by contact name and returns null when none matches,
     * which the tests use to check that a conversation is gone.
     */
    private static ChatThread thread(String name) {
        for (Object o : list(new ThreadManager().getThreads())) {
            ChatThread t = (ChatThread) o;
            if (t.getContact().getName().equals(name)) return t;
        }
        return null;
    }

    @Test
    public void conversationWithItsMessagesSurvivesRestart() {
        Contact ana = new Contact();
        ana.setName("Ana");
        ana.setPhone("1188887777");
        ana.setEmail("");
        // The contact is added before any message, so a conversation with its phone is named after
        // it.
        new ThreadManager().addContact(ana);

        ThreadManager messages = new ThreadManager();
        messages.addMessage(entry("1188887777", 2, 1, 10, 1000, "oi Ana"));
        RecordEntry received = entry("1188887777", 2, 2, 11, 2000, "");
        received.setUnread(true);
        // This entry has the same address as the first message, so both land in one conversation;
        // only this received entry is flagged unread.
        messages.addMessage(received);
        // e-mails come back without a server id (-1): both must be kept
        messages.addMessage(entry("bia@example.com", 3, 1, -1, 3000, "primeiro"));
        messages.addMessage(entry("bia@example.com", 3, 1, -1, 4000, "segundo"));

        assertEquals(2, list(new ThreadManager().getThreads()).size());
        ChatThread chat = thread("Ana");
        assertEquals("agenda contact found by phone", "1188887777", chat.getName());
        assertEquals(2, chat.getMessageCount());
        assertEquals(1, chat.getUnreadCount());
        assertEquals(1, chat.getNewCount());
        List<RecordEntry> loaded = list(new ThreadManager().getFilteredMessages(chat));
        // Messages come back in insertion order, which here is also timestamp order (1000, then
        // 2000).
        assertEquals("oi Ana", loaded.get(0).getText());
        assertEquals(11, loaded.get(1).getMessageId());
        assertEquals(2, loaded.get(1).getDirection());
        List<RecordEntry> mails = list(new ThreadManager().getFilteredMessages(thread("bia@example.com")));
        assertEquals("primeiro", mails.get(0).getText());
        assertEquals("segundo", mails.get(1).getText());

        // the received recado opened (loadMessage) and the server's read notice for the sent one
        RecordEntry opened = loaded.get(1);
        opened.setUnread(false);
        new ThreadManager().replaceMessage(opened);
        // markRead takes the server message id as a string, here "10" for the sent message.
        new ThreadManager().markRead("10");
        chat = thread("Ana");
        assertEquals(0, chat.getUnreadCount());
        assertEquals(0, chat.getNewCount());
        // Neither update adds or drops a message.
        assertEquals(2, chat.getMessageCount());
    }

    @Test
    public void removingMessagesAndConversations() {
        ThreadManager messages = new ThreadManager();
        // Two messages for one number, one for a second number, and then the second number with a
        // leading 0, which must join the second number's conversation.
        messages.addMessage(entry("1177776666", 1, 1, 20, 1000, "um"));
        messages.addMessage(entry("1177776666", 1, 1, 21, 2000, "dois"));
        messages.addMessage(entry("1155554444", 1, 1, 22, 3000, "outro"));
        messages.addMessage(entry("01155554444", 1, 1, 24, 3500, "o mesmo número"));
        assertEquals("one conversation a number", 2, list(new ThreadManager().getThreads()).size());

        ThreadManager open = new ThreadManager();
        List<RecordEntry> shown = list(open.getFilteredMessages(thread("1177776666")));
        // removeFromCurrent works on the conversation last opened through getFilteredMessages on
        // the same instance, which is why the list is reloaded from that instance before each
        // removal.
        assertTrue("one message left: the conversation is shown again", open.removeFromCurrent(shown.get(0)));
        assertEquals("dois", ((RecordEntry) thread("1177776666").getMessages().nextElement()).getText());
        shown = list(open.getFilteredMessages(thread("1177776666")));
        assertFalse("last message: back to the list", open.removeFromCurrent(shown.get(0)));
        // Removing the last message also removes its conversation.
        assertNull(thread("1177776666"));

        new ThreadManager().deleteThread(thread("1155554444"));
        assertNull(thread("1155554444"));

        messages.addMessage(entry("1155554444", 1, 1, 23, 4000, "de novo"));
        // A message added after a deletion is stored again, and resetStores then leaves no
        // conversation at all.
        messages.resetStores();
        assertEquals(0, list(new ThreadManager().getThreads()).size());
    }

    @Test
    public void draftsSurviveRestartUntilRemoved() {
        SmsController model = new SmsController(null);
        // Drafts here use message id 0 and time 0. Saving the same entry object again below must
        // update its draft rather than add a second one.
        model.saveMessage(entry("1188887777", 1, 1, 0, 0, "rascunho 1"));
        RecordEntry second = entry("a@b.com", 3, 1, 0, 0, "rascunho 2");
        model.saveMessage(second);
        second.setText("rascunho 2 editado");
        model.saveMessage(second);

        // Read through a new controller. Order is not asserted, so drafts are found by their text.
        List<RecordEntry> drafts = list(new SmsController(null).getDrafts());
        assertEquals(2, drafts.size());
        List<String> texts = new ArrayList<>();
        for (RecordEntry d : drafts) texts.add(d.getText());
        assertTrue(texts.contains("rascunho 1"));
        assertTrue(texts.contains("rascunho 2 editado"));

        RecordEntry first = drafts.get(texts.indexOf("rascunho 1"));
        // removeDraft returns true for a draft that exists.
        assertTrue(new SmsController(null).removeDraft(first));
        drafts = list(new SmsController(null).getDrafts());
        assertEquals(1, drafts.size());
        assertEquals("a@b.com", drafts.get(0).getAddress());
    }

    @Test
    public void registeredProfileSurvivesRestart() {
        // the fields as ScreenController.createProfile fills them
        UserAccount account = new UserAccount();
        account.setName("Ana Souza");
        account.setNick("ana");
        account.setPhone("1188887777");
        account.setCep("01234567");
        account.setSex("F");
        account.setCountry("01021990");
        account.setEmail("ana@example.com");
        account.setPassword("segredo");
        account.setReferral("IND1");
        account.setTag("");
        // The account is stored once without an id, then again after the id and active flag are
        // set; the load must return the second version.
        UserAccount.store(account);
        account.setId(42);
        account.setActive(true);
        UserAccount.store(account);

        UserAccount loaded = AppDataStore.loadUser();
        assertEquals(42, loaded.getId());
        assertTrue(loaded.isActive());
        assertEquals("Ana Souza", loaded.getName());
        // The country field is stored and loaded verbatim.
        assertEquals("01021990", loaded.getCountry());
        assertEquals("segredo", loaded.getPassword());
        assertEquals("ana@example.com", loaded.getEmail());
    }
}
