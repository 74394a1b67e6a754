package unnamed;

import java.util.Hashtable;

/**
 *
 * Nó que representa as configurações do usuário.
 *
 */
public final class SettingsStore extends ProtocolNode {
    /**
     * Field templates shared by all instances, built once on the first buildElements call.
     */
    private static Hashtable records;

    /**
     * Define o número de telefone do usuário.
     *
     * @param phone número de telefone do usuário
     */
    public final void setPhoneNumber(final String phone) {
        // Type 1 is the phone field registered in buildElements; the new value goes into this
        // node's elements under that type byte.
        StringField sf = (StringField) getElement((byte) 1).copy();

        sf.setValue(phone);
        elements.put(new Byte(sf.getType()), sf);
    }

    /**
     * Obtém uma nova instância deste objeto.
     *
     * @return nova instância
     */
    public final Object newInstance() {
        return new SettingsStore();
    }

    /**
     * Define a senha do usuário.
     *
     * @param password senha do usuário
     */
    public final void setPassword(final String password) {
        // Type 2 is the password field.
        StringField sf = (StringField) getElement((byte) 2).copy();

        sf.setValue(password);
        elements.put(new Byte(sf.getType()), sf);
    }

    private static void putRecord(final Attribute attr) {
        records.put(new Byte(attr.getType()), attr);
    }

    protected final Hashtable buildElements() {
        if (records == null) {
            records = ProtocolNode.createElementTable();

            putRecord(new StringField((byte) 1, "my_phone"));
            putRecord(new StringField((byte) 2, "password"));
        }

        return records;
    }

    public final byte getTypeId() {
        return 13;
    }
}
