package unnamed;

import java.util.Hashtable;

/**
 * Definição do comando MessageInfo
 * <br />
 * MessageInfo: action(A), message(SZ), id_message(I), date_time(L), 
 * contact(SZ), size(W)
 */
public final class MessageInfo extends ProtocolNode {

    /**
     * Indica o atributo action
     */
    private static final byte ACTION = 0x01;

    /**
     * Indica o atributo message
     */
    private static final byte MESSAGE = 0x02;

    /**
     * Indica o atributo id_message
     */
    private static final byte ID_MESSAGE = 0x04;

    /**
     * Indica o atributo date_time
     */
    private static final byte DATE_TIME = 0x06;

    /**
     * Indica o atributo contact
     */
    private static final byte CONTACT = 0x08;

    /**
     * Indica o atributo size
     */
    private static final byte SIZE = 0x0A;
    
    /**
     * Define a ação associada a este comando; o valor gravado é sempre 4,
     * o parâmetro não é usado
     *
     * @param action Ação associada ao comando
     */
    public final void setAction(byte action) {
        ActionAttribute element = (ActionAttribute) getElement(ACTION).copy();
        element.setValue((byte) 4);
        elements.put(new Byte(element.getType()), element);
    }

    /**
     * Avalia se a mensagem foi enviada com sucesso ao destinatário
     *
     * @return Indica se a mensagem foi enviada com sucesso ao destinatário
     */
    public final boolean isSent() {
        // Here action 1 means sent, 2 delivered and 6 read. Each check is exact, so action 6 makes
        // isSent and isDelivered false. A missing action makes all three false.
        ActionAttribute element = (ActionAttribute) elements.get(new Byte(ACTION));
        if(element != null) {
            if(element.getValue() == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Avalia se a mensagem foi entregue com sucesso ao destinatário
     *
     * @return Indica se a mensagem foi entregue com sucesso ao destinatário
     */
    public final boolean isDelivered() {
        ActionAttribute element = (ActionAttribute) elements.get(new Byte(ACTION));
        if(element != null) {
            if(element.getValue() == 2) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Avalia se a mensagem foi lida com sucesso pelo destinatário
     *
     * @return Indica se a mensagem foi lida com sucesso pelo destinatário
     */
    public final boolean isRead() {
        ActionAttribute element = (ActionAttribute) elements.get(new Byte(ACTION));
        if(element != null) {
            if(element.getValue() == 6) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Retorna a mensagem encapsulada pelo comando (MESSAGE: ID 0x02)
     *
     * @return Mensagem encapsulada pelo comando
     */
    public final String getMessage() {
        StringField element = (StringField) elements.get(new Byte(MESSAGE));

        if(element != null) {
            return element.getValue();
        } else {
            return null;
        }
    }

    /**
     * Define o ID da mensagem (ID_MESSAGE: ID 0x04)
     *
     * @param id ID da mensagem
     */
    public final void setIdMessage(int id) {
        // Replaces any id_message received by parse.
        IntField element = (IntField) getElement(ID_MESSAGE).copy();
        element.setValue(id);
        elements.put(new Byte(element.getType()), element);
    }

    /**
     * Retorna o ID da mensagem (ID_MESSAGE: ID 0x04)
     *
     * @return ID da mensagem
     */
    public final int getIdMessage() {
        // Returns -1 when id_message was not received.
        IntField element = (IntField) elements.get(new Byte(ID_MESSAGE));

        if(element != null) {
            return element.getValue();
        } else {
            return -1;
        }
    }

    /**
     * Retorna a data do envio da mensagem (DATE_TIME: ID 0x06)
     *
     * @return Data do envio da mensagem
     */
    public final long getDateTime() {
        // Returns -1 when absent, which cannot be told apart from a received -1.
        LongValue element = (LongValue) elements.get(new Byte(DATE_TIME));

        if(element != null) {
            return element.getValue();
        } else {
            return -1;
        }
    }

    /**
     * Retorna o contato relacionado a mensagem (CONTACT: ID 0x08)
     *
     * @return Contato relacionado a mensagem
     */
    public final String getContact() {
        StringField element = (StringField) elements.get(new Byte(CONTACT));

        if(element != null) {
            return element.getValue();
        } else {
            return null;
        }
    }

    /**
     * Retorna o tamanho em bytes da mensagem (SIZE: ID 0x0A)
     *
     * @return Tamanho em bytes da mensagem
     */
    public final short getSize() {
        // Returns 0 when absent, the same as a received size of 0.
        ShortValueElement element = (ShortValueElement) elements.get(new Byte(SIZE));

        if(element != null) {
            return element.getValue();
        } else {
            return 0;
        }
    }
    
    /**
     * Mapeamento dos atributos do comando
     */
    private static Hashtable elementTable;

    /**
     * Registra um atributo
     *
     * @param element Atributo
     */
    private static void register(Attribute element) {
        elementTable.put(new Byte(element.getType()), element);
    }

    protected final Hashtable buildElements() {
        // Static table built on first use and shared by all instances, with id 0 already present
        // for subcommands.
        if(elementTable == null) {
            elementTable = ProtocolNode.createElementTable();

            // The action attribute is written by setAction and read by isSent, isDelivered and
            // isRead.
            register(new ActionAttribute(ACTION,"action"));
            register(new StringField(MESSAGE,"message"));
            register(new IntField(ID_MESSAGE,"id_message"));
            register(new LongValue(DATE_TIME,"date_time"));
            register(new StringField(CONTACT,"contact"));
            register(new ShortValueElement(SIZE,"size"));
        }

        return elementTable;
    }

    public final Object newInstance() {
        return new MessageInfo();
    }

    public final byte getTypeId() {
        // Command id that serialize writes first.
        return 0x14;
    }
}
