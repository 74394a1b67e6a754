package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Classe abstrata que define um mapeamento de propriedades e elementos do
 * protocolo
 */
public abstract class ProtocolNode {

    /**
     * Mapa de elementos
     */
    protected Hashtable elements = new Hashtable();

    /**
     * Um vetor com os subcomandos anexados a este comando
     */
    private Vector subcommands = new Vector();

    /**
     * Retorna uma nova instância do comando
     * 
     * @return Nova instância do comando
     */
    public abstract Object newInstance();

    /**
     * Escreve o comando serializado no gerenciador de saída
     * 
     * @param writer Gerenciador de escrita
     */
    public final void serialize(PacketWriter writer) {
        // Layout is the type byte, each attribute, an optional subcommand field with id 0, then
        // the end marker -2.
        writer.writeByte(getTypeId());

        Attribute element;

        // escreve os atributos e valores
        Enumeration values = elements.elements();
        // Hashtable enumeration order is unspecified, so attribute order on the wire can vary.
        // parse accepts any order.
        while(values.hasMoreElements()) {
            element = (Attribute) values.nextElement();
            element.write(writer);
        }

        // inclui os subcomandos anexados ao comando
        if(subcommands.size() > 0) {
            PacketWriter subcommandWriter = new PacketWriter();
            CommandRegistry.writeAll(subcommands.elements(), subcommandWriter);

            // Subcommands travel as one bytes attribute with id 0, which createElementTable
            // registers in every command.
            BytesField subcommand = new BytesField((byte) 0, "subcommand");
            subcommand.setBytes(subcommandWriter.toBytes());
            subcommand.resetEncoding(false);
            subcommand.write(writer);

            // reinicia a tabela para que os comandos possam ser lidos/anexados
            // mais tarde
            subcommands = new Vector();
        }

        // The -2 byte ends the attribute list, and parse stops on it. Added subcommands are
        // cleared above, so a second serialize omits them.
        writer.writeByte((byte)-2);
    }

    /**
     * Retorna o ID do comando
     * 
     * @return ID do comando
     */
    public abstract byte getTypeId();

    /**
     * Recupera um atributo a partir de seu ID
     * <br />
     * O atributo é instanciado a partir do mapa de elementos
     * 
     * @param id ID do atributo
     * @return Atributo
     */
    protected final Attribute getElement(byte id) {
        // id must be registered. Otherwise prototype is null and copy throws NullPointerException.
        Attribute prototype = (Attribute) buildElements().get(new Byte(id));

        return (Attribute) prototype.copy();
    }

    /**
     * Preenche os elementos do comando instanciado a partir dos byte contidos
     * no gerenciador de entrada
     * <br />
     * Deve-se notar que se o ProtocolNode herdado implementa atributos
     * compostos ou simples, estes são preenchidos com os valores lidos
     * a partir do gerenciador de entrada
     * 
     * @param reader Gerenciador de entrada
     * @return Número total de bytes lidos
     */
    public final int parse(InputReader reader) throws ProtocolException {
        int bytesParsed = 0;

        byte id;
        Attribute template;
        // Each id byte is counted but the terminator is not: one short attribute followed by -2
        // returns 3.
        while((id = reader.readByte()) != -2) {
            bytesParsed++;

            // The template lookup drops bit 0x80, so id and id | 0x80 share a template. The
            // element keeps the raw id and is stored under it. A repeated id replaces the earlier
            // element.
            template = (Attribute) buildElements().get(new Byte((byte) (id & 0x7F)));
            
            if(template != null) {
                Attribute element = (Attribute) template.copy();
                element.setType(id);

                bytesParsed += element.read(reader);

                elements.put(new Byte(element.getType()), element);
            } else {
                throw new ProtocolException("Identificador de elemento inv\u00e1lido.");
            }
        }

        return bytesParsed;
    }

    /**
     * Coloca um subcomando no final da lista de comandos anexados a este
     * comando
     * 
     * @param subcommand Subcomando
     */
    public final void addSubcommand(ProtocolNode subcommand) {
        subcommands.addElement(subcommand);
    }

    /**
     * Retorna todos os subcomandos do comando
     * 
     * @return Todos os subcomandos do comando
     */
    public final ProtocolNode[] getSubcommands() {
        ProtocolNode[] allSubcommands = null;

        // Locally added subcommands take precedence. Otherwise the received id 0 field is decoded,
        // and any decoding failure yields null, the same result as having no subcommands.
        if(subcommands.size() == 0) {
            try {
                BytesField subcommand = (BytesField) elements.get(new Byte((byte) 0));
                if(subcommand != null) {
                    InputReader reader =
                            new InputReader(new ByteArrayInputStream(subcommand.getBytes()));

                    allSubcommands = CommandRegistry.readAll(reader);
                }
            } catch (Exception e) {
            }
        } else {
            if(subcommands.size() > 0) {
                int currentSubcommand = 0;

                allSubcommands = new ProtocolNode[subcommands.size()];
                Enumeration e = subcommands.elements();

                while(e.hasMoreElements()) {
                    allSubcommands[currentSubcommand++] = (ProtocolNode) e.nextElement();
                }
            }
        }

        return allSubcommands;
    }

    /**
     * Constrói o mapa com os elementos deste comando
     * 
     * @return Mapa com os elementos deste comando
     */
    protected abstract Hashtable buildElements();

    /**
     * Cria uma nova tabela de elementos este comando
     * <br />
     * A tabela já possui um 'BytesField' adicionado, utilizado para anexar
     * subcomandos ao comando
     * 
     * @return Nova tabela de elementos deste comando
     */
    protected static Hashtable createElementTable() {
        // 'BytesField' adicionado por default, utilizado para anexar subcomandos
        final Hashtable elements = new Hashtable();
        elements.put(new Byte((byte) 0), new BytesField((byte) 0, "subcommand"));

        return elements;
    }
}
