/*
 * Replaces each byte of a UTF-8 string with the byte a fixed number of places further along one of
 * two lookup tables, and reverses that. Positive bytes are looked up in the alphabet table; zero
 * and negative bytes are looked up in a table built from every second byte of the odd symbols.
 * Bytes missing from their table are copied unchanged, and encrypt and decrypt wrap transform with
 * UTF-8 conversion both ways.
 */
package com.lormetix.common;

import java.nio.charset.Charset;

/**
 * Implementation of a simple substitution cipher.
 */
public class SubstitutionCipher {

    private byte[] alphabet;
    private byte[] oddBytes;
    private byte shift;

    /**
     * Initialize transformer with source set of symbols, alphabet and shift.
     */
    public SubstitutionCipher(String oddSymbols, String alphabetSymbols, byte shift) {
        byte[] symbolBytes = oddSymbols.getBytes(Charset.forName("UTF-8"));
        // Only the bytes at odd positions 1, 3, 5 and so on are kept, so 5 bytes give 2 entries
        // and the last byte is dropped.
        this.oddBytes = new byte[symbolBytes.length / 2];

        for (int i = 1; i < symbolBytes.length; i+=2) {
            this.oddBytes[(i - 1) / 2] = symbolBytes[i];
        }

        this.alphabet = alphabetSymbols.getBytes(Charset.forName("UTF-8"));
        this.shift = shift;
    }

    /**
     * Returns the first matching position, so a byte that appears twice in a table always maps
     * from its first place; -1 means not found.
     */
    private int indexOf(byte code) {
        int pos = -1;

        if (code > 0) {
            for (int i = 0; i < alphabet.length; i++) {
                if (alphabet[i] == code) {
                    pos = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < oddBytes.length; i++) {
                if (oddBytes[i] == code) {
                    pos = i;
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * Extract modulo where result is always positive.
     */
    public static int floorMod(int number, int base) {
        // The % operator keeps the dividend's sign, so floorMod(-2, 26) first gets -2 and then
        // adds 26 to give 24.
        int mod = number % base;
        return (mod >= 0) ? mod : (mod + base);
    }

    /**
     * Encryption moves forward by shift and decryption moves back, wrapping within the same table:
     * with 26 entries and shift 3, index 24 encodes to 1 and 1 decodes to 24. An empty table never
     * matches, so floorMod never divides by zero.
     */
    public byte[] transform(byte[] source, boolean isEnc) {
        int alphabetSize = this.alphabet.length;
        int oddSize = this.oddBytes.length;
        byte[] result = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            final int ind = indexOf(source[i]);
            if (ind >= 0) {
                if (isEnc) {
                    if(source[i] > 0) {
                        result[i] = this.alphabet[ floorMod( ind + this.shift, alphabetSize) ];
                    } else {
                        result[i] = this.oddBytes[ floorMod( ind + this.shift, oddSize) ];
                    }
                } else {
                    if(source[i] > 0) {
                        result[i] = this.alphabet[ floorMod( ind - this.shift, alphabetSize) ];
                    } else {
                        result[i] = this.oddBytes[ floorMod( ind - this.shift, oddSize) ];
                    }
                }
            } else {
                result[i] = source[i];
            }
        }

        return result;
    }

    public String encrypt(String text) {
        byte[] original = text.getBytes(Charset.forName("UTF-8"));
        byte[] shifted = this.transform(original, true);
        return new String(shifted, Charset.forName("UTF-8"));
    }

    public String decrypt(String text) {
        byte[] original = text.getBytes(Charset.forName("UTF-8"));
        byte[] shifted = this.transform(original, false);
        return new String(shifted, Charset.forName("UTF-8"));
    }
}
