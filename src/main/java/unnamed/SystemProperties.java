package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Definição do comando SystemProperties
 * <br />
 * SystemProperties: microedition.profiles(S), microedition.configuration(S)
 *                   microedition.locale(S), microedition.platform(S), 
 *                   microedition.encoding(S), microedition.commports(S), 
 *                   microedition.hostname(S), microedition.jtwi.version(S),
 *                   microedition.media.version(S), microedition.pim.version(S),
 *                   microedition.m3g.version(S), microedition.location.version(S),
 *                   Bluetooth.api.version(S), 
 *                   microedition.io.file.FileConnection.version(S),
 *                   microedition.global.version(S), microedition.chapi.version(S),
 *                   microedition.sip.version(S), supports.mixing(S),
 *                   supports.audio.capture(S), supports.video.capture(S),
 *                   supports.recording(S), audio.encodings(S),
 *                   video.encodings(S), video.snapshot.encodings(S),
 *                   streamable.contents(S), wireless.messaging.sms.smsc(S),
 *                   app_version(W)
 */
public final class SystemProperties extends ProtocolNode {

    /**
     * Mapeia as propriedades do sistema
     */
    private static Hashtable registry;

    /**
     * Registra um elemento deste comando
     *
     * @param element Elemento
     */
    private static void register(Attribute element) {
        registry.put(new Byte(element.getType()), element);
    }

    protected final Hashtable buildElements() {
        if(registry == null) {
            // Ids 16 to 41 are string properties and 42 (0x2A) is app_version. getIdByName and
            // setProperty rely on these ids.
            registry = ProtocolNode.createElementTable();

            // registra as propriedades do sistema
            register(new StringField((byte)16,"microedition.profiles"));
            register(new StringField((byte)17,"microedition.configuration"));
            register(new StringField((byte)18,"microedition.locale"));
            register(new StringField((byte)19,"microedition.platform"));
            register(new StringField((byte)20,"microedition.encoding"));
            register(new StringField((byte)21,"microedition.commports"));
            register(new StringField((byte)22,"microedition.hostname"));
            register(new StringField((byte)23,"microedition.jtwi.version"));
            register(new StringField((byte)24,"microedition.media.version"));
            register(new StringField((byte)25,"microedition.pim.version"));
            register(new StringField((byte)26,"microedition.m3g.version"));
            register(new StringField((byte)27,"microedition.location.version"));
            register(new StringField((byte)28,"Bluetooth.api.version"));
            register(new StringField((byte)29,"microedition.io.file.FileConnection.version"));
            register(new StringField((byte)30,"microedition.global.version"));
            register(new StringField((byte)31,"microedition.chapi.version"));
            register(new StringField((byte)32,"microedition.sip.version"));
            register(new StringField((byte)33,"supports.mixing"));
            register(new StringField((byte)34,"supports.audio.capture"));
            register(new StringField((byte)35,"supports.video.capture"));
            register(new StringField((byte)36,"supports.recording"));
            register(new StringField((byte)37,"audio.encodings"));
            register(new StringField((byte)38,"video.encodings"));
            register(new StringField((byte)39,"video.snapshot.encodings"));
            register(new StringField((byte)40,"streamable.contents"));
            register(new StringField((byte)41,"wireless.messaging.sms.smsc"));
            // This is the only non-string entry, so setProperty must not be given 42: its cast to
            // StringField would fail.
            register(new ShortValueElement((byte) 42,"app_version"));
        }

        return registry;
    }

    /**
     * Retorna o ID de uma propriedade do sistema a partir de seu nome
     *
     * @param name Nome da propriedade
     */
    public static byte getIdByName(String name) {
        // registry is static and filled only by buildElements, which must have run on some
        // instance first or this throws NullPointerException. Returns -1 when no name matches
        // exactly.
        Enumeration elements = registry.elements();

        Attribute element;
        byte id = -1;
        while(elements.hasMoreElements()) {
            element = (Attribute) elements.nextElement();
            if(element.getName().equals(name)) {
                id = element.getType();
                break;
            }
        }

        return id;
    }

    /**
     * Indica o valor de uma propriedade
     *
     * @param type Tipo do atributo
     * @param value Valor da propriedade
     */
    public final void setProperty(byte type, String value) {
        // type must be one of 16 to 41, since an unregistered id throws in getElement. The value
        // is stored under its id, replacing any earlier one.
        StringField prop = (StringField) getElement(type).copy();
        prop.setValue(value);
        elements.put(new Byte(prop.getType()), prop);
    }

    /**
     * Indica a versão da propriedade app_version (ID 0x2A); o valor gravado
     * é sempre 203, o parâmetro não é usado
     * 
     * @param version Versão da propriedade
     */
    public final void setAppVersion(short version) {
        ShortValueElement element = (ShortValueElement) getElement((byte) 42).copy();
        element.setValue((short)203);
        elements.put(new Byte(element.getType()), element);
    }

    public final Object newInstance() {
        return new SystemProperties();
    }

    public final byte getTypeId() {
        // Command id that serialize writes first.
        return 0x17;
    }
}
