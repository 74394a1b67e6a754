/*
 * Protocol node with type id 12 that reads four typed fields by byte key from the inherited
 * elements table: a long id (key 1), two strings (keys 2 and 4) and a flag (key 6). Each getter
 * falls back to a default when its key is absent. buildElements builds the field schema lazily,
 * once, into a static table that every instance shares.
 */
package unnamed;

import java.util.Hashtable;

public final class RegistryRecord extends ProtocolNode {
    /**
     * Schema shared by all RegistryRecord instances, keyed by each field's type byte; it stays
     * null until buildElements first runs.
     */
    private static Hashtable fieldTable;

    @Override
    public final byte getTypeId() {
        return (byte) 12;
    }

    @Override
    public final Object newInstance() {
        return new RegistryRecord();
    }

    public final String getRegistryMessage() {
        StringField field;
        field = (StringField) this.elements.get(new Byte((byte) 2));
        if (field != null) {
            return field.getValue();
        }
        // Absent key 2 gives null rather than an empty string; getRegistryPhone behaves the same
        // for key 4.
        return null;
    }

    public final String getRegistryPhone() {
        StringField field;
        field = (StringField) this.elements.get(new Byte((byte) 4));
        if (field != null) {
            return field.getValue();
        }
        return null;
    }

    public final boolean getRegistryStatus() {
        FlaggedAttribute field;
        field = (FlaggedAttribute) this.elements.get(new Byte((byte) 6));
        if (field != null) {
            return field.isFlag();
        }
        // A missing flag field counts as false.
        return false;
    }

    public final long getId() {
        LongValue field;
        field = (LongValue) this.elements.get(new Byte((byte) 1));
        if (field != null) {
            return field.getValue();
        }
        // -1 is returned when no id field is present.
        return -1;
    }

    private static void register(Attribute field) {
        fieldTable.put(new Byte(field.getType()), field);
    }

    protected final Hashtable buildElements() {
        // The schema is registered only on the first call; later calls return the same table.
        if (fieldTable == null) {
            fieldTable = ProtocolNode.createElementTable();
            register(new LongValue((byte) 1, "id"));
            register(new StringField((byte) 2, "final_registry_msg"));
            register(new StringField((byte) 4, "final_registry_phone"));
            register(new FlaggedAttribute((byte) 6, "final_registry_status"));
        }
        return fieldTable;
    }
}
