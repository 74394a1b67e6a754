/*
 * Persists the app's contacts, user account, banner, text publicity, statistics, message history,
 * drafts and group message threads in MIDP record stores, one named store per kind. Methods open a
 * store by name, do their work and close it in a finally block, so no store stays open between
 * calls. Most save methods serialize into a ByteArrayOutputStream and pass it to writeRecord. That
 * method adds a record for id 0 or overwrites the given id, and most callers store the returned id
 * back on the object so the next save overwrites rather than duplicates. Loaders decode records,
 * attach record ids and catch errors, returning partial, empty or null results. Write failures
 * become AppException, rethrown through sneakyThrow where a method does not declare it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AppDataStore {
    /**
     * Deletes the contact's record by the id that loadContacts or saveContact put on it, returning
     * true only when deleteRecord succeeds; a missing store or unknown id is printed and yields
     * false.
     */
    public static boolean deleteContact(Contact contact) {
        boolean flag = false;
        RecordStore recordstore = null;
        try {
            // Opened without create, so deleting from a store that was never written throws
            // RecordStoreNotFoundException and ends in false instead of creating an empty store.
            recordstore = RecordStore.openRecordStore("ContactRecord", false);
            recordstore.deleteRecord(contact.getId());
            flag = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return flag;
    }

    /**
     * Builds a registry from every ContactRecord record, creating the store on first use in
     * private mode so only this suite can reach it. A record that fails to decode is printed and
     * skipped while the rest still load; a store error ends the loop and returns whatever was
     * registered so far.
     */
    public static ItemRegistry loadContacts() {
        ItemRegistry registry = new ItemRegistry();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ContactRecord", true, RecordStore.AUTHMODE_PRIVATE, false);
            // With no filter, no comparator and keepUpdated false, records come in no defined
            // order, so registry order need not follow insertion order.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                try {          
                    Contact contact = new Contact();
                    contact.fromBytes(data);
                    // Set after fromBytes so the record id, not anything decoded from the bytes,
                    // ends up on the contact and a later saveContact overwrites this same record.
                    contact.setId(id);
                    registry.register(contact);
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
            records.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
        return registry;
    }

    /**
     * Returns the account decoded from the first enumerated UserRecord record, ignoring any
     * further records, or null when the store does not exist, is empty, or the record fails to
     * decode.
     */
    public static UserAccount loadUser() {
        RecordStore store = null;
        UserAccount user = null;
        try {
            store = RecordStore.openRecordStore("UserRecord", false);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                user = new UserAccount();
                user.fromBytes(data);
                // The record id is kept in the recordId field. saveUser passes getRecordId() back to
                // writeRecord, so 0 adds a record and anything else overwrites it.
                user.setRecordId(id);
            }
            records.destroy();
        } catch (Exception e) {
            // Any failure, including a missing store, discards a partly decoded user and yields
            // null.
            user = null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
        return user;
    }

    /**
     * Serializes the user and writes it to UserRecord, overwriting the record named by getRecordId
     * or adding one when that is 0, then keeps the returned id. An IOException while serializing
     * becomes AppException S2, an AppException from writeRecord passes through unchanged, and
     * sneakyThrow lets both leave this method, which does not declare them.
     */
    public final void saveUser(UserAccount user) {
        try {
            try {
                byte[] data = user.toBytes();
                // The bytes are copied into a stream only because writeRecord takes a
                // ByteArrayOutputStream.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(data);
                int recordId = writeRecord("UserRecord", user.getRecordId(), out);
                user.setRecordId(recordId);
            } catch (IOException iOException) {
                throw new AppException("Ocorreu um erro ao acessar os dados.(Erro:S2)");
            }
        } catch (AppException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same flow as saveUser for contacts in ContactRecord, with S1 as the serialization error;
     * after the first save the contact holds its new record id, so saving it again overwrites
     * instead of adding a duplicate.
     */
    public final void saveContact(Contact contact) {
        try {
            try {
                byte[] data = contact.toBytes();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(data);
                int id = writeRecord("ContactRecord", contact.getId(), out);
                contact.setId(id);
            } catch (IOException iOException) {
                throw new AppException("Ocorreu um erro ao acessar os dados.(Erro:S1)");
            }
        } catch (AppException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the banner as the single record of BannerPublicity; unlike the user and contact
     * saves, it declares AppException and stores no id on the object.
     */
    public final void saveBanner(Banner banner) throws AppException {
        try {
            byte[] data = banner.toBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data);
            // Only one banner is kept, so it overwrites the store's record. Its id is the server's,
            // not a record id.
            writeRecord("BannerPublicity", firstRecordId("BannerPublicity"), out);
        } catch (IOException iOException) {
            throw new AppException("Ocorreu um erro ao acessar os dados.(Erro:S3)");
        }
    }

    /**
     * Returns the banner decoded from the first BannerPublicity record, or null when the store is
     * missing, empty or unreadable. No record id is attached, matching saveBanner's use of
     * firstRecordId.
     */
    public static Banner loadBanner() {
        RecordStore store = null;
        Banner banner = null;
        try {
            store = RecordStore.openRecordStore("BannerPublicity", false);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                banner = new Banner();
                banner.fromBytes(data);
            }
        } catch (Exception ex) {
            banner = null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception2) {
                }
            }
        }
        return banner;
    }

    /**
     * Same single-record scheme as saveBanner, applied to TextPublicity, with S4 on serialization
     * failure.
     */
    public final void saveText(TextPublicity text) throws AppException {
        try {
            byte[] data = text.toBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data);
            // Only one text is kept, so it overwrites the store's record.
            writeRecord("TextPublicity", firstRecordId("TextPublicity"), out);
        } catch (IOException iOException) {
            throw new AppException("Ocorreu um erro ao acessar os dados.(Erro:S4)");
        }
    }

    /**
     * Returns the text decoded from the first TextPublicity record, or null if the store is
     * missing, empty or unreadable.
     */
    public static TextPublicity loadText() {
        RecordStore store = null;
        TextPublicity text = null;
        try {
            store = RecordStore.openRecordStore("TextPublicity", false);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                text = new TextPublicity();
                text.fromBytes(data);
            }
        } catch (Exception ex) {
            text = null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return text;
    }

    /**
     * Serializes the map to a string and keeps it as the only record of Statistic, creating the
     * store if needed. It returns true on success and never returns false, because failures are
     * thrown as AppException through sneakyThrow. The string is converted with the platform
     * default encoding, which loadStatistic also uses to decode.
     */
    public static boolean saveStatistic(StringMap values) {
        RecordStore store = null;
        try {
            String all = values.serialize();
            try {
                store = RecordStore.openRecordStore("Statistic", true);
                byte[] buff = null;
                // An empty store gets its first record; otherwise the first enumerated record is
                // overwritten, so this method never adds a second record.
                if (store.getNumRecords() == 0) {
                    buff = all.getBytes();
                    store.addRecord(buff, 0, buff.length);
                } else {
                    int id = store.enumerateRecords(null, null, true).nextRecordId();
                    buff = all.getBytes();
                    store.setRecord(id, buff, 0, buff.length);
                }
            } catch (RecordStoreFullException recordstorefullexception) {
                // Java requires these subclass catches before RecordStoreException: a full store
                // gives S5, a missing store S6 and any other store error S7.
                throw new AppException("A memória do seu celular está cheia, apague seu histórico de mensagens enviadas para continuar.(Erro:S5)");
            } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
                throw new AppException("Não existe o repositório de estatística. " + "Reinstale o QuaseFree.(Erro:S6)");
            } catch (RecordStoreException recordstoreexception) {
                throw new AppException("Ocorreu uma exceção ao gravar a estatística.(Erro:S7)");
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception exception) {
                    }
                }
            }
        } catch (AppException e) {
            throw sneakyThrow(e);
        }
        return true;
    }

    /**
     * Parses the first Statistic record into a StringMap. A missing or failing store gives an
     * empty map, but an existing store with no records gives null, so callers see both outcomes.
     */
    public static StringMap loadStatistic() {
        StringMap values = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Statistic", false);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            if (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                // new String(data) uses the platform default encoding, the same one saveStatistic
                // used with getBytes.
                values = new StringMap(new String(data));
            }
            records.destroy();
        } catch (Exception ex) {
            values = new StringMap();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return values;
    }

    /**
     * Returns the Statistic store's last modification time in System.currentTimeMillis format, or
     * 0 when the store does not exist or cannot be opened, so 0 also marks statistics never saved.
     */
    public static long getStatisticLastModified() {
        RecordStore recordstore = null;
        long l = 0L;
        try {
            recordstore = RecordStore.openRecordStore("Statistic", false);
            l = recordstore.getLastModified();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return l;
    }

    /**
     * Returns the id of the record now holding the entry. Example: with id 0 the first call adds a
     * record holding just this entry, say id 5; the next call with id 5 rewrites record 5 with
     * both entries. An IOException becomes S8.
     */
    public final int saveMessage(RecordEntry entry) {
        try {
            int seq = entry.getRecordId();
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // A non-zero record id names the record holding earlier entries. Its bytes are
                // copied first so the new entry is appended and the whole record rewritten. If
                // that record cannot be read, it is rewritten with only the new entry.
                if (seq != 0) {
                    byte[] buff = readRecord("MessageHistory", entry.getRecordId());
                    if (buff != null) {
                        stream.write(buff);
                    }
                }
                entry.writeTo(stream);
                seq = writeRecord("MessageHistory", seq, stream);
                // Keeping the id lets the caller's next save append to the same record instead of
                // starting a new one.
                entry.setRecordId(seq);
            } catch (IOException e) {
                throw new AppException("Ocorreu um erro ao acessar os dados.(Erro:S8)");
            }
        } catch (AppException e) {
            throw sneakyThrow(e);
        }
        return entry.getRecordId();
    }

    /**
     * Rewrites a thread's whole history as one concatenation of its entries, in the order
     * getMessages enumerates them. An empty thread still writes an empty record, and an
     * IOException becomes S9.
     */
    public final void saveMessages(ChatThread chat) {
        try {
            // The thread's historyId is its MessageHistory record id, with 0 meaning no record yet.
            // All messages go into that one record, replacing its previous contents.
            int seq = chat.getHistoryId();
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Enumeration elements = chat.getMessages();
                while (elements.hasMoreElements()) {
                    RecordEntry entry = (RecordEntry) elements.nextElement();
                    entry.writeTo(stream);
                }
                seq = writeRecord("MessageHistory", seq, stream);
                chat.setHistoryId(seq);
            } catch (IOException e) {
                throw new AppException("Ocorreu um erro ao acessar os dados.(Erro:S9)");
            }
        } catch (AppException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Removes a thread's MessageHistory record and then its UserGroupMessages record. A failure on
     * the history side is only printed and leaves historyId unchanged. A failure on the group side
     * throws AppException S15 after the history step has already run.
     */
    public static void deleteMessages(ChatThread chat) {
        try {
            RecordStore historyStore = null;
            RecordStore groupStore = null;
            try {
                if (chat.getHistoryId() != 0) {
                    historyStore = RecordStore.openRecordStore("MessageHistory", false);
                    historyStore.deleteRecord(chat.getHistoryId());
                    // Resetting to 0 makes the next saveMessages add a fresh record instead of
                    // overwriting the deleted id.
                    chat.setHistoryId(0);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                if (historyStore != null) {
                    try {
                        historyStore.closeRecordStore();
                    } catch (Exception ex) {}
                }
            }
            try {
                if (chat.getGroupId() != 0) {
                    groupStore = RecordStore.openRecordStore("UserGroupMessages", false);
                    groupStore.deleteRecord(chat.getGroupId());
                    groupStore.closeRecordStore();
                    // groupId is reset only after the delete and close succeed, so a failure keeps
                    // the old id.
                    chat.setGroupId(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new AppException("Ocorreu um erro ao deletar o group messages.(Erro:S15)");
            } finally {
                if (groupStore != null) {
                    try {
                        groupStore.closeRecordStore();
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (AppException e) {
            throw sneakyThrow(e);
        }
    }
    
 /**
  * Verifica se a memória está baixa
  */
    public static boolean isMemoryLow(){
    	RecordStore store = null;
    	try {
			store = RecordStore.openRecordStore("MessageHistory", false);
			// True only when MessageHistory exists and reports under 1024 bytes available; a
			// missing store or any error gives false.
			if (store.getSizeAvailable()<1024){
				System.out.println("Alerta: Memoria baixa");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {}
			}
		}
		return false;    	
    }


    /**
     * Writes one draft as its own MessageDrafHistory record, adding when the entry's record id is
     * 0 and overwriting otherwise. It then keeps the id so edits replace the same draft, and an
     * IOException becomes S10.
     */
    public final void saveDraft(RecordEntry entry) throws AppException {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            entry.writeTo(stream);
            int seq = writeRecord("MessageDrafHistory", entry.getRecordId(), stream);
            entry.setRecordId(seq);
        } catch (IOException iOException) {
            throw new AppException("Ocorreu um erro ao acessar os dados.(Erro:S10)");
        }
    }


    /**
     * Collects every draft record into a new ChatThread, creating the store if missing.
     * Undecodable records are printed and skipped, and a store error returns the drafts read so
     * far.
     */
    public static ChatThread loadDrafts() {
        RecordStore store = null;
        ChatThread thread = new ChatThread();
        try {
            store = RecordStore.openRecordStore("MessageDrafHistory", true);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                try {
                    RecordEntry entry = new RecordEntry();
                    entry.readFrom(new ByteArrayInputStream(data));
                    entry.setRecordId(id);
                    // Record ids are unique within the store, so using one for both record id and
                    // message id gives each draft a distinct message id.
                    entry.setMessageId(id);
                    thread.addMessage(entry);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            records.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
        return thread;
    }

    /**
     * With a null entry, deletes the whole MessageDrafHistory store, removing every draft at once;
     * otherwise it deletes only that entry's record. Returns true only if the delete succeeded.
     */
    public static boolean deleteDraft(RecordEntry entry) {
        boolean flag = false;
        RecordStore store = null;
        if (entry == null) {
            try {
                RecordStore.deleteRecordStore("MessageDrafHistory");
                flag = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                store = RecordStore.openRecordStore("MessageDrafHistory", false);
                store.deleteRecord(entry.getRecordId());
                flag = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e) {}
                }
            }
            // The id is cleared even when the delete failed, so a later saveDraft adds a new
            // record rather than overwriting this id.
            entry.setRecordId(0);
        }
        return flag;
    }

    /**
     * Shared write path for the save methods: opens store s, creating it if needed, and either
     * adds the bytes as a new record or overwrites record seq. MIDP record ids start at 1, so 0
     * never names a real record and serves as no record yet. Returns where the data now lives: the
     * new id from addRecord, or seq unchanged.
     */
    private static int writeRecord(String s, int seq, ByteArrayOutputStream out) throws AppException {
        RecordStore store = null;
        byte[] buff = out.toByteArray();
        try {
            store = RecordStore.openRecordStore(s, true);
            int total = 0;
            if (seq == 0) {
                total = store.addRecord(buff, 0, buff.length);
            } else {
                // An id that no longer exists makes setRecord throw InvalidRecordIDException, a
                // RecordStoreException, so the call ends as S13 rather than adding a record.
                store.setRecord(seq, buff, 0, buff.length);
                total = seq;
            }
            return total;
        } catch (RecordStoreFullException recordstorefullexception) {
            // A full store gives S11 and a missing store S12; every other store error is printed
            // and reported as S13, the only message naming the store.
            throw new AppException("A memória do seu celular está cheia. " + "Apague seu histórico de mensagens enviadas para continuar.(Erro:S11)");
        } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
            throw new AppException("Não existe o repositório de dados.(Erro:S12)");
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
            throw new AppException("Ocorreu uma exceção ao acessar os dados em " + s + ".(Erro:S13)");
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Id of the store's first enumerated record, or 0 when the store is empty, so writeRecord
     * overwrites a single-record store or adds its record.
     */
    private static int firstRecordId(String name) {
        RecordStore store = null;
        int id = 0;
        try {
            // Opening with create means a store that does not exist yet yields 0, so the caller's
            // writeRecord adds the first record.
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                id = records.nextRecordId();
            }
            records.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
        return id;
    }

    /**
     * Returns the raw bytes of record seq in the named store, or null on any failure such as an
     * unknown id; saveMessage treats null as nothing to append.
     */
    private static byte[] readRecord(String recordname, int seq) {
        RecordStore recordstore = null;
        byte[] data = null;
        try {
            recordstore = RecordStore.openRecordStore(recordname, true);
            data = recordstore.getRecord(seq);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return data;
    }

    /**
     * Maps each thread in UserGroupMessages to a Contact key. Contacts are loaded first so each
     * thread's name can be looked up, and each thread keeps its record id as groupId so
     * saveUserGroupMessages overwrites it. Undecodable records are printed and skipped.
     */
    public final Hashtable loadUserGroupMessages() {
        Hashtable messages = new Hashtable();
        RecordStore store = null;
        ItemRegistry contacts = loadContacts();
        try {
            store = RecordStore.openRecordStore("UserGroupMessages", true, RecordStore.AUTHMODE_PRIVATE, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = store.getRecord(id);
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    ChatThread chat = new ChatThread();
                    chat.readFrom(stream);
                    chat.setGroupId(id);
                    Contact contact = contacts.findByKey(chat.getName());
                    // No saved contact matches the name, so one is built with name, phone and
                    // email all set to that name and id -1, a value record ids never take because
                    // they start at 1.
                    if (contact == null) {
                        contact = new Contact();
                        contact.setName(chat.getName());
                        contact.setPhone(chat.getName());
                        contact.setEmail(chat.getName());
                        contact.setId(-1);
                    }
                    chat.setContact(contact);
                    // Keys are contacts, so if two threads resolve to equal contacts the later put
                    // replaces the earlier thread.
                    messages.put(contact, chat);
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
            records.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {}
            }
        }
        return messages;
    }

    /**
     * Writes the thread to UserGroupMessages, adding a record when groupId is 0 and overwriting
     * otherwise, then keeps the id; an IOException becomes S14.
     */
    public final void saveUserGroupMessages(ChatThread chat) {
        try {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                chat.writeTo(out);
                int id = writeRecord("UserGroupMessages", chat.getGroupId(), out);
                chat.setGroupId(id);
            } catch (IOException iOException) {
                throw new AppException("Ocorreu um erro ao acessar os dados.(Erro:S14)");
            }
        } catch (AppException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the single MessageHistory record named by the thread's historyId, parsing entries until
     * the stream is empty. Results are keyed by their position in the record as a string ("0",
     * "1", ...), so entries with equal counts are all kept. On error, the entries parsed so far
     * are returned.
     */
    public static Hashtable loadMessages(ChatThread chat) {
        Hashtable result = new Hashtable();
        int seq = chat.getHistoryId();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MessageHistory", true, RecordStore.AUTHMODE_PRIVATE, false);
            // With historyId 0, getRecord throws because no record has id 0, so a thread with no
            // history yields an empty table.
            byte[] data = store.getRecord(seq);
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            RecordEntry entry;
            while (in.available() > 0) {
                entry = new RecordEntry();
                entry.readFrom(in);
                // Every entry gets the shared record id, so saveMessage called with any of them
                // appends to this same record.
                entry.setRecordId(seq);
                // The size before the put gives the key: the first entry goes under "0", which
                // makes the size 1, so the second goes under "1".
                result.put(result.size() + "", entry);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return result;
    }

    /**
     * Rethrows a checked exception from a method that does not declare it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the throwable is rethrown
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
