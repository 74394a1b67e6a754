/*
 * Builds a protocol message of type 0x07 that carries an action code (tag 1), a message string
 * (tag 2) and an email string (tag 4). Each setter takes the attribute that getElement returns for
 * a tag, copies it, sets the value and stores the copy in this instance's elements under its type
 * byte. The getters read elements directly and return false or null when that tag was never set or
 * read. buildElements fills the static prototype table once, and every ActionMessage shares it.
 */
package unnamed;

import java.util.Hashtable;

public final class ActionMessage extends ProtocolNode {

    private static Hashtable fieldTable;

    public final void setAction(final byte value) {
        // The value goes on a copy because fieldTable is static; setting it on the registered
        // prototype would affect every ActionMessage.
        final ActionAttribute field = (ActionAttribute) getElement((byte) 1).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final Object newInstance() {
        return new ActionMessage();
    }

    /**
     * The three isAction checks compare the tag-1 value with 1, 2 and 8. Any of them returns false
     * when no action attribute is present.
     */
    public final boolean isActionOne() {
        final ActionAttribute field = (ActionAttribute) elements.get(new Byte((byte) 1));
        if (field != null) return (field.getValue() == 1);
        else return false;
    }

    public final boolean isActionTwo() {
        final ActionAttribute field = (ActionAttribute) elements.get(new Byte((byte) 1));
        if (field != null) return (field.getValue() == 2);
        else return false;
    }

    public final boolean isActionEight() {
        final ActionAttribute field = (ActionAttribute) elements.get(new Byte((byte) 1));
        if (field != null) return (field.getValue() == 8);
        else return false;
    }

    public final String getMessage() {
        final StringField field = (StringField) elements.get(new Byte((byte) 2));
        if (field != null) return field.getValue();
        else return null;
    }

    public final void setEmail(String value) {
        final StringField field = (StringField) getElement((byte) 4).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    private static void register(final Attribute field) {
        fieldTable.put(new Byte(field.getType()), field);
    }

    protected final Hashtable buildElements() {
        // The table is built lazily on the first call and then reused. Only tags 1, 2 and 4 are
        // registered, so tag 3 has no prototype here.
        if (fieldTable == null) {
            fieldTable = ProtocolNode.createElementTable();
            register(new ActionAttribute((byte) 1, "action"));
            register(new StringField((byte) 2, "message"));
            register(new StringField((byte) 4, "email"));
        }
        return fieldTable;
    }

    public final byte getTypeId() {
        return (byte) 0x07;
    }
}
