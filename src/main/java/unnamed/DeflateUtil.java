package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class DeflateUtil {

  /**
   * Output is a 2-byte big-endian length followed by the deflated data; any exception yields null.
   */
  public static byte[] compress(byte[] data) {
    byte[] result = null;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      // Placeholder for the length prefix, overwritten after compression.
      byte[] header = new byte[2];
      stream.write(header);
      GzipDeflater deflater = new GzipDeflater(stream, 256,
          1, 32768, 32768);
      deflater.write(data);
      deflater.close();
      result = stream.toByteArray();
      // Only the low 16 bits of the length are kept, e.g. 70000 is stored as 4464.
      putLength((short) data.length, header);
      result[0] = header[0];
      result[1] = header[1];
    } catch (Exception e) {
    }
    return result;
  }

  public static byte[] decompress(byte[] data) {
    byte[] result = null;
    try {
      ByteArrayInputStream stream = new ByteArrayInputStream(data);

      // the first two bytes hold the uncompressed length, big-endian
      byte[] header = new byte[2];
      header[0] = ((byte) stream.read());
      header[1] = ((byte) stream.read());

      // Read unsigned, so lengths of 32768 to 65535 come back whole.
      int length = (header[0] & 0xFF) << 8;
      length += (header[1] & 0xFF);
      InflaterStream inflater = new InflaterStream(stream, length, 1, true);
      result = new byte[length];
      // A single read; result holds whatever that call copied.
      inflater.read(result);
    } catch (Exception e) {
      System.out.println(e);
    }
    return result;
  }

  private static void putLength(short value, byte[] out) {
    for (int i = 0; i < 2; i++) {
      // i = 0 writes bits 8-15, i = 1 writes bits 0-7.
      out[i] = ((byte) (0xFF & value >> (1 - i << 3)));
    }
  }
}
