/*
 * Attribute holding a raw byte array that can be deflate-compressed on the wire when the flag is
 * set. write sends the type byte, a 16-bit length and the data, while read consumes only the
 * length and the data.
 */
package unnamed;

public final class BytesField extends Attribute {
	private byte[] bytes;

	public BytesField(final byte type, final String name) {
		super(type, name);
	}

	public final void resetEncoding(final boolean enabled) {
		super.applyFlag(enabled);
	}

	public final void write(final PacketWriter writer) {
		writer.writeByte(super.type);
		// The field keeps its bytes as they are; only what goes out is compressed.
		byte[] data = this.bytes;
		if(super.isFlagSet())
			data = DeflateUtil.compress(data);
		// The length written is that of the outgoing data, which is the compressed size when the
		// flag is on.
		writer.writeShort((short) data.length);
		writer.writeBytes(data);

	}

	public final byte[] getBytes() {
		return this.bytes;
	}

	public final void setBytes(final byte[] bytes) {
		this.bytes = bytes;
	}

	public final Object copy() {
		return new BytesField(super.type, super.name);
	}

	public final int read(InputReader reader) throws ProtocolException {
		short length = reader.readShort();
		this.bytes = reader.readBytes(length);
		if (super.isFlagSet())
			this.bytes = DeflateUtil.decompress(this.bytes);
		// Reports the bytes consumed: a 2-byte prefix plus the wire length. For example, 10
		// compressed bytes return 12, however large the decompressed array is.
		return length + 2;
	}

}
