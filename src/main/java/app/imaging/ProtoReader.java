/*
 * Reads Protocol Buffers wire-format data from the window [pos, limit) of a shared byte array,
 * advancing pos as it goes. Mode 0 is lenient: a truncated varint returns the bits read so far,
 * lengths are clipped to the bytes left, and unknown wire types jump to the end. Any other mode
 * throws on the same input. readMessage returns a strict child reader and readBytesSlice a lenient
 * one; both cover a sub-window of the same array, and the parent moves past it. readFixed32,
 * readFloat and readLength behave the same in every mode.
 */
package app.imaging;

import kotlin.text.Charsets;

public final class ProtoReader {
    public final int mode;
    public final byte[] buf;
    public int pos;
    public final int limit;

    public ProtoReader(byte[] buf, int pos, int limit, int mode) {
        this.mode = mode;
        this.buf = buf;
        this.pos = pos;
        this.limit = limit;
    }

    /**
     * Decodes a little-endian base-128 varint: each byte gives its low 7 bits, and a set high bit
     * means another byte follows. Example: bytes 0x96 0x01 give 0x16 | (1 << 7) = 150, and pos
     * moves by 2. At most 10 bytes are read.
     */
    public final long readVarint() {
        switch (this.mode) {
            case 0: {
                long result = 0;
                for (int shift = 0; this.pos < this.limit && shift < 64; shift += 7) {
                    byte[] bytes = this.buf;
                    int current = this.pos;
                    this.pos = current + 1;
                    byte b = bytes[current];
                    result |= (long) (b & 0x7f) << shift;
                    if ((b & 0x80) == 0) {
                        return result;
                    }
                }
                // In lenient mode, running out of bytes or reaching 10 bytes without a terminating
                // byte returns the partial value.
                return result;
            }
            default: {
                long result = 0;
                for (int shift = 0; this.pos < this.limit && shift < 64; shift += 7) {
                    byte[] bytes = this.buf;
                    int current = this.pos;
                    this.pos = current + 1;
                    byte b = bytes[current];
                    result |= (long) (b & 0x7f) << shift;
                    if ((b & 0x80) == 0) {
                        return result;
                    }
                }
                throw new IllegalArgumentException("Truncated or malformed Protobuf varint");
            }
        }
    }

    public boolean hasRemaining() {
        return this.pos < this.limit;
    }

    public boolean isAtEnd() {
        return this.pos >= this.limit;
    }

    /**
     * Little-endian 4-byte read. With fewer than 4 bytes left, pos jumps to limit and 0 is
     * returned in either mode.
     */
    public int readFixed32() {
        if (this.pos + 4 <= this.limit) {
            byte[] bytes = this.buf;
            int i = this.pos;
            int value = (bytes[i] & 255) | ((bytes[i + 1] & 255) << 8) | ((bytes[i + 2] & 255) << 16) | ((bytes[i + 3] & 255) << 24);
            this.pos += 4;
            return value;
        }
        this.pos = this.limit;
        return 0;
    }

    /**
     * Unlike readFixed32, this always throws when fewer than 4 bytes remain.
     */
    public float readFloat() {
        if (this.pos + 4 > this.limit) {
            throw new IllegalArgumentException("Truncated Protobuf fixed32");
        }
        byte[] bytes = this.buf;
        int i = this.pos;
        int bits = (bytes[i] & 255) | ((bytes[i + 1] & 255) << 8) | ((bytes[i + 2] & 255) << 16) | ((bytes[i + 3] & 255) << 24);
        this.pos += 4;
        return Float.intBitsToFloat(bits);
    }

    /**
     * Rejects lengths past the window. Varints with the top bit set come out negative here and are
     * also rejected, so the cast to int below cannot overflow.
     */
    public int readLength() {
        long varint = readVarint();
        long available = this.limit - this.pos;
        if (varint < 0 || varint > available) {
            throw new IllegalArgumentException("Protobuf length out of bounds: " + varint + " (avail=" + available + ")");
        }
        return (int) varint;
    }

    public ProtoReader readMessage() {
        int readLength = readLength();
        // The child reader is always strict (mode 1), whatever this reader's mode is.
        ProtoReader protoReader = new ProtoReader(this.buf, this.pos, this.pos + readLength, 1);
        this.pos += readLength;
        return protoReader;
    }

    public final String readString() {
        switch (this.mode) {
            case 0: {
                // The varint is truncated to int, negative results become 0, and the length is
                // clipped to the bytes left. Example: a length of 10 with 4 bytes remaining gives
                // a 4-character-byte string and leaves pos at limit.
                int length = (int) readVarint();
                if (length < 0) {
                    length = 0;
                }
                int available = this.limit - this.pos;
                String text = new String(this.buf, this.pos, Math.min(available, length), Charsets.UTF_8);
                this.pos += Math.min(available, length);
                return text;
            }
            default: {
                int readLength = readLength();
                String text = new String(this.buf, this.pos, readLength, Charsets.UTF_8);
                this.pos += readLength;
                return text;
            }
        }
    }

    /**
     * Wire types follow the protobuf encoding: 0 is a varint, 1 is 8 fixed bytes, 2 is
     * length-delimited and 5 is 4 fixed bytes. Any other type, including the group markers 3 and
     * 4, ends lenient reading at limit and throws in strict mode.
     */
    public final void skipField(int wireType) {
        switch (this.mode) {
            case 0:
                if (wireType != 0) {
                    switch (wireType) {
                        case 1:
                            this.pos = Math.min(this.limit, this.pos + 8);
                            break;
                        case 2:
                            int length = (int) readVarint();
                            if (length < 0) {
                                length = 0;
                            }
                            this.pos = Math.min(this.limit, this.pos + length);
                            break;
                        case 5:
                            this.pos = Math.min(this.limit, this.pos + 4);
                            break;
                        default:
                            this.pos = this.limit;
                            break;
                    }
                } else {
                    readVarint();
                }
                break;
            default:
                if (wireType != 0) {
                    switch (wireType) {
                        case 1:
                            if (this.pos + 8 > this.limit) {
                                throw new IllegalArgumentException("Truncated Protobuf fixed64");
                            }
                            this.pos += 8;
                            break;
                        case 2:
                            int readLength = readLength();
                            this.pos += readLength;
                            break;
                        case 5:
                            if (this.pos + 4 > this.limit) {
                                throw new IllegalArgumentException("Truncated Protobuf fixed32");
                            }
                            this.pos += 4;
                            break;
                        default:
                            throw new IllegalStateException("未知 Protobuf wireType: " + wireType);
                    }
                } else {
                    readVarint();
                }
                break;
        }
    }

    public ProtoReader readBytesSlice() {
        // Reads its length the same lenient way as mode 0 readString, but returns a lenient reader
        // over those bytes instead of decoding them.
        int length = (int) readVarint();
        if (length < 0) {
            length = 0;
        }
        int available = this.limit - this.pos;
        int min = Math.min(available, length);
        ProtoReader protoReader = new ProtoReader(this.buf, this.pos, this.pos + min, 0);
        this.pos += min;
        return protoReader;
    }
}
