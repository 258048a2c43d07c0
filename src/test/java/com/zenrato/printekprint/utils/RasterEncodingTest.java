/*
 * Checks two steps of raster encoding. BitArray packs dots into bytes with the first dot in the
 * high bit, and RunLengthEncoding packs byte lists into literal runs, counter n−1, and repeat
 * runs, counter 257−n, each at most 128 long.
 */
package com.zenrato.printekprint.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules that ESC/P2 raster printing rests on: bit order and run-length compression. */
public class RasterEncodingTest {

    @Test
    public void bitArrayPutsTheLeftmostDotInTheHighBit() {
        // 17 bits take 3 bytes. Bit 9 is 0x40 of byte 1, bit 15 is set and then cleared, and bit
        // 16 is the high bit of byte 2.
        BitArray bits = new BitArray(17);
        bits.set(0, true);
        bits.set(9, true);
        bits.set(15, true);
        bits.set(16, true);
        bits.set(15, false);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, (byte) 0x80}, bits.toByteArray());
    }

    /**
     * The byte cast turns counters such as 252 into the negative bytes the encoder gives.
     */
    private static List<Byte> list(int... values) {
        List<Byte> bytes = new ArrayList<>();
        for (int value : values) {
            bytes.add((byte) value);
        }
        return bytes;
    }

    @Test
    public void literalAndRepeatRunsAlternate() {
        // 1 2 3 as they are (counter 2), then five 7s (counter 257 - 5), then 9 alone (counter 0)
        assertEquals(list(2, 1, 2, 3, 252, 7, 0, 9), RunLengthEncoding.encode(list(1, 2, 3, 7, 7, 7, 7, 7, 9)));
    }

    @Test
    public void runsLongerThan128AreSplit() {
        // The counters are 257 − 128 = 129 twice and then 257 − 44 = 213.
        List<Byte> zeros = new ArrayList<>(Collections.nCopies(300, (byte) 0));
        // 128 + 128 + 44 equal bytes
        assertEquals(list(129, 0, 129, 0, 213, 0), RunLengthEncoding.encode(zeros));

        // 130 distinct bytes give a 128-byte literal run, counter 127, then a 2-byte run, counter
        // 1.
        List<Byte> counting = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            counting.add((byte) i);
        }
        List<Byte> expected = new ArrayList<>();
        expected.add((byte) 127);
        expected.addAll(counting.subList(0, 128));
        expected.add((byte) 1);
        expected.addAll(counting.subList(128, 130));
        assertEquals(expected, RunLengthEncoding.encode(counting));
    }
}
