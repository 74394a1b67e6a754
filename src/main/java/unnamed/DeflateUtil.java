package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The 2-byte length prefixed compression of the protocol's byte fields, and the static helpers
 * shared by GzipDeflater and InflaterStream: CRC-32, the DEFLATE length and distance tables,
 * Huffman code construction, the GZIP header reader and the decoding tree.
 */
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

  /**
   * Pairs (extra bit count, base length) for the length codes 257..285, at index
   * 2 * (code - 257).
   */
  public static final int[] lengthTable = {
    0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10,
    1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31,
    3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115,
    5, 131, 5, 163, 5, 195, 5, 227, 0, 258
  };

  /**
   * Pairs (extra bit count, base distance) for the distance codes 0..29, at index 2 * code.
   */
  public static final int[] distTable = {
    0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13,
    3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97, 6, 129, 6, 193,
    7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073,
    11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577
  };

  private DeflateUtil() {
  }

  /**
   * Continues a CRC-32 (the GZIP trailer value; 0 for no data) over len bytes of buf. The
   * table is an int[256] that is filled on first use.
   */
  public static int updateCrc(int[] table, int crc, byte[] buf, int off, int len) {
    // Entry 1 is never 0 once the table is filled.
    if (table[1] == 0) {
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 0; k < 8; k++) {
          c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
        }
        table[n] = c;
      }
    }

    int c = ~crc;
    for (int i = off; i < off + len; i++) {
      c = table[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
    }
    return ~c;
  }

  /**
   * Index of the code whose range holds value, in a table of pairs (extra bits, base): the
   * last code whose base does not exceed value, so length 258 gets code 285, not 284.
   */
  public static int findCode(int[] table, int value) {
    int i = (table.length >> 1) - 1;
    while ((i > 0) && (table[(i << 1) + 1] > value)) {
      i--;
    }
    return i;
  }

  /**
   * Canonical Huffman codes (most significant bit first) from the code lengths, as RFC 1951
   * section 3.2.2 assigns them; symbols of length 0 get code 0.
   */
  public static void buildCodes(int[] codes, byte[] lengths) {
    int[] count = new int[16];
    int[] next = new int[16];

    for (int i = 0; i < lengths.length; i++) {
      count[lengths[i]]++;
    }
    count[0] = 0;

    int code = 0;
    for (int bits = 1; bits < 16; bits++) {
      code = (code + count[bits - 1]) << 1;
      next[bits] = code;
    }

    for (int i = 0; i < lengths.length; i++) {
      codes[i] = (lengths[i] != 0) ? next[lengths[i]]++ : 0;
    }
  }

  /**
   * Reverses each code within its length, for the writer and reader that take the least
   * significant bit first.
   */
  public static void reverseCodes(int[] codes, byte[] lengths) {
    for (int i = 0; i < codes.length; i++) {
      int code = codes[i];
      int reversed = 0;
      for (int b = 0; b < lengths[i]; b++) {
        reversed = (reversed << 1) | (code & 1);
        code >>>= 1;
      }
      codes[i] = reversed;
    }
  }

  /**
   * The fixed codes of block type 1, already reversed, for as many symbols as the arrays
   * hold (286 literal/length and 30 distance symbols here). The codes are those of the full
   * 288 and 32 symbol alphabets, which canonical assignment over fewer symbols would shift.
   */
  public static void fixedTables(int[] litCodes, byte[] litLengths, int[] distCodes, byte[] distLengths) {
    int[] codes = new int[288];
    byte[] lengths = new byte[288];

    for (int i = 0; i < 288; i++) {
      if (i < 144) {
        lengths[i] = 8;
      } else if (i < 256) {
        lengths[i] = 9;
      } else if (i < 280) {
        lengths[i] = 7;
      } else {
        lengths[i] = 8;
      }
    }
    buildCodes(codes, lengths);
    reverseCodes(codes, lengths);
    System.arraycopy(codes, 0, litCodes, 0, litCodes.length);
    System.arraycopy(lengths, 0, litLengths, 0, litLengths.length);

    codes = new int[32];
    lengths = new byte[32];
    for (int i = 0; i < 32; i++) {
      lengths[i] = 5;
    }
    buildCodes(codes, lengths);
    reverseCodes(codes, lengths);
    System.arraycopy(codes, 0, distCodes, 0, distCodes.length);
    System.arraycopy(lengths, 0, distLengths, 0, distLengths.length);
  }

  /**
   * Huffman code lengths from symbol counts, none longer than maxBits; symbols with count 0
   * get length 0. A lone used symbol gets length 1 together with one unused symbol, so the
   * code stays complete, as strict decoders require.
   */
  public static void buildLengths(int[] freq, byte[] lengths, int maxBits) {
    int n = freq.length;
    int[] weight = new int[n];
    int used = 0;

    for (int i = 0; i < n; i++) {
      lengths[i] = 0;
      weight[i] = freq[i];
      if (freq[i] != 0) {
        used++;
      }
    }

    if (used == 0) {
      return;
    }
    if (used == 1) {
      for (int i = 0; i < n; i++) {
        if (freq[i] != 0) {
          lengths[i] = 1;
          lengths[(i == 0) ? 1 : 0] = 1;
          return;
        }
      }
    }

    // Used symbols sorted by count (insertion sort; at most 286 of them).
    int[] leaf = new int[used];
    int m = 0;
    for (int i = 0; i < n; i++) {
      if (freq[i] != 0) {
        leaf[m++] = i;
      }
    }

    int[] w = new int[2 * used - 1];
    int[] parent = new int[2 * used - 1];

    // A tree deeper than maxBits is rebuilt from halved counts (each staying at least 1);
    // with all counts 1 the depth is the smallest possible.
    while (true) {
      for (int i = 1; i < used; i++) {
        int s = leaf[i];
        int j = i - 1;
        while ((j >= 0) && (weight[leaf[j]] > weight[s])) {
          leaf[j + 1] = leaf[j];
          j--;
        }
        leaf[j + 1] = s;
      }
      for (int i = 0; i < used; i++) {
        w[i] = weight[leaf[i]];
      }

      // Two queues: the sorted leaves 0..used-1 and the merged nodes, which are made in
      // increasing weight order at used, used + 1, ...
      int nextLeaf = 0;
      int nextNode = used;
      int top = used;
      while (top < 2 * used - 1) {
        int a, b;
        if ((nextLeaf < used) && ((nextNode >= top) || (w[nextLeaf] <= w[nextNode]))) {
          a = nextLeaf++;
        } else {
          a = nextNode++;
        }
        if ((nextLeaf < used) && ((nextNode >= top) || (w[nextLeaf] <= w[nextNode]))) {
          b = nextLeaf++;
        } else {
          b = nextNode++;
        }
        w[top] = w[a] + w[b];
        parent[a] = top;
        parent[b] = top;
        top++;
      }

      // Parents always come after their children, so depths fill from the root down;
      // w is reused for the depths.
      int root = 2 * used - 2;
      w[root] = 0;
      int maxDepth = 0;
      for (int i = root - 1; i >= 0; i--) {
        w[i] = w[parent[i]] + 1;
        if ((i < used) && (w[i] > maxDepth)) {
          maxDepth = w[i];
        }
      }

      if (maxDepth <= maxBits) {
        for (int i = 0; i < used; i++) {
          lengths[leaf[i]] = (byte) w[i];
        }
        return;
      }

      for (int i = 0; i < used; i++) {
        weight[leaf[i]] = (weight[leaf[i]] + 1) >> 1;
      }
    }
  }

  /**
   * Reads and checks a GZIP header (RFC 1952), including the optional fields its flags
   * announce; leaves the stream at the first byte of the compressed data.
   */
  public static void readHeader(InputStream in) throws IOException {
    int[] table = new int[256];
    byte[] header = new byte[10];

    for (int i = 0; i < 10; i++) {
      header[i] = (byte) readByte(in);
    }
    if (((header[0] & 0xFF) != 31) || ((header[1] & 0xFF) != 139) || (header[2] != 8)) {
      throw new IOException("bad gzip header");
    }

    int flags = header[3] & 0xFF;
    // Reserved flag bits must be zero.
    if ((flags & 0xE0) != 0) {
      throw new IOException("bad gzip header");
    }
    int crc = updateCrc(table, 0, header, 0, 10);
    byte[] one = new byte[1];

    // FEXTRA: a 2-byte little-endian length, then that many bytes.
    if ((flags & 4) != 0) {
      int lo = readByte(in);
      int hi = readByte(in);
      one[0] = (byte) lo;
      crc = updateCrc(table, crc, one, 0, 1);
      one[0] = (byte) hi;
      crc = updateCrc(table, crc, one, 0, 1);
      for (int i = lo | (hi << 8); i > 0; i--) {
        one[0] = (byte) readByte(in);
        crc = updateCrc(table, crc, one, 0, 1);
      }
    }

    // FNAME (8) and FCOMMENT (16): zero-terminated strings.
    for (int flag = 8; flag <= 16; flag <<= 1) {
      if ((flags & flag) != 0) {
        do {
          one[0] = (byte) readByte(in);
          crc = updateCrc(table, crc, one, 0, 1);
        } while (one[0] != 0);
      }
    }

    // FHCRC: the low 16 bits of the CRC-32 of the header bytes before it.
    if ((flags & 2) != 0) {
      int stored = readByte(in) | (readByte(in) << 8);
      if (stored != (crc & 0xFFFF)) {
        throw new IOException("bad gzip header");
      }
    }
  }

  private static int readByte(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) {
      throw new IOException("bad gzip header");
    }
    return b;
  }

  /**
   * Builds the decoding tree of a code into table: node k holds its two children at 2k (bit 0)
   * and 2k + 1 (bit 1), node 0 being the root. A child is 0 when absent, the index of an inner
   * node when positive, and ~symbol for a leaf. The codes are the reversed ones, read least
   * significant bit first; leaves hold symbols[i] for code i. A complete code of n symbols takes
   * 2n - 2 entries, within the 1152, 128 and 76 that InflaterStream allocates.
   */
  public static void buildTable(int[] codes, byte[] lengths, int[] symbols, short[] table) throws IOException {
    for (int i = 0; i < table.length; i++) {
      table[i] = 0;
    }

    int nodes = 1;
    for (int i = 0; i < lengths.length; i++) {
      int len = lengths[i];
      if (len == 0) {
        continue;
      }

      int node = 0;
      int code = codes[i];
      for (int b = 1; b <= len; b++) {
        int slot = (node << 1) | (code & 1);
        code >>>= 1;
        int child = table[slot];

        if (b == len) {
          if (child != 0) {
            throw new IOException("bad code lengths");
          }
          table[slot] = (short) ~symbols[i];
        } else if (child > 0) {
          node = child;
        } else if (child < 0) {
          throw new IOException("bad code lengths");
        } else {
          if ((nodes << 1) + 1 >= table.length) {
            throw new IOException("bad code lengths");
          }
          table[slot] = (short) nodes;
          node = nodes++;
        }
      }
    }
  }

  /**
   * Decodes one symbol with a table from buildTable, taking its bits from bitBuffer[0] (least
   * significant first) and lowering the count in bitBuffer[1]. Throws IOException on a code the
   * table does not hold or when the bits run out.
   */
  public static int decodeSymbol(long[] bitBuffer, short[] table) throws IOException {
    int node = 0;
    while (true) {
      if (bitBuffer[1] <= 0) {
        throw new IOException("unexpected end of data");
      }
      int child = table[(node << 1) | (int) (bitBuffer[0] & 1)];
      bitBuffer[0] >>>= 1;
      bitBuffer[1]--;

      if (child < 0) {
        return ~child;
      }
      if (child == 0) {
        throw new IOException("invalid code");
      }
      node = child;
    }
  }
}
