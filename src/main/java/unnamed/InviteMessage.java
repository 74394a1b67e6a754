/*
 * Builds a protocol message of type 0x0F describing an invitation: an action code, an invited
 * destination and an additional message string. Each setter copies the attribute that getElement
 * returns for its tag, sets the value and stores the copy in elements under its type byte. The
 * static prototype table is built on the first buildElements call and shared by every
 * InviteMessage.
 */
package unnamed;

import java.util.Hashtable;

public final class InviteMessage extends ProtocolNode {

    private static Hashtable fieldTable;

    public final void setAction(byte value) {
        // The copy keeps the value off the shared static prototype.
        ActionAttribute field = (ActionAttribute) getElement((byte) 1).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final Object newInstance() {
        return new InviteMessage();
    }

    public final void setInvitedDestination(String value) {
        StringField field = (StringField) getElement((byte) 4).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final void setAdditionalMessage(String value) {
        StringField field = (StringField) getElement((byte) 6).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    private static void register(Attribute field) {
        fieldTable.put(new Byte(field.getType()), field);
    }

    protected final Hashtable buildElements() {
        // Registers tags 1, 2, 4 and 6. This class has no setter for tag 2.
        if (fieldTable == null) {
            fieldTable = ProtocolNode.createElementTable();

            register(new ActionAttribute((byte) 1, "action"));
            register(new StringField((byte) 2, "invited_user_name"));
            register(new StringField((byte) 4, "invited_destination"));
            register(new StringField((byte) 6, "addictional_message"));
        }
        return fieldTable;
    }

    public final byte getTypeId() {
        return (byte) 0x0F;
    }
}
