package com.zenrato.printekprint.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * ESC/P2 compression mode 1 (ESC . 1): a counter n of 0..127 is followed by n + 1 bytes taken as
 * they are; a counter of 257 - k is followed by one byte that stands for k (2..128) equal bytes.
 */
public class RunLengthEncoding {

    private static final int MAX_RUN = 128;

    public static List<Byte> encode(List<Byte> data) {
        List<Byte> encoded = new ArrayList<Byte>();
        int size = data.size();
        int i = 0;
        while (i < size) {
            int run = 1;
            while (i + run < size && run < MAX_RUN && data.get(i + run).equals(data.get(i))) {
                run++;
            }
            if (run > 1) {
                encoded.add((byte) (257 - run));
                encoded.add(data.get(i));
                i += run;
            } else {
                // Literal bytes up to the next pair of equal bytes
                int start = i;
                while (i < size && i - start < MAX_RUN && !(i + 1 < size && data.get(i).equals(data.get(i + 1)))) {
                    i++;
                }
                encoded.add((byte) (i - start - 1));
                encoded.addAll(data.subList(start, i));
            }
        }
        return encoded;
    }
}
