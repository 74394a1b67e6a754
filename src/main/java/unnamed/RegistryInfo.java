package unnamed;

import java.util.Hashtable;

/**
 * Definição do comando RegistryInfo
 * <br />
 * RegistryInfo: id_registry(L), user_name(SZ), nick_name(SZ),
 * cep(SZ), email(SZ)
 */
public final class RegistryInfo extends ProtocolNode {

    /**
     * Indica o valor do atributo id_registry
     */
    private static final byte ID_REGISTRY = 0x01;

    /**
     * Indica o valor do atributo user_name
     */
    private static final byte USER_NAME = 0x02;

    /**
     * Indica o valor opional do atributo nick_name
     */
    private static final byte NICK_NAME = 0x04;

    /**
     * Indica o valor do atributo cep
     */
    private static final byte CEP = 0x06;

    /**
     * Indica o valor do atributo e-mail
     */
    private static final byte EMAIL = 0x08;

    /**
     * Retorna o ID do registro (id_registry: ID 0x01)
     * 
     * @return ID do registro
     */
    public final long getIdRegistry() {
        // An absent attribute gives -1, which cannot be told apart from a received id_registry of
        // -1.
        LongValue value = (LongValue) elements.get(new Byte(ID_REGISTRY));
        
        if (value != null) {
            return value.getValue();
        } else {
            return -1;
        }
    }

    /**
     * Retorna o nome do usuário (user_name: ID 0x02)
     * 
     * @return Nome do usuário
     */
    public final String getUserName() {
        // Each getter returns null when the attribute was not received. Lookups use the plain id,
        // so an element that parse stored under an id with bit 0x80 set is not found here.
        StringField value = (StringField) elements.get(new Byte(USER_NAME));

        if (value != null) {
            return value.getValue();
        } else {
            return null;
        }
    }

    /**
     * Retorna o nome de apelido do usuário (nick_name: ID 0x04)
     * 
     * @return Nome de apelido do usuário
     */
    public final String getNickName() {
        StringField value = (StringField)elements.get(new Byte(NICK_NAME));

        if(value != null) {
            return value.getValue();
        } else {
            return null;
        }
    }

    /**
     * Retorna o CEP do usuário (cep: ID 0x06)
     * 
     * @return CEP do usuário
     */
    public final String getCep() {
        StringField value = (StringField) elements.get(new Byte(CEP));

        if(value != null) {
            return value.getValue();
        } else {
            return null;
        }
    }

    /**
     * Retorna o e-mail do usuário (e-mail: ID 0x08)
     * 
     * @return E-mail do usuário
     */
    public final String getEmail() {
        StringField value = (StringField)elements.get(new Byte(EMAIL));

        if(value != null) {
            return value.getValue();
        } else {
            return null;
        }
    }

    /**
     * Tabela de atributos do comando
     */
    private static Hashtable elementTable;

    /**
     * Registra um atributo
     * 
     * @param element Atributo
     */
    private static void register(Attribute element) {
        elementTable.put(new Byte(element.getType()), element);
    }

    /**
     * Constrói o mapeamento dos atributos
     */
    protected final Hashtable buildElements() {
        // Static table built on first use and shared by all instances. It already contains id 0
        // for subcommands.
        if(elementTable == null) {
            elementTable = ProtocolNode.createElementTable();

            register(new LongValue(ID_REGISTRY,"id_registry"));
            register(new StringField(USER_NAME,"user_name"));
            register(new StringField(NICK_NAME,"nick_name"));
            register(new StringField(CEP,"cep"));
            register(new StringField(EMAIL,"email"));
        }

        return elementTable;
    }

    public final Object newInstance() {
        return new RegistryInfo();
    }

    /**
     * Retorna o identificador do comando
     * 
     * @return Identificador do comando
     */
    public final byte getTypeId() {
        // Command id that serialize writes first.
        return 0x0E;
    }
}
