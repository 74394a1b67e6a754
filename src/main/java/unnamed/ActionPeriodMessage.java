/*
 * Protocol message of type 18 carrying three ActionAttribute values keyed 1, 2 and 4. Each setter
 * copies the prototype for its key from the static table, sets the value on the copy and stores
 * the copy in this instance's elements.
 */
package unnamed;

import java.util.Hashtable;

public final class ActionPeriodMessage extends ProtocolNode {
    private static Hashtable elementTable;

    public final byte getTypeId() {return 18;}


    public final void setAction(byte action) {
        // Copying keeps the value out of the prototype that every instance shares. The put
        // replaces any action stored earlier under the same key.
        ActionAttribute att = (ActionAttribute)
                getElement((byte) 1).copy();

        att.setValue(action);

        elements.put(new Byte(att.getType()), att);
    }


    public final Object newInstance() {return new ActionPeriodMessage();}


    public final void setPeriod(byte period) {
        ActionAttribute att = (ActionAttribute)
                getElement((byte) 2).copy();

        att.setValue(period);

        elements.put(new Byte(att.getType()), att);
    }


    public final void setLocal(byte local) {
        ActionAttribute att = (ActionAttribute)
                getElement((byte) 4).copy();

        att.setValue(local);

        elements.put(new Byte(att.getType()), att);
    }


    private static void register(Attribute attribute) {
        elementTable.put(new Byte(attribute.getType()), attribute);
    }


    protected final Hashtable buildElements() {
        // The first call builds the table and later calls reuse it.
        if(elementTable == null) {
            elementTable = createElementTable();

            //Add Fields to elementTable
            register(new ActionAttribute((byte) 1, "action"));
            register(new ActionAttribute((byte) 2, "period"));
            register(new ActionAttribute((byte) 4, "local"));
        }

        return elementTable;
    }
}
