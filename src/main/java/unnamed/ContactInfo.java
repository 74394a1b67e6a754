package unnamed;

import java.util.Hashtable;

/**
 * Definição do comando ContactInfo
 * <br />
 * Contact: user_name(SZ), nick_name(SZ), cep(SZ), email(SZ)
 */
public final class ContactInfo extends ProtocolNode {

    /**
     * Indica o nome do usuário (ID 0x01)
     */
    private static final byte USER_NAME = 0x01;

    /**
     * Indica o nome do usuário (ID 0x01)
     *
     * @param userName Nome do usuário
     */
    public final void setUserName(String userName) {
        // getElement hands back a copy of the registered prototype, so the shared table is never
        // altered. The value is stored under its type id, so a second call replaces the first.
        StringField element = (StringField) getElement(USER_NAME).copy();
        element.setValue(userName);
        elements.put(new Byte(element.getType()), element);
    }

    /**
     * Indica o nome de apelido do usuário (ID 0x02)
     */
    private static final byte NICK_NAME = 0x02;

    /**
     * Indica o nome de apelido do usuário (ID 0x02)
     *
     * @param nickName Nome de apelido do usuário
     */
    public final void setNickName(String nickName) {
        StringField element = (StringField) getElement(NICK_NAME).copy();
        element.setValue(nickName);
        elements.put(new Byte(element.getType()), element);
    }

    /**
     * Indica o CEP do usuário (ID 0x04)
     */
    private static final byte CEP = 0x04;

    /**
     * Indica o CEP do usuário (ID 0x04)
     *
     * @param cep CEP do usuário
     */
    public final void setCep(String cep) {
        StringField element = (StringField) getElement(CEP).copy();
        element.setValue(cep);
        elements.put(new Byte(element.getType()), element);
    }

    /**
     * Indica o e-mail do usuário (ID 0x06)
     */
    private static final byte EMAIL = 0x06;

    /**
     * Indica o e-mail do usuário (0x06)
     *
     * @param email E-mail do usuário
     */
    public final void setEmail(String email) {
        StringField element = (StringField) getElement(EMAIL).copy();
        element.setValue(email);
        elements.put(new Byte(element.getType()), element);
    }

    /**
     * Mapeamento dos atributos do comando
     */
    private static Hashtable registry;

    /**
     * Registra os atributos do comando
     *
     * @param element Atributo
     */
    private static void register(Attribute element) {
        registry.put(new Byte(element.getType()), element);
    }

    /**
     * The table is static and filled once, on the first call from any instance, then shared by
     * every ContactInfo. It already holds id 0 for packed subcommands.
     */
    protected final Hashtable buildElements() {
        if(registry == null) {
            registry = ProtocolNode.createElementTable();

            register(new StringField(USER_NAME, "user_name"));
            register(new StringField(NICK_NAME, "nick_name"));
            register(new StringField(CEP, "cep"));
            register(new StringField(EMAIL, "email"));
        }

        return registry;
    }

    public final Object newInstance() {
        return new ContactInfo();
    }

    public final byte getTypeId() {
        // Command id that serialize writes before the attributes.
        return 0x11;
    }
}
