/*
 * Stores a SMILES string as one byte per character, using a dictionary shared by all instances of
 * this class and separate from the one LowMemInchI uses. newInstance assigns codes to unseen
 * characters in order of first appearance, and toString decodes them. numberOfPartialCharges
 * counts sign bytes directly in the encoded form without decoding.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import java.util.Arrays;

public class LowMemSmiles {

    private byte[] smiles;
    public static char[] byteToChar;
    public static byte[] charToByte;

    private static int nextPos = 1;
    private static final byte EMPTY = 0;

    static {
        byteToChar = new char[256];
        charToByte = new byte[65536];
        addCharIfNecessary('-');
        addCharIfNecessary('+');
    }

    private LowMemSmiles(byte[] smiles) {
        this.smiles = smiles;
    }

    /**
     * Synchronized because encoding may grow the shared tables. A string that brings a character
     * beyond the 255 available codes throws a RuntimeException, and characters registered before
     * the failure keep their codes.
     */
    public static synchronized LowMemSmiles newInstance(String SMILES) {
        byte[] bytes = new byte[SMILES.length()];
        char smil;
        for (int k = 0; k < SMILES.length(); ++k) {
            smil = SMILES.charAt(k);
            addCharIfNecessary(smil);
            bytes[k] = charToByte[smil];
        }
        return new LowMemSmiles(bytes);
    }

    private static void addCharIfNecessary(char smil) {
        if (charToByte[smil] == EMPTY) {
            if (nextPos >= 256) throw new RuntimeException("too many different characters");
            charToByte[smil] = (byte) nextPos;
            byteToChar[nextPos] = smil;
            ++nextPos;
        }
    }

    @Override
    public String toString() {
        final char[] chars = new char[smiles.length];
        byte b;
        for (int k = 0; k < smiles.length; ++k) {
            b = smiles[k];
            chars[k] = byteToChar[toUnsignedBytes(b)];
        }
        return new String(chars);
    }

    public int numberOfPartialCharges() {
        final byte minus = charToByte['-'];
        final byte plus = charToByte['+'];

        byte b;
        int charges = 0;
        // Every '-' or '+' byte counts, whatever its role in the SMILES; for example, a string
        // ending in [N+]=[N-] contributes 2.
        for (int k = 0; k < smiles.length; ++k) {
            b = smiles[k];
            if (b == minus || b == plus) ++charges;
        }
        return charges;
    }

    public static int toUnsignedBytes(byte b) {
        return b & 0xff;
    }

    /**
     * Prints sample unsigned conversions, such as -12 becoming 244. It then encodes a sample
     * SMILES, dumps both tables, and checks that decoding returns the input.
     */
    public static void main(String... args) {
        System.out.println(0);
        System.out.println(65535);
        System.out.println("12 " + toUnsignedBytes((byte) 12));
        System.out.println("-12 " + toUnsignedBytes((byte) -12));
        System.out.println("0 " + toUnsignedBytes((byte) 0));
        System.out.println("-128 " + toUnsignedBytes((byte) -128));
        System.out.println("-127 " + toUnsignedBytes((byte) -127));
        System.out.println("-54 " + toUnsignedBytes((byte) -54));

        String s = "C1=CC=C(C=C1)C(=O)N=[N+]=[N-]";
        LowMemSmiles l = newInstance(s);
        System.out.println(Arrays.toString(LowMemSmiles.byteToChar));
        System.out.println(Arrays.toString(LowMemSmiles.charToByte));
        System.out.println(l.numberOfPartialCharges());
        final String s2 = l.toString();
        System.out.println(s.equals(s2));
        System.out.println(s2);
    }


}
