/*
 * Protocol message of type 24 whose lazily built static table holds two string fields, keyed 1 and
 * 2, shared by all instances; it has no setters of its own.
 */
package unnamed;

import java.util.Hashtable;

public final class VCardMessage extends ProtocolNode {
    private static Hashtable elementTable;

    public final byte getTypeId() {return 24;}

    public final Object newInstance() {return new VCardMessage();}

    private static void register(Attribute attribute) {
        elementTable.put(new Byte(attribute.getType()), attribute);
    }

    protected final Hashtable buildElements() {
        if(elementTable == null) {
            elementTable = createElementTable();

            //Add Fields to elementTable
            register(new StringField((byte) 1, "vCardMsg"));
            register(new StringField((byte) 2, "vCardLink"));

        }

        return elementTable;
    }

}
