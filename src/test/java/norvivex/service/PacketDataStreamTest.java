package norvivex.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PacketDataStreamTest {

    @Test
    void integersTakeTheirWidthAndReadBackWithTheBlockAfterThem() {
        long[] values = {0x7F, 0x3FFF, 0x1FFFFF, 0xFFFFFFFL, 0xFFFFFFFFL, Long.MAX_VALUE, -4, -100};
        int[] widths = {1, 2, 3, 4, 5, 9, 1, 2};
        byte[] block = {9, 8, 7};
        PacketDataStream out = new PacketDataStream(new byte[64]);
        for (int i = 0; i < values.length; i++) {
            int before = out.size();
            out.writeLong(values[i]);
            assertEquals(widths[i], out.size() - before, "width of " + values[i]);
        }
        out.append(block, block.length);
        int written = out.size();

        out.rewind();
        for (long value : values) {
            assertEquals(value, out.readLong());
        }
        byte[] read = new byte[block.length];
        out.dataBlock(read, read.length);
        assertArrayEquals(block, read);
        assertEquals(written, out.size());
        assertEquals(64 - written, out.left());
    }
}
