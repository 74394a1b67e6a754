/*
 * Outgoing command, type id 0x09, built through its setters. Each setter copies the registered
 * field for its id, sets the value on the copy and stores the copy in this command's elements
 * under the same id, so the field in the table keeps no value.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Envio de uma mensagem: tipo (1 torpedo, 2 recado, 3 e-mail), destinatário
 * (telefone ou e-mail) e texto; pode levar um PublicityRecord como subcomando.
 */
public final class SendMessage extends ProtocolNode {

    /**
     * Field table shared by all SendMessage instances and filled on the first buildElements call.
     */
    private static Hashtable fieldTable;

    public final void setType(final byte value) {
        final ActionAttribute field = (ActionAttribute) getElement((byte) 1).copy();
        field.setValue(value);
        // Putting again under the same id replaces any earlier value set for that field.
        elements.put(new Byte(field.getType()), field);
    }

    public final void setLabel(final String value) {
        setString((byte) 2, value);
    }

    public final void setDescription(final String value) {
        setString((byte) 4, value);
    }

    private void setString(final byte id, final String value) {
        final StringField field = (StringField) getElement(id).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final Object newInstance() {
        return new SendMessage();
    }

    private static void register(final Attribute field) {
        fieldTable.put(new Byte(field.getType()), field);
    }

    protected final Hashtable buildElements() {
        if (fieldTable == null) {
            fieldTable = ProtocolNode.createElementTable();
            register(new ActionAttribute((byte) 1, "type"));
            register(new StringField((byte) 2, "label"));
            register(new StringField((byte) 4, "description"));
        }
        return fieldTable;
    }

    public final byte getTypeId() {
        return (byte) 0x09;
    }
}
