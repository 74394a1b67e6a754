/*
 * An Attribute holding one 64-bit value: read decodes eight big-endian bytes and reports 8
 * consumed, write emits the type byte and then the value, and copy gives a new instance with the
 * same type and name and value 0.
 */
package unnamed;

public final class LongValue extends Attribute {
  private long value;

  public LongValue(byte type, String name) {
    super(type, name);
  }

  public final void write(PacketWriter writer) {
    writer.writeByte(this.type);
    writer.writeLong(this.value);
  }

  public final long getValue() {
    return this.value;
  }

  public final Object copy() {
    return new LongValue(this.type, this.name);
  }

  public final int read(InputReader reader) throws ProtocolException {
    byte[] bytes = reader.readBytes(8);
    long l = 0L;
    // Masking with 0xFF first keeps a negative byte from adding sign bits; e.g. seven 00 bytes and
    // then FF give 255, not -1.
    l += ((long) (bytes[0] & 0xFF) << 56);
    l += ((long) (bytes[1] & 0xFF) << 48);
    l += ((long) (bytes[2] & 0xFF) << 40);
    l += ((long) (bytes[3] & 0xFF) << 32);
    l += ((long) (bytes[4] & 0xFF) << 24);
    l += ((long) (bytes[5] & 0xFF) << 16);
    l += ((long) (bytes[6] & 0xFF) << 8);
    l += (bytes[7] & 0xFF);
    this.value = l;
    return 8;
  }
}
