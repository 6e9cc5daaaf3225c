/*
 * Checks that SignEnc.SignEncJar writes into a caller's buffer and returns the input length, that
 * inputs one digit apart give different outputs unlike their inputs, that NativeLoader loads
 * libSignEnc.so, and that a buffer one byte short gives a negative result.
 */
package kr.co.elviren.signenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SignEncTest {

    @Test
    public void encryptsIntoTheBufferAndRefusesOneTooSmall() {
        byte[] first = "1234567890".getBytes(), second = "1234567891".getBytes();
        byte[] firstEnc = new byte[32], secondEnc = new byte[32];
        assertEquals(first.length, SignEnc.SignEncJar(first, firstEnc));
        assertEquals(second.length, SignEnc.SignEncJar(second, secondEnc));
        assertTrue(new NativeLoader().load("libSignEnc.so"));
        byte[] firstOut = Arrays.copyOf(firstEnc, first.length), secondOut = Arrays.copyOf(secondEnc, second.length);
        assertFalse(Arrays.equals(first, firstOut));
        assertFalse(Arrays.equals(firstOut, secondOut));
        assertFalse(Arrays.equals(second, secondOut));
        assertTrue(SignEnc.SignEncJar(first, new byte[first.length - 1]) < 0);
    }
}
