/*
 * Builds a protocol message of type 0x0B that holds user profile fields as strings under tags 2 to
 * 11. Each setter copies the prototype that getElement returns for its tag, sets the value and
 * stores the copy in elements keyed by that tag. A later call for the same field therefore uses
 * the same key. buildElements fills the static prototype table on its first call, and every
 * instance shares it.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Representa o perfil do usuário, contendo informações como nome, apelido,
 * telefone e email, todas armazenadas como strings.
 * Fornece setters para esses campos.
 */
public final class UserProfileMessage extends ProtocolNode {

    private static Hashtable fieldTable;

    public final void setUserName(String value) {
        // The tag passed to getElement must match the one registered in buildElements; otherwise
        // the cast to StringField does not apply to the intended field.
        StringField field = (StringField) getElement((byte) 2).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final Object newInstance() {
        return new UserProfileMessage();
    }

    public final void setNickName(String value) {
        StringField field = (StringField) getElement((byte) 3).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final void setPhoneNumber(String value) {
        StringField field = (StringField) getElement((byte) 5).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    /**
     * Tag 6 carries the CEP as a free string; no format is checked here.
     */
    public final void setCep(String value) {
        StringField field = (StringField) getElement((byte) 6).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final void setSex(String value) {
        StringField field = (StringField) getElement((byte) 7).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    /**
     * The birthday is stored as a plain string, with its format left to the caller.
     */
    public final void setBirthday(String value) {
        StringField field = (StringField) getElement((byte) 8).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final void setEmail(String value) {
        StringField field = (StringField) getElement((byte) 9).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    /**
     * The password goes into an ordinary string field like every other value in this message.
     */
    public final void setPassword(String value) {
        StringField field = (StringField) getElement((byte) 10).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    public final void setBonusCode(String value) {
        StringField field = (StringField) getElement((byte) 11).copy();
        field.setValue(value);
        elements.put(new Byte(field.getType()), field);
    }

    private static void register(Attribute field) {
        fieldTable.put(new Byte(field.getType()), field);
    }

    protected final Hashtable buildElements() {
        // Built lazily and reused. Every entry is a StringField, so every setter's cast matches
        // its registered prototype.
        if (fieldTable == null) {
            fieldTable = ProtocolNode.createElementTable();
            register(new StringField((byte) 2, "user_name"));
            register(new StringField((byte) 3, "nick_name"));
            // Tag 4 is registered, but no setter in this class writes it.
            register(new StringField((byte) 4, "ddd_area"));
            register(new StringField((byte) 5, "phone_number"));
            register(new StringField((byte) 6, "cep"));
            register(new StringField((byte) 7, "sex"));
            register(new StringField((byte) 8, "birthday"));
            register(new StringField((byte) 9, "email"));
            register(new StringField((byte) 10, "password"));
            register(new StringField((byte) 11, "bonus_code"));
        }
        return fieldTable;
    }

    public final byte getTypeId() {
        // Type byte 0x0B distinguishes this message from the others, such as 0x07 and 0x0F.
        return (byte) 0x0B;
    }
}
