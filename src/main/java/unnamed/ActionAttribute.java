/*
 * Single-byte protocol attribute. write emits the type byte and then the value byte, and read
 * takes one value byte and returns 1 as the count read.
 */
package unnamed;

/**
 * Atributo de um byte: a ação (ou o valor) do comando.
 */
public final class ActionAttribute extends Attribute {
	private byte value;

	public ActionAttribute(final byte type, final String name) {
		super(type, name);
	}

	public final void write(final PacketWriter writer) {
		writer.writeByte(super.type);
		writer.writeByte(this.value);
	}

	public final byte getValue() {
		return this.value;
	}

	public final void setValue(final byte value) {
		this.value = value;
	}

	/**
	 * The copy keeps the type and name but starts with value 0, and setValue fills it.
	 */
	public final Object copy() {
		return new ActionAttribute(super.type, super.name);
	}

	public final int read(final InputReader reader) throws ProtocolException {
		this.value = reader.readByte();
		return 1;
	}
}
