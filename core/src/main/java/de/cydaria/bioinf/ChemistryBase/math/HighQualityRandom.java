/*
 * Pseudo-random generator over four 64-bit state words. setSeed fills them through splitmix, and
 * nextLong scrambles s1 into the output before mixing all four words with xor, shift and rotate
 * steps. next(bits) and nextDouble both take the high bits of nextLong, so Random's methods built
 * on them also draw from this state.
 */
package de.cydaria.bioinf.ChemistryBase.math;

import java.util.Random;

/**
 * A random number generator with a long period and good statistical quality (xoshiro256**),
 * usable wherever a {@link Random} is expected.
 */
public class HighQualityRandom extends Random {

    private long s0, s1, s2, s3;

    public HighQualityRandom() {
        this(System.nanoTime() ^ Thread.currentThread().getId() * 0x9E3779B97F4A7C15L);
    }

    public HighQualityRandom(long seed) {
        super(seed);
        // Refills the four words from the seed, so equal seeds give equal sequences.
        setSeed(seed);
    }

    @Override
    public synchronized void setSeed(long seed) {
        // splitmix64 fills the state from the seed
        long x = seed;
        s0 = splitmix(x += 0x9E3779B97F4A7C15L);
        s1 = splitmix(x += 0x9E3779B97F4A7C15L);
        s2 = splitmix(x += 0x9E3779B97F4A7C15L);
        s3 = splitmix(x + 0x9E3779B97F4A7C15L);
    }

    private static long splitmix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    @Override
    public synchronized long nextLong() {
        // The output is taken from s1 before the update below. The update order matters, because
        // each step reads words that this call has already changed.
        final long result = Long.rotateLeft(s1 * 5, 7) * 9;
        final long t = s1 << 17;
        s2 ^= s0;
        s3 ^= s1;
        s1 ^= s2;
        s0 ^= s3;
        s2 ^= t;
        s3 = Long.rotateLeft(s3, 45);
        return result;
    }

    @Override
    protected int next(int bits) {
        // Keeps only the high bits; for example, bits = 32 shifts right by 32 and yields a full
        // int.
        return (int) (nextLong() >>> (64 - bits));
    }

    @Override
    public double nextDouble() {
        // The top 53 bits times 2^-53 give values in [0, 1): 0 maps to 0.0 and the largest value
        // maps to 1 - 2^-53.
        return (nextLong() >>> 11) * 0x1.0p-53;
    }
}
