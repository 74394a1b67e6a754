package unnamed;

/**
 * Implementação do atributo inteiro curto
 * <br />
 * ShortValueElement: &lt;ID&gt;,&lt;VALUE&gt;
 */
public final class ShortValueElement extends Attribute {

    /**
     * Valor inteiro curto deste atributo
     */
    private short value;

	public ShortValueElement(byte type, String name) {
        super(type, name);
	}

    /**
     * Writes the type byte followed by the value.
     */
    public final void write(PacketWriter writer) {
        writer.writeByte(type);
        writer.writeShort(value);
	}

    /**
     * Retorna o valor inteiro curto armazenado por este atributo
     * 
     * @return Valor inteiro curto armazenado por este atributo
     */
	public final short getValue() {
        return value;
	}

    /**
     * Indica o valor inteiro curto armazenado por este atributo
     *
     * @param value Valor inteiro curto a ser armazenado por este atributo
     */
	public final void setValue(short value) {
        this.value = value;
	}

    /**
     * The copy keeps type and name but starts with value 0.
     */
    public final Object copy() {
        return new ShortValueElement(this.type, this.name);
	}

    public final int read(InputReader reader) throws ProtocolException {
        value = reader.readShort();

        // Counts only the two value bytes, because the caller counts the id byte it already read.
        return 2;
	}
}
