/*
 * Server command, type id 0x05, that asks for the code shown in an image. Each getter looks up its
 * field by byte id in the parsed elements and returns null or false when the field is absent.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Pedido do servidor para digitar o código da imagem antes do envio.
 */
public final class MessageOptions extends ProtocolNode {

    /**
     * Shared by every instance: field prototypes keyed by type id, built once on the first
     * buildElements call.
     */
    private static Hashtable fieldTable;

    /**
     * Bytes da imagem com o código (PNG); null sem o campo.
     */
    public final byte[] getImageCode() {
        final BytesField field = (BytesField) elements.get(new Byte((byte) 1));
        return field != null ? field.getBytes() : null;
    }

    public final boolean isCaseSensitive() {
        final FlaggedAttribute field = (FlaggedAttribute) elements.get(new Byte((byte) 2));
        // A missing flag reads as not case sensitive.
        return field != null && field.isFlag();
    }

    public final String getMessageDescription() {
        final StringField field = (StringField) elements.get(new Byte((byte) 4));
        return field != null ? field.getValue() : null;
    }

    public final Object newInstance() {
        return new MessageOptions();
    }

    private static void register(final Attribute field) {
        fieldTable.put(new Byte(field.getType()), field);
    }

    protected final Hashtable buildElements() {
        if (fieldTable == null) {
            fieldTable = ProtocolNode.createElementTable();
            register(new BytesField((byte) 1, "image_code"));
            register(new FlaggedAttribute((byte) 2, "case_sensitive"));
            register(new StringField((byte) 4, "message_description"));
        }
        return fieldTable;
    }

    public final byte getTypeId() {
        return (byte) 0x05;
    }
}
