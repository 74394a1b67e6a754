package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Liga o modelo ao AppDataStore para conversas e agenda. Nada fica guardado só em memória: cada
 * operação lê as conversas dos registros e grava na hora o que mudou, e as contagens de cada
 * conversa saem das suas mensagens.
 */
public final class ThreadManager {

    private final AppDataStore store = new AppDataStore();

    /**
     * Conversa aberta (a última passada a getFilteredMessages).
     */
    private ChatThread current;

    /**
     * Conversas com as mensagens carregadas, para a lista mostrar as contagens.
     */
    public final Enumeration getThreads() {
        Hashtable threads = store.loadUserGroupMessages();
        Enumeration elements = threads.elements();
        while (elements.hasMoreElements()) {
            loadMessages((ChatThread) elements.nextElement());
        }
        return threads.elements();
    }

    /**
     * Abre a conversa, relendo suas mensagens do registro.
     */
    public final Enumeration getFilteredMessages(ChatThread chat) {
        current = chat;
        loadMessages(chat);
        return chat.getMessages();
    }

    /**
     * Acrescenta a mensagem ao registro da conversa do seu destinatário/remetente, criando a
     * conversa se preciso.
     */
    public final void addMessage(RecordEntry entry) {
        ChatThread chat = findThread(entry.getAddress());
        entry.setRecordId(chat.getHistoryId());
        chat.setHistoryId(store.saveMessage(entry));
        store.saveUserGroupMessages(chat);
    }

    /**
     * Grava a mensagem que acabou de ser carregada (e marcada como lida) no lugar da antiga.
     */
    public final void replaceMessage(RecordEntry entry) {
        ChatThread chat = findThread(entry.getAddress());
        Vector messages = loadMessages(chat);
        int index = indexOf(messages, entry);
        if (index >= 0) {
            messages.setElementAt(entry, index);
            store.saveMessages(chat);
        }
    }

    /**
     * Remove uma mensagem da conversa aberta. Devolve true se ainda restam mensagens; a conversa
     * que fica vazia é apagada e devolve false.
     */
    public final boolean removeFromCurrent(RecordEntry entry) {
        Vector messages = loadMessages(current);
        int index = indexOf(messages, entry);
        if (index >= 0) {
            messages.removeElementAt(index);
        }
        if (messages.isEmpty()) {
            AppDataStore.deleteMessages(current);
            return false;
        }
        store.saveMessages(current);
        return true;
    }

    /**
     * Aviso de leitura do servidor: marca a mensagem enviada com esse id.
     */
    public final void markRead(String idMessage) {
        int id = Integer.parseInt(idMessage);
        Enumeration threads = getThreads();
        while (threads.hasMoreElements()) {
            ChatThread chat = (ChatThread) threads.nextElement();
            Enumeration messages = chat.getMessages();
            while (messages.hasMoreElements()) {
                RecordEntry entry = (RecordEntry) messages.nextElement();
                if (entry.getMessageId() == id) {
                    entry.setReadNotice(true);
                    store.saveMessages(chat);
                    return;
                }
            }
        }
    }

    /**
     * Apaga uma conversa.
     */
    public final void deleteThread(ChatThread chat) {
        AppDataStore.deleteMessages(chat);
    }

    /**
     * Apaga todas as conversas.
     */
    public final void resetStores() {
        deleteStore("MessageHistory");
        deleteStore("UserGroupMessages");
    }

    /**
     * Cada resposta já grava o que muda quando é tratada (as de primeiro nível não são seguidas
     * desta chamada), então não resta conversa a gravar aqui.
     */
    public final void flushTaggedThreads() {
    }

    public final void addContact(Contact contact) {
        store.saveContact(contact);
    }

    public final void updateContact(Contact contact) {
        store.saveContact(contact);
    }

    public final void deleteContact(Contact contact) {
        if (!AppDataStore.deleteContact(contact)) {
            throw new AppException("Ocorreu um erro ao remover o contato.");
        }
    }

    /**
     * A conversa do telefone ou e-mail: a do contato da agenda que o tem, ou a de um contato
     * provisório como o que loadUserGroupMessages monta. Uma conversa nova ainda não tem registro.
     */
    private ChatThread findThread(String label) {
        Hashtable threads = store.loadUserGroupMessages();
        Contact contact = AppDataStore.loadContacts().findByKey(label);
        if (contact == null) {
            contact = new Contact();
            contact.setName(label);
            contact.setPhone(label);
            contact.setEmail(label);
            contact.setId(-1);
        }
        ChatThread chat = (ChatThread) threads.get(contact);
        if (chat == null) {
            chat = new ChatThread();
            chat.setName(label);
            chat.setContact(contact);
        }
        return chat;
    }

    /**
     * Troca as mensagens da conversa pelas do seu registro, na ordem em que foram gravadas, e
     * devolve a lista que a conversa passa a ter.
     */
    private static Vector loadMessages(ChatThread chat) {
        Vector messages = new Vector();
        if (chat.getHistoryId() != 0) {
            Hashtable found = AppDataStore.loadMessages(chat);
            for (int i = 0; i < found.size(); i++) {
                messages.addElement(found.get(i + ""));
            }
        }
        chat.setMessages(messages);
        return messages;
    }

    /**
     * Posição da mensagem com o mesmo id do servidor (messageId) e a mesma data, ou -1.
     */
    private static int indexOf(Vector messages, RecordEntry entry) {
        for (int i = 0; i < messages.size(); i++) {
            RecordEntry other = (RecordEntry) messages.elementAt(i);
            if (other.getMessageId() == entry.getMessageId() && other.getTimestamp() == entry.getTimestamp()) {
                return i;
            }
        }
        return -1;
    }

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            // sem conversas gravadas
        } catch (Exception e) {
            throw new AppException("Ocorreu um erro ao apagar as conversas.");
        }
    }
}
