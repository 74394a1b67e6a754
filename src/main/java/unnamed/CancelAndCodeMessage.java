/*
 * Protocol message of type 4 with a cancel flag under key 1 and a code image string under key 2.
 * Each setter copies the registered prototype, sets it and stores the copy in this instance's
 * elements.
 */
package unnamed;

import java.util.Hashtable;

public final class CancelAndCodeMessage extends ProtocolNode {
    private static Hashtable elementTable;

    public final byte getTypeId() {return 4;}

    public final void setCanceled(boolean canceled) {
        FlaggedAttribute att =
                (FlaggedAttribute) getElement((byte) 1).copy();
        att.setFlag(canceled);
        elements.put(new Byte(att.getType()), att);
    }


    public final Object newInstance() {return new CancelAndCodeMessage();}

    public final void setCodeImage(String image) {
        StringField att =
                (StringField) getElement((byte) 2).copy();
        att.setValue(image);
        elements.put(new Byte(att.getType()), att);
    }

    private static void register(Attribute attribute) {
        elementTable.put(new Byte(attribute.getType()), attribute);
    }

    protected final Hashtable buildElements() {
        // The table is static, so it is built once on first call and then shared by all instances.
        // It must be assigned before register, which writes into it.
        if(elementTable == null) {
            elementTable = createElementTable();

            //Add Fields to elementTable
            register(new FlaggedAttribute((byte) 1, "canceled"));
            register(new StringField((byte) 2, "code_image"));
        }

        return elementTable;
    }

}
