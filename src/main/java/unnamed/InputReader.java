/*
 * Reads protocol values from a stream as bytes, big-endian shorts and fixed-length byte runs, and
 * turns an early end of stream or an I/O error into ProtocolException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Leitor dos bytes do protocolo, o inverso de PacketWriter.
 */
public final class InputReader {
    private InputStream input;

    public InputReader(InputStream input) {
        this.input = input;
    }

    public final byte readByte() throws ProtocolException {
        return readBytes(1)[0];
    }

    /**
     * Big-endian, como PacketWriter.writeShort escreve.
     */
    public final short readShort() throws ProtocolException {
        byte[] data = readBytes(2);
        // The masks stop sign extension, so the bytes 0x01 0xF4 give 500.
        return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    }

    public final byte[] readBytes(int length) throws ProtocolException {
        byte[] data = new byte[length];
        try {
            // A read may return fewer bytes than asked, so the loop keeps reading until length
            // bytes are filled, and -1 means the stream ended early.
            for (int read = 0, n; read < length; read += n) {
                if ((n = input.read(data, read, length - read)) < 0)
                    throw new ProtocolException("Fim inesperado dos dados.");
            }
        } catch (IOException e) {
            throw new ProtocolException(e.getMessage());
        }
        return data;
    }
}
