/*
 * Compresses the bytes written to it with deflate and wraps them in a GZIP member. The constructor
 * writes the header. The write methods collect bytes in inputBuf and keep a running CRC-32 and
 * byte count. compressInput turns the bytes into literals and back-references, found through hash
 * maps over a 32 KB sliding window. Symbols are buffered in outBuf in an escaped byte form while
 * their frequencies are counted; writeBlock then builds dynamic Huffman tables, writes them and
 * replays the buffer through writeBits. close must come last: it ends the final block, pads the
 * bits, writes the CRC and size trailer and closes the underlying stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes its data compressed in the GZIP format.
 */
public final class GzipDeflater extends OutputStream {
    /**
     * Sliding history of 32768 bytes (8192 << 2), used as four quarters of 8192; windowPos is the
     * next slot to fill and wraps to 0.
     */
    private byte[] window;
    private int windowPos;
    private int bufPos;
    private OutputStream out;
    private int[] crcTable = new int[256];
    private byte[] inputBuf = new byte[556];
    private int inputLen;
    private int inputStart;
    private int[] literalFreq = new int[286];
    private int[] distFreq = new int[30];
    /**
     * Index 0 holds bits not yet written, least significant first; index 1 holds how many there
     * are, 0 to 7 between writeBits calls.
     */
    private int[] bitState = new int[2];
    private boolean lastBlock;
    private int[] literalCodes;
    private byte[] literalLengths;
    private int[] distCodes;
    private byte[] distLengths;
    /**
     * Pending symbols of the current block: one byte per literal, two for literal 255, seven per
     * match; its length decides when a block is cut.
     */
    private byte[] outBuf;
    /**
     * 0 until the first block header is written, 4 afterwards; writeBlock uses it to skip the
     * end-of-block code before the very first block.
     */
    private int state;
    private int blockType;
    private boolean matchEnabled;
    private int inputSize;
    private int crc;
    /**
     * Quarter q of the window has its own map from a 3-byte key to the window positions where that
     * key starts, so a whole quarter can be dropped by clearing one map.
     */
    private IntShortMap[] hashChains = new IntShortMap[5];

    public GzipDeflater(OutputStream out, int level, int windowBits, int memLevel, int bufferSize) throws IOException {
        this.out = out;
        window = new byte[8192 << 2];
        matchEnabled = true;
        outBuf = new byte[bufferSize];
        this.blockType = 2;
        state = 0;

        for (int i = 0; i < 4; i++) {
            hashChains[i] = new IntShortMap(2048);
        }

        // Two-byte magic marker
        this.out.write(31);
        // Fixed 10-byte GZIP header: the two magic bytes, method 8, six zero bytes for flags,
        // modification time and extra flags, and 255 for an unknown operating system.
        this.out.write(139);
        // compression method: deflate
        this.out.write(8);
        this.out.write(new byte[6]);
        this.out.write(255);
    }

    public final void close() throws IOException {
        // Turns all but the last 300 buffered bytes into symbols; the rest is then handled with
        // lastBlock set.
        compressInput(false);

        if (blockType == 2) {
            // Worst-case room check: a literal 255 costs 2 bytes and a 3-byte match costs 7, so no
            // input byte needs more than 8/3 bytes. For example, 300 pending bytes reserve 800 +
            // 8, which lets the final block fit without compressInput cutting a block early.
            if ((bufPos + 8 + (((inputLen - inputStart) << 3) / 3)) > outBuf.length) {
                writeBlock();
            }

            compressInput(true);
            this.lastBlock = true;
            writeBlock();
        } else {
            compressInput(true);
        }

        // End-of-block symbol of the final block; writeBlock only writes end codes for blocks
        // before the current one.
        writeBits(literalCodes[256], literalLengths[256]);

        //dump remaining bits
        if ((bitState[1] & 7) != 0) {
            writeBits(0, (byte) (8 - (bitState[1] & 7)));
        }

        // GZIP trailer: CRC-32, then the input size modulo 2^32, each as four bytes with the least
        // significant first.
        out.write(crc & 0x000000ff);
        out.write((crc >>> 8) & 0x000000ff);
        out.write((crc >>> 16) & 0x000000ff);
        out.write(crc >>> 24);

        out.write(inputSize & 0x000000ff);
        out.write((inputSize >>> 8) & 0x000000ff);
        out.write((inputSize >>> 16) & 0x000000ff);
        out.write(inputSize >>> 24);

        // Closes the wrapped stream and drops the buffers, so this object can't be written to
        // again.
        out.flush();
        out.close();
        out = null;
        outBuf = null;
        inputBuf = null;
        literalFreq = null;
    }

    /**
     * Only moves input into outBuf or the bit stream; it does not write partial bytes and does not
     * call flush on the wrapped stream.
     */
    public final void flush() throws IOException {
        compressInput(false);
    }

    public final void write(int b) throws IOException {
        // A full 556-byte buffer frees 256 bytes here, keeping 300 as lookahead; the tail only
        // moves to the front on the next pass, hence the loop.
        while (inputBuf.length == inputLen) {
            compressInput(false);
        }

        inputBuf[inputLen++] = (byte) b;
        inputSize++;

        byte[] buf = new byte[1];
        buf[0] = (byte) b;
        this.crc = DeflateUtil.updateCrc(crcTable, crc, buf, 0, 1);
    }

    public final void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    public final void write(byte[] b, int start, int len) throws IOException {
        int idx = 0;

        // The CRC and size cover the whole range at once, before the loop below splits it over the
        // buffer.
        this.crc = DeflateUtil.updateCrc(crcTable, crc, b, start, len);
        inputSize += len;

        // Each pass fills inputBuf as far as it can and compresses it. A pass may copy nothing
        // when the buffer is full; compressInput then moves the unconsumed tail to the front, and
        // the next pass has room.
        while (idx != len) {
            if (inputBuf.length - inputLen >= len - idx) {
                System.arraycopy(b, idx + start, inputBuf, inputLen, len - idx);
                inputLen += len - idx;
                idx = len;
            } else {
                System.arraycopy(b, idx + start, inputBuf, inputLen, inputBuf.length - inputLen);
                idx += inputBuf.length - inputLen;
                inputLen = inputBuf.length;
            }

            compressInput(false);
        }
    }

    private void compressInput(boolean lastBlock) throws IOException {
        // Moves the bytes that the last call left unconsumed to the front, so index 0 is always
        // the next byte to encode.
        if (inputStart != 0) {
            System.arraycopy(inputBuf, inputStart, inputBuf, 0, this.inputLen - inputStart);
            this.inputLen -= inputStart;
            inputStart = 0;
        }

        // Keeping 300 bytes unencoded is more than a 258-byte match plus the two bytes hashed
        // after it, so reads past idx stay inside the buffer. When fewer than 300 bytes are
        // buffered the limit is negative and nothing is encoded.
        int execLimit = lastBlock ? inputLen : (inputLen - 300);
        int[] bestMatchEntry = new int[2];
        int[] previousMatch = new int[2];
        int idx;
        int len;

        for (idx = 0; idx < execLimit; idx += len) {
            len = 1;
            int distance = 0;

            // A 3-byte key needs idx + 2 inside the limit; the last two bytes always go out as
            // literals.
            if (this.matchEnabled && (idx < (execLimit - 2))) {
                int[] matchEntry = new int[2];
                bestMatchEntry[1] = 0;

                for (int i = 0; i < 4; i++) {
                    Match match;

                    // Each signed byte plus 128 gives 0 to 255, so the key packs the three bytes
                    // exactly into 24 bits; a hit therefore already matches three bytes, which is
                    // why curLength starts at 3.
                    if (((match = hashChains[i].get(
                                    ((inputBuf[idx] + 128) << 16) | ((inputBuf[idx + 1] + 128) << 8) | (inputBuf[idx + 2] + 128))) != null)
                            && (match.count != 0)) {
                        int maxLength = 0;
                        int maxPos = 0;

                        // Candidates are tried from the last stored to the first, and only a
                        // strictly longer match replaces one found earlier.
                        for (int j = match.count - 1; j >= 0; j--) {
                            int curLength = 3;
                            int windowIdx = 0;

                            while ((curLength < 258) && ((idx + curLength) < inputBuf.length)) {
                                // The window index is taken modulo the distance, so a match longer
                                // than its distance repeats the bytes, as deflate allows. For
                                // example, at distance 2 the byte at curLength 3 is compared with
                                // candidate + 1. The else branch computes the distance across the
                                // wrap to 0.
                                if (match.values[j] < windowPos) {
                                    windowIdx = (match.values[j] + (curLength % (windowPos - match.values[j]))) % window.length;
                                } else {
                                    windowIdx = (match.values[j] + (curLength % ((windowPos + window.length) - match.values[j]))) % window.length;
                                }

                                if (inputBuf[idx + curLength] != window[windowIdx]) {
                                    break;
                                }

                                curLength++;
                            }

                            if (curLength > maxLength) {
                                maxLength = curLength;
                                maxPos = j;

                                if (curLength == 258) {
                                    break;
                                }
                            }
                        }

                        // Distance back from windowPos to the chosen candidate, reduced into 0 to
                        // 32767.
                        matchEntry[0] = ((windowPos - match.values[maxPos]) + window.length) % window.length;
                        matchEntry[1] = maxLength;

                        if (matchEntry[1] > bestMatchEntry[1]) {
                            bestMatchEntry[0] = matchEntry[0];
                            bestMatchEntry[1] = matchEntry[1];
                        }
                    }
                }

                // a match longer than the remembered one is only remembered; otherwise it is used
                if (bestMatchEntry[1] != 0) {
                    if (bestMatchEntry[1] > previousMatch[1]) {
                        previousMatch[0] = bestMatchEntry[0];
                        previousMatch[1] = bestMatchEntry[1];
                    } else {
                        distance = bestMatchEntry[0];
                        len = bestMatchEntry[1];
                    }
                }
            }

            // With the final data there is no lookahead, so a match may not run past the end of
            // the input.
            if (lastBlock && ((execLimit - idx) < len)) {
                len = execLimit - idx;
            }

            if (len <= 2) {
                // Maps the signed byte to 0 to 255, which is both the frequency index and the
                // literal code.
                int byteToBeEncoded = (inputBuf[idx] + 256) & 0x00ff;

                if (this.outBuf.length != 0) {
                    literalFreq[byteToBeEncoded]++;
                    outBuf[bufPos] = (byte) byteToBeEncoded;

                    // literal 255 is escaped as 255, 0
                    if (byteToBeEncoded == 255) {
                        bufPos++;
                        outBuf[bufPos] = 0;
                    }
                } else {
                    writeBits(literalCodes[byteToBeEncoded], literalLengths[byteToBeEncoded]);
                }
            } else {
                // In DeflateUtil.lengthTable and distTable, the even entry of each pair is used as
                // the extra bit count and the odd entry as the base value, so the extra value is
                // len or distance minus the base.
                int lengthIndex = DeflateUtil.findCode(DeflateUtil.lengthTable, len);
                int lengthCode = lengthIndex + 257;
                byte extraBits = (byte) (len - DeflateUtil.lengthTable[(lengthIndex << 1) + 1]);
                int distIndex = DeflateUtil.findCode(DeflateUtil.distTable, distance);
                int extraDistBits = distance - DeflateUtil.distTable[(distIndex << 1) + 1];

                if (this.outBuf.length != 0) {
                    // match stored as 255, length code - 255, extra bits, distance code, 3 bytes of extra distance bits
                    outBuf[bufPos] = (byte) 255;
                    outBuf[bufPos + 1] = (byte) (lengthCode - 255);
                    outBuf[bufPos + 2] = extraBits;
                    outBuf[bufPos + 3] = (byte) distIndex;
                    outBuf[bufPos + 4] = (byte) extraDistBits;
                    outBuf[bufPos + 5] = (byte) (extraDistBits >> 8);
                    outBuf[bufPos + 6] = (byte) (extraDistBits >> 16);
                    // One short of the seven bytes, because the shared bufPos++ below adds the
                    // last one. A length code of 257 to 285 is stored as 2 to 30, which keeps it
                    // apart from the 0 that marks an escaped literal 255.
                    bufPos += 6;

                    literalFreq[lengthCode]++;
                    distFreq[distIndex]++;
                } else {
                    writeBits(literalCodes[lengthCode], literalLengths[lengthCode]);
                    writeBits(extraBits, (byte) DeflateUtil.lengthTable[(lengthCode - 257) * 2]);
                    writeBits(distCodes[distIndex], distLengths[distIndex]);
                    writeBits(extraDistBits, (byte) DeflateUtil.distTable[distIndex << 1]);
                }
            }

            if (this.outBuf.length != 0) {
                bufPos++;

                // Leaves room for one more seven-byte match record before the buffer has to be
                // emitted.
                if ((bufPos + 8) > this.outBuf.length) {
                    writeBlock();
                }
            }

            // Every consumed byte enters the window, and the key of that byte and the next two is
            // stored at its position in the map of its quarter.
            if (this.matchEnabled) {
                for (int k = 0; k < len; k++) {
                    window[windowPos] = inputBuf[idx + k];
                    hashChains[windowPos / (window.length / 4)].put((((inputBuf[idx + k] + 128) << 16) | ((inputBuf[idx + k + 1] + 128) << 8) | (inputBuf[idx + k + 2] + 128)),
                        (short) windowPos);
                    windowPos++;

                    // When windowPos enters a new quarter, that quarter's old positions are about
                    // to be overwritten, so its map is cleared. For example, reaching 8192 clears
                    // map 1, and reaching 32768 wraps to 0 and clears map 0.
                    if ((windowPos % (window.length / 4)) == 0) {
                        if (windowPos == window.length) {
                            windowPos = 0;
                        }

                        hashChains[(windowPos / (window.length / 4)) % 4].clear();
                    }
                }
            }
        }

        // idx can pass execLimit when the last match reaches into the lookahead; the next call
        // resumes from there.
        inputStart = idx;
    }

    private void writeBlock() throws IOException {
        // For each block after the first, this end-of-block code closes the previous block with
        // the code table that block used, before the tables are replaced below.
        if (state == 0) {
            state = 4;
        } else {
            writeBits(literalCodes[256], literalLengths[256]);
        }

        // Block header: a 1-bit final flag, then the 2-bit block type; blockType is set to 2
        // (dynamic Huffman) in the constructor.
        if (lastBlock) {
            writeBits(1, (byte) 1);
        } else {
            writeBits(0, (byte) 1);
        }

        writeBits(blockType, (byte) 2);
        literalCodes = new int[286];
        literalLengths = new byte[286];
        distCodes = new int[30];
        distLengths = new byte[30];

        if (blockType == 1) {
            DeflateUtil.fixedTables(literalCodes, literalLengths, distCodes, distLengths);
        } else if (blockType == 2) {
            int[] codeFreq = new int[19];

            // Distance codes 0 and 1 get at least one count, so the distance table always has two
            // used codes, even in a block without matches.
            for (int i = 0; i < 2; i++) {
                if (distFreq[i] == 0) {
                    distFreq[i] = 1;
                }
            }

            // End-of-block must have a code, because it is written later with this table when the
            // block ends.
            literalFreq[256] = 1;

            DeflateUtil.buildLengths(literalFreq, literalLengths, 15);
            DeflateUtil.buildCodes(literalCodes, literalLengths);
            // writeBits sends the least significant bit first, but deflate reads Huffman codes
            // starting at their most significant bit, so every code is bit-reversed.
            DeflateUtil.reverseCodes(literalCodes, literalLengths);
            DeflateUtil.buildLengths(distFreq, distLengths, 15);
            DeflateUtil.buildCodes(distCodes, distLengths);
            DeflateUtil.reverseCodes(distCodes, distLengths);

            int hlit = 286;
            int hdist = 30;
            int hclen = 19;

            // Trailing unused literal and length codes are dropped from the header. Code 256
            // always has a length, so hlit stays at least 257 and hlit - 257 fits in 5 bits.
            for (int i = literalLengths.length - 1;
                    (literalLengths[i] == 0) && (i > 29); i--) {
                hlit--;
            }

            for (int i = distLengths.length - 1; (distLengths[i] == 0) && (i > 0); i--) {
                hdist--;
            }

            byte[] lldl = new byte[hlit + hdist];
            int lldlPos = 0;

            for (int i = 0; i < hlit; i++) {
                lldl[lldlPos] = literalLengths[i];
                lldlPos++;
            }

            for (int i = 0; i < hdist; i++) {
                lldl[lldlPos] = distLengths[i];
                lldlPos++;
            }

            int[] clOrder = new int[] {
                    16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1,
                    15
                };
            byte[] huffLl = new byte[hlit + hdist];
            byte[] clLengths = new byte[19];
            int[] clCodes = new int[19];
            int huffLlLength = 0;

            // Run-length codes the lengths list. A run of four or more equal values gives three
            // entries: the value itself, a repeat code, and its extra value. That extra value is
            // not counted in codeFreq.
            for (int i = 0; i < lldl.length; i++) {
                if ((i + 3) < lldl.length) {
                    if ((lldl[i] == lldl[i + 1]) && (lldl[i] == lldl[i + 2]) &&
                            ((lldl[i] == lldl[i + 3]))) {
                        if (lldl[i] == 0) {
                            huffLl[huffLlLength] = 0;

                            short j = 4;

                            while (((i + j) < lldl.length) &&
                                    (lldl[i] == lldl[i + j]) && (j < 139)) {
                                j++;
                            }

                            // j counts the whole run and the first zero is written as is, leaving
                            // j - 1 repeats. Code 17 covers 3 to 10 with 3 extra bits; code 18
                            // covers 11 to 138 with 7. For example, six zeros give 0, 17 and 2,
                            // meaning 3 + 2 = 5 more zeros.
                            if (j < 12) {
                                huffLl[huffLlLength + 1] = 17;
                                huffLl[huffLlLength + 2] = (byte) ((j - 3) - 1);
                            } else {
                                huffLl[huffLlLength + 1] = 18;
                                huffLl[huffLlLength + 2] = (byte) ((j - 11) - 1);
                            }

                            // Steps to the last element of the run; the loop increment moves past
                            // it.
                            i += --j;
                        } else {
                            // Code 16 repeats the previous length 3 to 6 times, with 2 extra bits.
                            // For example, five 8s give 8, 16 and 1: four copies of the first 8.
                            huffLl[huffLlLength] = lldl[i];
                            huffLl[huffLlLength + 1] = 16;

                            short j = 4;

                            while (((i + j) < lldl.length) &&
                                    (lldl[i] == lldl[i + j]) && (j < 7)) {
                                j++;
                            }

                            huffLl[huffLlLength + 2] = (byte) (j - 4);
                            i += --j;
                        }

                        codeFreq[huffLl[huffLlLength]]++;
                        codeFreq[huffLl[huffLlLength + 1]]++;
                        huffLlLength += 2;
                    } else {
                        huffLl[huffLlLength] = lldl[i];
                        codeFreq[huffLl[huffLlLength]]++;
                    }
                } else {
                    huffLl[huffLlLength] = lldl[i];
                    codeFreq[huffLl[huffLlLength]]++;
                }

                huffLlLength++;
            }

            // The code-length alphabet is limited to 7-bit codes, because each of its lengths is
            // sent in 3 bits.
            DeflateUtil.buildLengths(codeFreq, clLengths, 7);
            DeflateUtil.buildCodes(clCodes, clLengths);
            DeflateUtil.reverseCodes(clCodes, clLengths);
            writeBits(hlit - 257, (byte) 5);
            writeBits(hdist - 1, (byte) 5);

            // Trims the code-length lengths that are zero at the end of the fixed send order in
            // clOrder.
            for (hclen = 18; (clLengths[clOrder[hclen]] == 0) && (hclen > 0);
                    hclen--) {
            }

            hclen += 1;
            writeBits(hclen - 4, (byte) 4);

            for (int i = 0; i < hclen; i++) {
                writeBits(clLengths[clOrder[i]], (byte) 3);
            }

            // Each symbol is followed by its extra value for the repeat codes: 2 bits for 16, 3
            // for 17 and 7 for 18; i skips the extra entry.
            for (int i = 0; i < huffLlLength; i++) {
                writeBits(clCodes[huffLl[i]], clLengths[huffLl[i]]);

                if (huffLl[i] > 15) {
                    switch (huffLl[i]) {
                    case 16:
                        writeBits(huffLl[i + 1], (byte) 2);
                        i++;

                        break;

                    case 17:
                        writeBits(huffLl[i + 1], (byte) 3);
                        i++;

                        break;

                    default:
                        writeBits(huffLl[i + 1], (byte) 7);
                        i++;
                    }
                }
            }

            // Counts restart for the next block. The tables just built remain in use for the
            // symbols replayed below.
            for (int i = 0; i < 286; i++) {
                literalFreq[i] = 0;
            }

            for (int i = 0; i < 30; i++) {
                distFreq[i] = 0;
            }
        }

        // Replays outBuf with the new tables. 255 followed by 0 is a literal 255; 255 followed by
        // a positive byte starts a seven-byte match record. Anything else after 255 is rejected.
        for (int i = 0; i < bufPos; i++) {
            int byteToBeEncoded;

            if ((byteToBeEncoded = outBuf[i]) < 0) {
                byteToBeEncoded += 256;
            }

            if (byteToBeEncoded != 255) {
                writeBits(literalCodes[byteToBeEncoded], literalLengths[byteToBeEncoded]);
            } else if (byteToBeEncoded == 255) {
                i++;

                if (outBuf[i] == 0) {
                    writeBits(literalCodes[255], literalLengths[255]);
                } else if (outBuf[i] > 0) {
                    // Turns the stored 2 to 30 back into length codes 257 to 285; the three bytes
                    // read after it rebuild the distance extra value, least significant byte
                    // first.
                    byteToBeEncoded = outBuf[i] + 255;
                    byte extraBits = outBuf[++i];
                    byte dist = outBuf[++i];
                    i++;
                    int extraDistBits = (outBuf[i] + 256) & 0xff |
                        (((outBuf[i + 1] + 256) & 0xff) << 8) |
                        (((outBuf[i + 2] + 256) & 0xff) << 16);

                    i += 3;
                    writeBits(literalCodes[byteToBeEncoded], literalLengths[byteToBeEncoded]);
                    writeBits(extraBits, (byte) DeflateUtil.lengthTable[(byteToBeEncoded - 257) * 2]);
                    writeBits(distCodes[dist], distLengths[dist]);
                    writeBits(extraDistBits, (byte) DeflateUtil.distTable[dist << 1]);
                    // i has moved past the whole record; stepping back one offsets the loop
                    // increment.
                    i--;
                } else {
                    throw new IOException("illegal code decoded");
                }
            }
        }

        bufPos = 0;
    }

    private void writeBits(int bits, byte noOfBits)
            throws IOException {
        // Between calls value holds up to 7 pending bits. The new bits go above them, and complete
        // bytes are written with the lowest first. For example, 3 pending bits plus 7 new ones
        // give 10: one byte out, 2 left.
        int value = bitState[0];
        int bitCount = bitState[1];
        int mask = (1 << noOfBits) - 1;
        // Clears the target bit range before the OR. bits is not masked, so callers pass values
        // that fit in noOfBits.
        value &= ~(mask << bitCount);
        value |= (bits << bitCount);
        bitCount += noOfBits;

        while (bitCount >= 8) {
            out.write(value & 0x00ff);
            value = value >>> 8;
            bitCount -= 8;
        }

        bitState[0] = value;
        bitState[1] = bitCount;
    }
}
