/*
 * Tests the app's gzip pair. DeflateUtil.compress prefixes a gzip stream with a two-byte
 * big-endian length, GzipDeflater writes gzip, and InflaterStream reads it back. Output is
 * cross-checked against the JDK's GZIPInputStream. InflaterStream is fed JDK-made streams with
 * each deflate block type, one-byte reads, skips, truncation, trailing bytes and a corrupted CRC
 * or magic byte. Inputs come from seeded Random instances, so every run uses the same data.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class DeflateUtilTest {

  private static byte[] text(int size) throws IOException {
    // Seeded word salad with accented UTF-8 words and occasional numbers, repetitive enough to
    // compress well. copyOf truncates at exactly size bytes, which may split a multibyte
    // character; only the bytes matter here.
    String[] words = {"olá", "mensagem", "contato", "status:", "online", "ação", "the", "quick", "fox", "\n"};
    Random random = new Random(7);
    StringBuilder sb = new StringBuilder();
    while (sb.length() < size) {
      sb.append(words[random.nextInt(words.length)]).append(random.nextInt(8) == 0 ? random.nextInt(1000) : ' ');
    }
    return Arrays.copyOf(sb.toString().getBytes("UTF-8"), size);
  }

  private static byte[] randomBytes(int size) {
    byte[] data = new byte[size];
    // Random bytes hardly compress, so they exercise output that can be larger than the input.
    new Random(11).nextBytes(data);
    return data;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1000];
    int n;
    // The loop ends on the first read that returns 0 or -1.
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static byte[] gzipJdk(byte[] data, final int level) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GZIPOutputStream gz = new GZIPOutputStream(out) {
      {
        // def is GZIPOutputStream's protected Deflater. The anonymous subclass's instance
        // initializer sets its level before any data is written.
        def.setLevel(level);
      }
    };
    gz.write(data);
    gz.close();
    return out.toByteArray();
  }

  private static byte[] inflate(byte[] gzip, int size) throws IOException {
    // Callers pass size values from 100 to 20000, so both small buffers and ones as large as the
    // whole output are tried.
    return readAll(new InflaterStream(new ByteArrayInputStream(gzip), size, 1, true));
  }

  /** The gzip stream DeflateUtil.compress writes after its 2-byte length prefix. */
  private static byte[] gzipOf(byte[] compressed) {
    return Arrays.copyOfRange(compressed, 2, compressed.length);
  }

  @Test
  public void compressThenDecompressRestoresDataAndWritesStandardGzip() throws IOException {
    byte[][] inputs = {text(4000), randomBytes(3000), "a".getBytes("UTF-8"), new byte[0], text(30000), text(40000)};
    for (byte[] data : inputs) {
      byte[] compressed = DeflateUtil.compress(data);
      // The prefix is the input length as an unsigned 16-bit big-endian value. For example, 4000
      // gives 0x0F 0xA0, and 40000 (0x9C40) still fits because it is below 65536.
      assertEquals(data.length, ((compressed[0] & 0xFF) << 8) | (compressed[1] & 0xFF));
      assertArrayEquals(data, DeflateUtil.decompress(compressed));
      // The bytes after the prefix must be an ordinary gzip stream that the JDK can read.
      assertArrayEquals(data, readAll(new GZIPInputStream(new ByteArrayInputStream(gzipOf(compressed)))));
    }
  }

  @Test
  public void largeInputSpanningSeveralBlocksAndWindowWraps() throws IOException {
    byte[] data = text(100000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GzipDeflater deflater = new GzipDeflater(out, 256, 1, 32768, 32768);
    // Half the input is written as one array and the rest byte by byte, so both write paths feed
    // the same stream. 100000 bytes is more than three times 32768.
    deflater.write(data, 0, 50000);
    for (int i = 50000; i < data.length; i++) {
      deflater.write(data[i]);
    }
    deflater.close();
    byte[] gzip = out.toByteArray();
    assertArrayEquals(data, readAll(new GZIPInputStream(new ByteArrayInputStream(gzip))));
    assertArrayEquals(data, inflate(gzip, 4096));
  }

  @Test
  public void inflaterReadsJdkGzipWithFixedDynamicAndStoredBlocks() throws IOException {
    // Block type sits in bits 1-2 of the first byte after the 10-byte header.
    byte[] fixed = gzipJdk("olá, olá, olá!".getBytes("UTF-8"), Deflater.DEFAULT_COMPRESSION);
    // In deflate, BTYPE 1 means fixed Huffman codes, 2 dynamic codes and 0 stored blocks. The JDK
    // header has no optional fields, so index 10 is the first block's first byte.
    assertEquals(1, (fixed[10] >> 1) & 3);
    assertArrayEquals("olá, olá, olá!".getBytes("UTF-8"), inflate(fixed, 100));

    byte[] data = text(20000);
    byte[] dynamic = gzipJdk(data, Deflater.BEST_COMPRESSION);
    assertEquals(2, (dynamic[10] >> 1) & 3);
    assertArrayEquals(data, inflate(dynamic, 20000));
    // Reading again with 512, far below 20000, makes the output come out over many refills.
    assertArrayEquals(data, inflate(dynamic, 512));

    byte[] noise = randomBytes(5000);
    byte[] stored = gzipJdk(noise, Deflater.NO_COMPRESSION);
    // NO_COMPRESSION makes the JDK emit stored blocks.
    assertEquals(0, (stored[10] >> 1) & 3);
    assertArrayEquals(noise, inflate(stored, 1000));
  }

  @Test(timeout = 20000)
  public void inflaterTakesShortReadsSkipsExactlyAndEndsAtTheTrailer() throws IOException {
    byte[] data = text(20000);
    byte[] gzip = gzipJdk(data, Deflater.BEST_COMPRESSION);
    // Returns at most one byte per bulk read, so the inflater must cope with input arriving one
    // byte at a time.
    InputStream trickle = new FilterInputStream(new ByteArrayInputStream(gzip)) {
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 1));
      }
    };
    assertArrayEquals(data, readAll(new InflaterStream(trickle, 512, 1, true)));

    InflaterStream in = new InflaterStream(new ByteArrayInputStream(gzip), 512, 1, true);
    // skip must discard exactly 10 decompressed bytes, so reading resumes at data[10].
    assertEquals(10, in.skip(10));
    assertArrayEquals(Arrays.copyOfRange(data, 10, data.length), readAll(in));

    // A stream cut short ends the skip, early or refused.
    for (int cut = gzip.length / 2; cut < gzip.length / 2 + 8; cut++) {
      try {
        assertTrue(new InflaterStream(new ByteArrayInputStream(gzip, 0, cut), 512, 1, true).skip(data.length) < data.length);
      } catch (IOException refused) {
        // cut inside a code
      }
    }

    // Sixteen zero bytes follow the trailer. Reading must end with -1 at the trailer instead of
    // parsing them as more data.
    byte[] followed = Arrays.copyOf(gzip, gzip.length + 16);
    in = new InflaterStream(new ByteArrayInputStream(followed), 512, 1, true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1;) {
      out.write(b);
    }
    assertArrayEquals(data, out.toByteArray());
  }

  @Test
  public void corruptedCrcOrHeaderIsRefused() throws IOException {
    byte[] data = text(2000);
    // The same checks run on a DeflateUtil stream with its prefix removed and on a JDK stream.
    byte[][] streams = {gzipOf(DeflateUtil.compress(data)), gzipJdk(data, Deflater.DEFAULT_COMPRESSION)};
    for (byte[] gzip : streams) {
      assertArrayEquals(data, inflate(gzip, 2000));
      byte[] badCrc = gzip.clone();
      // The gzip trailer is a CRC-32 followed by a 4-byte size, so flipping bit 4 of the trailer's
      // first byte corrupts only the checksum.
      badCrc[gzip.length - 8] ^= 0x10;
      assertRefused(badCrc);
      byte[] badMagic = gzip.clone();
      // Byte 1 is the second gzip magic byte, so any other value must be refused.
      badMagic[1] = 0x7b;
      assertRefused(badMagic);
    }
  }

  private static void assertRefused(byte[] gzip) {
    try {
      inflate(gzip, 2000);
      fail("corrupted stream accepted");
    } catch (IOException expected) {
      // refused
    }
  }
}
