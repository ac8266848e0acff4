/*
 * Stores an InChI string as one byte per character, using a character dictionary shared by all
 * instances of this class. newInstance assigns codes to unseen characters as it encodes, and
 * toString maps the codes back to characters.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

public class LowMemInchI {

    private byte[] string;
    public static char[] byteToChar;
    public static byte[] charToByte;

    static {
        byteToChar = new char[256];
        charToByte = new byte[65536];
    }

    /**
     * Codes start at 1 because 0 marks an unassigned character in charToByte, which leaves 255
     * usable codes.
     */
    private static int nextPos = 1;
    private static final byte EMPTY = 0;

    private LowMemInchI(byte[] string) {
        this.string = string;
    }

    public static synchronized LowMemInchI newInstance(String inchi) {
        byte[] bytes = new byte[inchi.length()];
        char c;
        for (int k = 0; k < inchi.length(); ++k) {
            c = inchi.charAt(k);
            addCharIfNecessary(c);
            bytes[k] = charToByte[c];
        }
        return new LowMemInchI(bytes);
    }

    private static void addCharIfNecessary(char c) {
        if (charToByte[c] == EMPTY) {
            if (nextPos >= 256) throw new RuntimeException("too many different characters");
            charToByte[c] = (byte) nextPos;
            byteToChar[nextPos] = c;
            ++nextPos;
        }
    }

    @Override
    public String toString() {
        final char[] chars = new char[string.length];
        byte b;
        for (int k = 0; k < string.length; ++k) {
            b = string[k];
            // Codes 128 to 255 are stored as negative bytes, so they are widened unsigned before
            // indexing: code 200 is stored as -56, and -56 & 0xff gives 200 back.
            chars[k] = byteToChar[toUnsignedBytes(b)];
        }
        return new String(chars);
    }

    /**
     * '-' and '+' get codes only when first seen; until then their entries are 0, which no stored
     * byte equals, so the count is 0.
     */
    public int numberOfPartialCharges() {
        final byte minus = charToByte['-'];
        final byte plus = charToByte['+'];

        byte b;
        int charges = 0;
        for (int k = 0; k < string.length; ++k) {
            b = string[k];
            if (b == minus || b == plus) ++charges;
        }
        return charges;
    }

    public static int toUnsignedBytes(byte b) {
        return b & 0xff;
    }

}
