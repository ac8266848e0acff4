package de.cydaria.bioinf.ChemistryBase.fp;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A fingerprint of a given version. Bits are addressed by absolute index (the index in the
 * unmasked version); iteration visits every bit of the version in ascending order.
 */
public abstract class AbstractFingerprint implements Iterable<FPIter> {

    protected final FingerprintVersion fingerprintVersion;

    protected AbstractFingerprint(FingerprintVersion fingerprintVersion) {
        this.fingerprintVersion = fingerprintVersion;
    }

    public FingerprintVersion getFingerprintVersion() {
        return fingerprintVersion;
    }

    /**
     * number of set bits (for probabilistic fingerprints: bits with probability >= 0.5)
     */
    public abstract int cardinality();

    /**
     * bits with probability >= 0.5 are set
     */
    public abstract Fingerprint asDeterministic();

    public abstract boolean isSet(int absoluteIndex);

    /**
     * probability of the bit with the given absolute index (0 or 1 for deterministic fingerprints)
     */
    public abstract double getProbability(int absoluteIndex);

    /**
     * one value per bit: 0/1 or the probability, separated by tabs
     */
    public abstract String toTabSeparatedString();

    @Override
    public Iterator<FPIter> iterator() {
        return new BitIterator(false);
    }

    /**
     * the set bits only
     */
    public Iterable<FPIter> presentFingerprints() {
        return () -> new BitIterator(true);
    }

    /**
     * iterates both fingerprints bit by bit; both must have compatible versions
     */
    public Iterable<FPIter2> foreachPair(final AbstractFingerprint other) {
        if (!fingerprintVersion.compatible(other.fingerprintVersion))
            throw new IllegalArgumentException("fingerprints of different versions: " + fingerprintVersion + " and " + other.fingerprintVersion);
        return () -> new Iterator<FPIter2>() {
            int rel = 0;

            @Override
            public boolean hasNext() {
                return rel < fingerprintVersion.size();
            }

            @Override
            public FPIter2 next() {
                if (!hasNext()) throw new NoSuchElementException();
                final int index = fingerprintVersion.getAbsoluteIndexOf(rel++);
                return new FPIter2() {
                    public int getIndex() {
                        return index;
                    }

                    public boolean isLeftSet() {
                        return isSet(index);
                    }

                    public boolean isRightSet() {
                        return other.isSet(index);
                    }

                    public double getLeftProbability() {
                        return getProbability(index);
                    }

                    public MolecularProperty getMolecularProperty() {
                        return fingerprintVersion.getMolecularProperty(index);
                    }
                };
            }
        };
    }

    private class BitIterator implements Iterator<FPIter> {
        private final boolean onlySet;
        private int rel = -1;
        private int next;

        BitIterator(boolean onlySet) {
            this.onlySet = onlySet;
            this.next = advance(-1);
        }

        private int advance(int from) {
            int r = from + 1;
            if (onlySet)
                while (r < fingerprintVersion.size() && !isSet(fingerprintVersion.getAbsoluteIndexOf(r))) ++r;
            return r;
        }

        @Override
        public boolean hasNext() {
            return next < fingerprintVersion.size();
        }

        @Override
        public FPIter next() {
            if (!hasNext()) throw new NoSuchElementException();
            rel = next;
            next = advance(rel);
            final int index = fingerprintVersion.getAbsoluteIndexOf(rel);
            return new FPIter() {
                public int getIndex() {
                    return index;
                }

                public double getProbability() {
                    return AbstractFingerprint.this.getProbability(index);
                }

                public MolecularProperty getMolecularProperty() {
                    return fingerprintVersion.getMolecularProperty(index);
                }
            };
        }
    }
}
