/*
 * Attribute holding a 32-bit int: write sends the type byte and then the int, and read decodes
 * four big-endian bytes and reports 4 bytes consumed.
 */
package unnamed;

public final class IntField extends Attribute {
	private int value;

	public IntField(final byte type, final String name) {
		super(type, name);
	}

	public final void write(final PacketWriter writer) {
		writer.writeByte(super.type);
		writer.writeInt(this.value);
	}

	public final int getValue() {
		return this.value;
	}

	public final void setValue(final int value) {
		this.value = value;
	}

	public final Object copy() {
		return new IntField(super.type, super.name);
	}

	public final int read(final InputReader reader) throws ProtocolException {
		// Example: bytes 00 00 01 02 give 256 + 2 = 258. Masking with 0xFF keeps a byte such as
		// 0x80 from sign-extending.
		final byte[] data;
		// inteiro big-endian de 4 bytes
		this.value = (((data = reader.readBytes(4))[0] & 0xFF) << 24)
					 + ((data[1] & 0xFF) << 16)
					 + ((data[2] & 0xFF) << 8)
					 + (data[3] & 0xFF);
		return 4;
	}
}
