package de.cydaria.bioinf.fingerworker;

import java.util.Arrays;

public class IntRingBuffer {
    protected final int[] buffer;
    protected int offset;
    protected int len;

    public IntRingBuffer(int size) {
        if (size == 0) throw new IllegalArgumentException();
        buffer = new int[size];
        offset = 0;
        len = 0;
    }

    public void clear() {
        Arrays.fill(buffer, 0);
        len = 0;
        offset = 0;
    }

    /**
     * offset is the next slot and wraps to 0; len stops at capacity. For size 3, four adds give
     * len 3, offset 1.
     */
    public void add(int value) {
        buffer[offset++] = value;
        len = Math.min(len+1, buffer.length);
        if (offset >= buffer.length) offset = 0;
    }

    /**
     * The median of the values added (the upper one of the two middle values for an even count),
     * 0 while there are none.
     */
    public int median() {
        if (len == 0) return 0;
        final int[] values = Arrays.copyOf(buffer, len);
        Arrays.sort(values);
        return values[len/2];
    }

    /**
     * When len is 0 this computes 0.0/0.0, which is NaN.
     */
    public double average() {
        double avg = 0d;
        for (int i=0; i < len; ++i) avg += (double)buffer[i];
        return avg/(double)len;
    }

}
