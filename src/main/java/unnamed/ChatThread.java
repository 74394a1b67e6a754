package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Uma conversa (as mensagens trocadas com um telefone ou e-mail), ou a lista de rascunhos que
 * AppDataStore.loadDrafts monta. As mensagens ficam num único registro de MessageHistory (historyId) e
 * a conversa num registro de UserGroupMessages (groupId); 0 quer dizer ainda sem registro.
 */
public final class ChatThread {

    private String name = "";
    private int historyId;
    private int groupId;
    private Contact contact;
    private Vector messages = new Vector();

    /**
     * Telefone ou e-mail com que a conversa é mantida.
     */
    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Id do registro de MessageHistory com as mensagens.
     */
    public final int getHistoryId() {
        return historyId;
    }

    public final void setHistoryId(int historyId) {
        this.historyId = historyId;
    }

    /**
     * Id do registro de UserGroupMessages desta conversa.
     */
    public final int getGroupId() {
        return groupId;
    }

    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Contato da agenda (ou o provisório montado com o nome) a quem a conversa pertence.
     */
    public final Contact getContact() {
        return contact;
    }

    public final void setContact(Contact contact) {
        this.contact = contact;
    }

    public final void addMessage(RecordEntry entry) {
        messages.addElement(entry);
    }

    /**
     * Mensagens na ordem em que foram acrescentadas.
     */
    public final Enumeration getMessages() {
        return messages.elements();
    }

    final void setMessages(Vector messages) {
        this.messages = messages;
    }

    /**
     * Recados recebidos (direção 2) ainda não carregados do servidor.
     */
    public final int getUnreadCount() {
        int total = 0;
        for (int i = 0; i < messages.size(); i++) {
            RecordEntry entry = (RecordEntry) messages.elementAt(i);
            if (entry.getDirection() == 2 && entry.isUnread()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Recados e e-mails enviados sem aviso de leitura; conta o que showConversation mostra com o
     * ícone aceso dos enviados.
     */
    public final int getNewCount() {
        int total = 0;
        for (int i = 0; i < messages.size(); i++) {
            RecordEntry entry = (RecordEntry) messages.elementAt(i);
            if (entry.getDirection() != 2 && !entry.isTorpedo() && !entry.hasReadNotice()) {
                total++;
            }
        }
        return total;
    }

    public final int getMessageCount() {
        return messages.size();
    }

    /**
     * Grava o nome e o id do registro de mensagens; as mensagens ficam em MessageHistory.
     */
    public final void writeTo(ByteArrayOutputStream baos) throws IOException {
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(name);
        dos.writeInt(historyId);
        dos.flush();
    }

    public final void readFrom(ByteArrayInputStream bais) throws IOException {
        DataInputStream dis = new DataInputStream(bais);
        name = dis.readUTF();
        historyId = dis.readInt();
    }
}
