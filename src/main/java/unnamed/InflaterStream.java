/*
 * Decompresses one GZIP member from an InputStream and hands the result out through the
 * InputStream read calls. The constructor reads and checks the GZIP header, and each read,
 * available or skip then tops up outBuffer through inflateBlocks. inflateBlocks runs a small state
 * machine over stored, fixed and dynamic Huffman blocks, using the tables and decoders of
 * DeflateUtil. Compressed bits pass through a 64-bit bit buffer that refillBits keeps filled from
 * the input. Every output byte also goes into a 32768-byte circular window that back-references
 * copy from, and when the last block ends the trailer's CRC-32 and length are checked against the
 * output.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflaterStream extends InputStream {
  private InputStream input;
  private boolean eof;
  /**
   * Decoder state: 0 expects a block header, 1 decodes the current block's body, 2 has just
   * finished the last block and must check the trailer, 3 is done.
   */
  private byte state;
  private boolean verify;
  private boolean crcMatched;
  /**
   * Running CRC-32 of the bytes produced so far, extended over each batch that inflateBlocks adds;
   * crcTable is filled by updateCrc on first use.
   */
  private int crc;
  private int[] crcTable;
  private int mode;
  private boolean lastBlock;
  private int blockType;
  /**
   * The last 32768 output bytes, written circularly at windowPos, which masking with 0x7FFF keeps
   * in 0..32767; back-references copy from here.
   */
  private byte[] window;
  private int windowPos;
  /**
   * Bytes produced, modulo 2^32, compared with the length field of the trailer.
   */
  private long totalOut;
  /**
   * Decoded bytes: readPos..outPos is unread, and outStart marks where the current inflateBlocks
   * call began writing, so only new bytes enter the CRC and the count.
   */
  private byte[] outBuffer;
  private int bufferSize;
  private int outPos;
  private int outStart;
  private int readPos;
  /**
   * Bytes of the current stored block still to be copied straight from the input.
   */
  private int storedLength;
  /**
   * Element 0 holds pending compressed bits, least significant first; element 1 counts them.
   */
  private long[] bitBuffer;
  private short[] literalTable;
  private short[] distanceTable;
  private byte[] byteBuffer;

  /**
   * The stream must sit at a GZIP header, which is read and checked here, so construction consumes
   * input and throws IOException on a bad header or a negative size.
   */
  public InflaterStream(InputStream in, int size, int format, boolean checkCrc)
      throws IOException {
    crcTable = new int[256];
    totalOut = 0L;
    outPos = 0;
    outStart = 0;
    readPos = 0;
    byteBuffer = new byte[8];
    windowPos = 0;
    window = new byte[32768];

    this.input = in;

    this.mode = 1;
    // the checksum is always verified, whatever checkCrc says
    this.verify = true;
    this.bitBuffer = new long[2];
    this.literalTable = new short[1152];
    this.distanceTable = new short[128];
    if (size < 0) {
      throw new IOException("4");
    }
    this.bufferSize = size;

    // size bytes plus 300 spare: inflateBlocks only decodes while more than 300 bytes are free, so
    // a literal or a match of at most 258 bytes always fits.
    this.outBuffer = new byte[size + 300];
    if (mode == 1) {
      DeflateUtil.readHeader(in);
    }
    this.eof = false;
    this.state = 0;
    this.crc = 0;
  }

  public final void close() throws IOException {
    this.input.close();
    this.bitBuffer = null;
    this.literalTable = null;
    this.distanceTable = null;
  }

  /**
   * Splits the copy in two when the range runs past the window's end; e.g. start 32760, len 20
   * copies 8 bytes, then 12 from index 0.
   */
  private void copyFromWindow(int start, int len, byte[] buf, int off) {
    if (start + len < this.window.length)
      System.arraycopy(this.window, start, buf, off, len);
    else {
      System.arraycopy(this.window, start, buf, off, this.window.length - start);

      System.arraycopy(this.window, 0, buf, this.window.length - start + off,
          len - (this.window.length - start));
    }
  }

  /**
   * Mirror of copyFromWindow, writing buf into the window with the same wrap at 32768.
   */
  private void copyToWindow(int start, int len, byte[] buf, int off) {
    if (len + start < this.window.length)
      System.arraycopy(buf, off, this.window, start, len);
    else {
      System.arraycopy(buf, off, this.window, start, this.window.length - start);

      System.arraycopy(buf, off + (this.window.length - start), this.window, 0,
          len - (this.window.length - start));
    }
  }

  /**
   * Decodes until 300 or fewer bytes of outBuffer are free, the input runs out or the trailer has
   * been checked, after sliding the unread bytes to the front.
   */
  private void inflateBlocks() throws IOException {
    byte[] win = this.window;
    byte[] out = this.outBuffer;

    System.arraycopy(out, this.readPos, out, 0, this.outPos - this.readPos);
    this.outPos -= this.readPos;
    this.readPos = 0;
    this.outStart = this.outPos;
    // No refill while stored bytes remain, because state 1 reads those bytes from the input
    // directly into outBuffer and they must not be pulled into the bit buffer.
    if ((this.storedLength == 0) && (this.bitBuffer[1] < 15L)) {
      refillBits();
    }
    while ((out.length - this.outPos > 300) && ((this.bitBuffer[1] > 0L) || (this.storedLength > 0))
        && (this.state != 3)) {
      if (this.state == 0) {
        int[] distCodes = new int[30];
        int[] distSymbols = new int[30];
        byte[] distLengths = new byte[30];
        int[] litCodes = new int[286];
        int[] litSymbols = new int[286];
        byte[] litLengths = new byte[286];

        // Block header: one final-block bit, then two type bits; type 3 is reserved and rejected.
        this.lastBlock = (readBits(1L) == 1);

        this.blockType = readBits(2L);
        if (this.blockType == 3)
          throw new IllegalArgumentException();

        if (this.blockType == 1) {
          DeflateUtil.fixedTables(litCodes, litLengths, distCodes, distLengths);
          for (int n = 0; n < 286; n++)
            litSymbols[n] = n;
          for (int n = 0; n < 30; n++) {
            distSymbols[n] = n;
          }
          DeflateUtil.buildTable(litCodes, litLengths, litSymbols, this.literalTable);
          DeflateUtil.buildTable(distCodes, distLengths, distSymbols, this.distanceTable);
        } else if (this.blockType == 2) {
          // 257 + litCount literal/length lengths, 1 + distCount distance lengths and 4 +
          // codeLenCount code-length lengths follow; counts beyond the 286 and 30 entry arrays are
          // rejected.
          int litCount = readBits(5L);
          int distCount = readBits(5L);
          int codeLenCount = readBits(4L);
          if ((litCount + 257 > litLengths.length) || (distCount + 1 > distLengths.length))
            throw new IOException("4");
          // The order in which the 3-bit code-length lengths are sent; order[3] keeps its default
          // 0, so the fourth length is that of symbol 0.
          int[] order = new int[19];
          int[] codeLenSymbols = new int[19];
          int[] codeLenCodes = new int[19];
          byte[] codeLenLengths = new byte[19];
          order[0] = 16;
          order[1] = 17;
          order[2] = 18;
          order[4] = 8;
          order[5] = 7;
          order[6] = 9;
          order[7] = 6;
          order[8] = 10;
          order[9] = 5;
          order[10] = 11;
          order[11] = 4;
          order[12] = 12;
          order[13] = 3;
          order[14] = 13;
          order[15] = 2;
          order[16] = 14;
          order[17] = 1;
          order[18] = 15;

          // Code i decodes to symbol i; entry 0 already holds 0.
          codeLenSymbols[1] = 1;
          codeLenSymbols[2] = 2;
          codeLenSymbols[3] = 3;
          codeLenSymbols[4] = 4;
          codeLenSymbols[5] = 5;
          codeLenSymbols[6] = 6;
          codeLenSymbols[7] = 7;
          codeLenSymbols[8] = 8;
          codeLenSymbols[9] = 9;
          codeLenSymbols[10] = 10;
          codeLenSymbols[11] = 11;
          codeLenSymbols[12] = 12;
          codeLenSymbols[13] = 13;
          codeLenSymbols[14] = 14;
          codeLenSymbols[15] = 15;
          codeLenSymbols[16] = 16;
          codeLenSymbols[17] = 17;
          codeLenSymbols[18] = 18;

          for (int i = 0; i < codeLenCount + 4; i++)
            codeLenLengths[order[i]] = (byte) readBits(3L);

          DeflateUtil.buildCodes(codeLenCodes, codeLenLengths);
          DeflateUtil.reverseCodes(codeLenCodes, codeLenLengths);

          short[] codeLenTable;

          // A complete 19 symbol code needs at most 36 of the 76 entries.
          DeflateUtil.buildTable(codeLenCodes, codeLenLengths, codeLenSymbols, codeLenTable = new short[76]);

          for (int idx = 0; idx < litLengths.length; idx++) {
            litLengths[idx] = 0;
          }
          for (int idx = 0; idx < distLengths.length; idx++) {
            distLengths[idx] = 0;
          }
          // len survives between symbols, so symbol 16 repeats whatever length was set last.
          byte len = 0;
          // One run of lengths covers both alphabets, and a repeat may cross from one into the
          // other; e.g. with litCount 0, indexes 0..256 are literal lengths and 257 onward
          // distance lengths.
          for (int idx = 0; idx < litCount + 257 + distCount + 1; ) {
            if (this.bitBuffer[1] < 15L) {
              refillBits();
            }
            int count;
            if ((count = DeflateUtil.decodeSymbol(this.bitBuffer, codeLenTable)) < 16) {
              len = (byte) count;
              count = 1;
            } else if (count == 16) {
              // repeat the previous length
              count = readBits(2L) + 3;
            } else if (count == 17) {
              len = 0;

              count = readBits(3L) + 3;
            } else if (count == 18) {
              len = 0;

              count = readBits(7L) + 11;
            }
            // A repeat that would run past the announced number of lengths is rejected.
            if (idx + count > litCount + 257 + distCount + 1)
              throw new IOException("4");
            for (int j = 0; j < count; j++) {
              if (idx < litCount + 257) {
                litLengths[idx] = len;
              } else {
                distLengths[idx - (litCount + 257)] = len;
              }
              idx++;
            }
          }

          DeflateUtil.buildCodes(litCodes, litLengths);
          for (int idx = 0; idx < litSymbols.length; idx++) {
            litSymbols[idx] = idx;
          }
          DeflateUtil.reverseCodes(litCodes, litLengths);

          DeflateUtil.buildTable(litCodes, litLengths, litSymbols, this.literalTable);
          for (int idx = 0; idx < distCodes.length; idx++) {
            distSymbols[idx] = idx;
          }
          DeflateUtil.buildCodes(distCodes, distLengths);
          DeflateUtil.reverseCodes(distCodes, distLengths);

          DeflateUtil.buildTable(distCodes, distLengths, distSymbols, this.distanceTable);
        } else {
          // Stored block: drop bits up to the byte boundary, then read LEN and NLEN,
          // little-endian; NLEN must be the ones' complement of LEN, so the two sum to 65535.
          readBits(this.bitBuffer[1] & 7L);
          this.storedLength = readBits(8L);
          this.storedLength |= readBits(8L) << 8;
          if (this.bitBuffer[1] < 15L) {
            refillBits();
          }
          if (this.storedLength + (readBits(8L) | readBits(8L) << 8) != 65535)
            throw new IOException("3");

          // Whole bytes already in the bit buffer belong to the stored data and are copied first;
          // state 1 reads the rest straight from the input.
          while ((this.bitBuffer[1] != 0L) && (this.storedLength > 0)) {
            int value = readBits(8L);
            win[this.windowPos] = (byte) value;
            this.windowPos = (this.windowPos + 1 & 0x7FFF);
            out[this.outPos] = (byte) value;
            this.outPos += 1;

            this.storedLength -= 1;
          }
        }
        this.state = 1;
      }
      if (this.state == 1)
        if (this.blockType == 0) {
          if (this.storedLength > 0) {
            // Reads no more than the free space in outBuffer; a short read only leaves more for
            // the next pass of the loop.
            int len = out.length - this.outPos > this.storedLength ? this.storedLength
                : out.length - this.outPos;

            int count = this.input.read(out, this.outPos, len);
            if (count < 0)
              throw new IOException("3");

            copyToWindow(this.windowPos, count, out, this.outPos);
            this.outPos += count;
            this.windowPos = (this.windowPos + count & 0x7FFF);

            this.storedLength -= count;
          } else {
            // Stored block done: move on to the next block header, or to the trailer after the
            // last block, refilling the bits if they run low.
            if (this.lastBlock) {
              this.state = 2;
            } else {
              this.state = 0;
            }

            if (this.bitBuffer[1] < 15L)
              refillBits();
          }
        } else {
          if (this.bitBuffer[1] < 15L) {
            refillBits();
          }
          int symbol;
          // Symbols below 256 are literals, 256 ends the block, and 257..285 start a match whose
          // length and distance follow.
          if ((symbol = DeflateUtil.decodeSymbol(this.bitBuffer, this.literalTable)) < 256) {
            win[this.windowPos] = (byte) symbol;
            this.windowPos = (this.windowPos + 1 & 0x7FFF);
            out[this.outPos] = (byte) symbol;
            this.outPos += 1;
          } else if (symbol != 256) {
            if (symbol > 285)
              throw new IOException("1");

            // lengthTable holds pairs (extra bits, base) at index 2*(symbol-257), e.g. symbol 258
            // uses entries 2 and 3.
            int lengthExtra = readBits(DeflateUtil.lengthTable[(symbol - 257 << 1)]);
            int length = lengthExtra + DeflateUtil.lengthTable[((symbol - 257 << 1) + 1)];

            if (this.bitBuffer[1] < 15L) {
              refillBits();
            }
            int distSymbol = DeflateUtil.decodeSymbol(this.bitBuffer, this.distanceTable);
            if ((distSymbol < 0) || (distSymbol > 29))
              throw new IOException("1");
            // distTable holds pairs (extra bits, base) at index 2*distSymbol.
            int distExtra = readBits(DeflateUtil.distTable[(distSymbol << 1)]);
            int distance = distExtra + DeflateUtil.distTable[((distSymbol << 1) + 1)];
            // A distance of 32768 is allowed and makes from equal windowPos.
            if ((distance <= 0) || (distance > win.length))
              throw new IOException("1");

            // Start of the match in the circular window, wrapped when it falls below 0.
            int from = this.windowPos - distance;
            from += (from < 0 ? win.length : 0);
            // from stays fixed, since copying the same distance bytes over and over repeats the
            // overlapping pattern; e.g. distance 3, length 8 gives two chunks of 3 and a rest of
            // 2, so abc becomes abc abcabcab.
            int chunks = length / distance;
            int rest = length - distance * chunks;

            // copy in distance-sized chunks so overlapping matches repeat correctly
            for (int i = 0; i < chunks; i++) {
              copyFromWindow(from, distance, out, this.outPos);
              copyToWindow(this.windowPos, distance, out, this.outPos);
              this.outPos += distance;
              this.windowPos = (this.windowPos + distance & 0x7FFF);
            }

            copyFromWindow(from, rest, out, this.outPos);
            copyToWindow(this.windowPos, rest, out, this.outPos);
            this.outPos += rest;
            this.windowPos = (this.windowPos + rest & 0x7FFF);
          } else if (this.lastBlock) {
            this.state = 2;
          } else {
            this.state = 0;
          }

          if (this.bitBuffer[1] < 15L)
            refillBits();
        }
      // Trailer: this call's output is counted and checksummed first, then bits up to the byte
      // boundary are dropped and the little-endian CRC-32 and length are read; a mismatch throws.
      if (this.state == 2) {
        this.state = 3;
        this.totalOut = (this.totalOut + this.outPos - this.outStart & 0xFFFFFFFFL);
        if (this.verify)
          this.crc = DeflateUtil.updateCrc(this.crcTable, this.crc, out, this.outStart,
              this.outPos - this.outStart);

        readBits(this.bitBuffer[1] & 7L);

        int expectedCrc = readBits(8L);
        expectedCrc |= readBits(8L) << 8;
        expectedCrc |= readBits(8L) << 16;
        expectedCrc |= readBits(8L) << 24;
        this.crcMatched = (((readBits(8L) | readBits(8L) << 8 | readBits(8L) << 16 | readBits(8L) << 24) == this.totalOut));

        if (this.verify) {
          this.crcMatched &= (this.crc == expectedCrc);
        }
        if (!this.crcMatched) {
          throw new IOException("2");
        }

      }
    }

    // The trailer was not reached, so this call's new bytes are counted and checksummed here;
    // state 3 has already done so above.
    if (this.state != 3) {
      this.totalOut = (this.totalOut + this.outPos - this.outStart & 0xFFFFFFFFL);
      if (this.verify)
        this.crc = DeflateUtil.updateCrc(this.crcTable, this.crc, out, this.outStart,
            this.outPos - this.outStart);
    }
  }

  /**
   * Takes count bits, least significant first, refilling when too few are held; e.g. count 3 masks
   * with 7. A count of 0 reads nothing and returns 0.
   */
  private int readBits(long count) throws IOException {
    if (count == 0L) {
      return 0;
    }

    if (this.bitBuffer[1] < count) {
      refillBits();
    }
    int i = (int) (this.bitBuffer[0] & (1 << (int) count) - 1);
    this.bitBuffer[0] >>>= (int) count;
    this.bitBuffer[1] -= count;

    return i;
  }

  /**
   * Tops the buffer up with at most 7 whole bytes: e.g. with 10 bits held it asks for 8 - 1 - 1 =
   * 6 bytes and ends with 58 bits, so everything fits in the 64-bit long.
   */
  private void refillBits() throws IOException {
    if (!this.eof) {
      int wanted = (int) (8L - this.bitBuffer[1] / 8L - 1L);
      int got = 0;
      int count;
      // A short read, as network streams give, is read again until the bytes wanted are in. Only
      // the end of input sets eof, and every later refill does nothing.
      while ((got < wanted) && ((count = this.input.read(this.byteBuffer, got, wanted - got)) >= 0)) {
        got += count;
      }
      if (got != wanted) {
        this.eof = true;
      }
      for (int k = 0; k < got; k++) {
        // Each byte goes just above the held bits after those 8 positions are cleared; negative
        // bytes are moved into 0..255 first.
        this.bitBuffer[0] &= ~(255L << (int) this.bitBuffer[1]);
        if (this.byteBuffer[k] < 0) {
          this.bitBuffer[0] |= (long) (this.byteBuffer[k] + 256) << (int) this.bitBuffer[1];
        } else {
          this.bitBuffer[0] |= (long) this.byteBuffer[k] << (int) this.bitBuffer[1];
        }

        this.bitBuffer[1] += 8L;
      }
    }
  }

  /**
   * Inflates more only while fewer unread bytes are held than the size given to the constructor,
   * then returns how many are buffered.
   */
  public final int available() throws IOException {
    if (this.outPos - this.readPos < this.outBuffer.length - 300) {
      inflateBlocks();
    }
    return this.outPos - this.readPos;
  }

  /**
   * Reads and discards at most n bytes, stopping early at the end of the data; returns the total
   * discarded.
   */
  public final long skip(long n) throws IOException {
    long skipped = 0L;
    byte[] buf = new byte[this.bufferSize];
    int count;
    while ((skipped < n) && ((count = read(buf, 0, (int) Math.min(buf.length, n - skipped))) > 0)) {
      skipped += count;
    }
    return skipped;
  }

  public final int read() throws IOException {
    if (this.outPos - this.readPos == 0) {
      inflateBlocks();
    }
    // -1 only once nothing is buffered and input has hit end or the trailer has been checked.
    if ((this.outPos - this.readPos == 0) && (this.eof || this.state == 3)) {
      return -1;
    }
    // Adding 256 and masking turns the signed buffer byte into 0..255.
    return this.outBuffer[(this.readPos++)] + 256 & 0xFF;
  }

  public final int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Copies at most len bytes that are already decoded, after topping up; returns -1 when no byte
   * is copied.
   */
  public final int read(byte[] b, int off, int len) throws IOException {
    if (this.outPos - this.readPos < this.outBuffer.length - 300) {
      inflateBlocks();
    }
    int avail = available();
    int count = len > avail ? avail : len;
    System.arraycopy(this.outBuffer, this.readPos, b, off, count);
    this.readPos += count;

    return count != 0 ? count : -1;
  }
}
