/*
 * Text attribute. write sends the type, a two-byte length and the UTF-8 bytes, and read takes the
 * length and the bytes and returns how many bytes it consumed.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Atributo texto: o tipo, 2 bytes de tamanho e os bytes UTF-8.
 */
public final class StringField extends Attribute {
	private String value;

	public StringField(final byte type, final String name) {
		super(type, name);
	}

	public final void write(final PacketWriter writer) {
		writer.writeByte(super.type);
		byte[] data;
		try {
			// A null value is sent as an empty string with length 0.
			data = (this.value == null ? "" : this.value).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			data = this.value.getBytes();
		}
		writer.writeShort((short) data.length);
		writer.writeBytes(data);
	}

	public final String getValue() {
		return this.value;
	}

	public final void setValue(final String value) {
		this.value = value;
	}

	public final Object copy() {
		return new StringField(super.type, super.name);
	}

	public final int read(final InputReader reader) throws ProtocolException {
		// The mask keeps lengths above 32767 from going negative, and read returns that length
		// plus the two length bytes, so "abc" gives 5.
		int length = reader.readShort() & 0xFFFF;
		byte[] data = reader.readBytes(length);
		try {
			this.value = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.value = new String(data);
		}
		return length + 2;
	}
}
