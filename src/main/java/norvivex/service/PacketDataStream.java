package norvivex.service;

/**
 * Reads and writes the fields of a voice packet over a byte array: single bytes, raw blocks and
 * variable-length integers. An integer takes one byte below 0x80 and up to nine bytes for a full
 * 64-bit value; the first byte's high bits tell the length:
 * 0xxxxxxx (7 bits), 10xxxxxx +1 byte, 110xxxxx +2, 1110xxxx +3, 111100-- +4, 111101-- +8,
 * 111110-- followed by the negated value, 111111xx for the small negatives -1 to -4.
 */
public class PacketDataStream {
    private final byte[] data;
    private int offset;

    public PacketDataStream(byte[] data) {
        this.data = data;
    }

    public void rewind() {
        offset = 0;
    }

    public int capacity() {
        return data.length;
    }

    /** Bytes read or written so far. */
    public int size() {
        return offset;
    }

    public int left() {
        return data.length - offset;
    }

    public void skip(int length) {
        offset = Math.min(data.length, offset + length);
    }

    public int next() {
        if (offset < data.length) {
            return data[offset++] & 0xFF;
        }
        return 0;
    }

    private void put(long value) {
        if (offset < data.length) {
            data[offset++] = (byte) value;
        }
    }

    public void append(byte[] block, int length) {
        if (left() < length) {
            return;
        }
        System.arraycopy(block, 0, data, offset, length);
        offset += length;
    }

    public void dataBlock(byte[] target, int length) {
        if (left() < length) {
            return;
        }
        System.arraycopy(data, offset, target, 0, length);
        offset += length;
    }

    public long readLong() {
        long first = next();
        if ((first & 0x80) == 0) {
            return first & 0x7F;
        }
        if ((first & 0xC0) == 0x80) {
            return ((first & 0x3F) << 8) | next();
        }
        if ((first & 0xF0) == 0xF0) {
            switch ((int) first & 0xFC) {
                case 0xF0:
                    return readBytes(4);
                case 0xF4:
                    return readBytes(8);
                case 0xF8:
                    return -readLong();
                default:
                    return ~(first & 0x03);
            }
        }
        if ((first & 0xE0) == 0xC0) {
            return ((first & 0x1F) << 16) | readBytes(2);
        }
        return ((first & 0x0F) << 24) | readBytes(3);
    }

    private long readBytes(int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | next();
        }
        return value;
    }

    public void writeLong(long value) {
        if (value < 0) {
            if (value >= -4) {
                put(0xFC | ~value);
                return;
            }
            put(0xF8);
            value = -value;
        }
        if (value < 0x80) {
            put(value);
        } else if (value < 0x4000) {
            put((value >> 8) | 0x80);
            put(value);
        } else if (value < 0x200000) {
            put((value >> 16) | 0xC0);
            put(value >> 8);
            put(value);
        } else if (value < 0x10000000) {
            put((value >> 24) | 0xE0);
            put(value >> 16);
            put(value >> 8);
            put(value);
        } else if (value < 0x100000000L) {
            put(0xF0);
            writeBytes(value, 4);
        } else {
            put(0xF4);
            writeBytes(value, 8);
        }
    }

    private void writeBytes(long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            put(value >> (8 * i));
        }
    }
}
