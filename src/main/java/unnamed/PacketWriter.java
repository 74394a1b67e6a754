/*
 * Collects bytes in memory, writing multi-byte integers high byte first, for the caller to read
 * back with toBytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class PacketWriter {
    private ByteArrayOutputStream buffer;

    public PacketWriter() {
        buffer = new ByteArrayOutputStream();
    }

    public final void writeByte(byte b) {
        buffer.write(b);
    }

    public final void writeBytes(byte[] bytes) {
        for(int i = 0, length = bytes.length; i < length; i++)
            buffer.write(bytes[i]);
    }

    public final void writeShort(short s) {
        for(int i = 0; i < 2; i++)
            buffer.write((byte) (s >> ((2 - 1 - i) << 3) & 0xFF));
    }

    public final void writeInt(int i) {
        for(int j = 0; j < 4; j++)
            buffer.write((byte) (i >> ((4 - 1 - j) << 3) & 0xFF));
    }

    public final void writeLong(long l) {
        for(int i = 0; i < 8; i++)
            buffer.write((byte) (l >> ((8 - 1 - i) << 3) & 0xFF));
    }

    public final byte[] toBytes() {
        return buffer.toByteArray();
    }
    
    public final short size(){
    	// The cast keeps only the low 16 bits, so a buffer of 40000 bytes reports a negative size.
    	return (short) buffer.size();
    }
}
