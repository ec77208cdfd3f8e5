/*
 * Plain JUnit checks, without Robolectric, of the crypto helpers that the response envelope
 * depends on: Base64Codec is compared with java.util.Base64, AesCipher keys are checked for
 * format, reuse and round trip, and ResourceUtils is checked for SHA-256 hex and for RSA key
 * parsing and size limits.
 */
package com.talvaren.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.utils.crypto.AesCipher;
import com.talvaren.lib.utils.crypto.base64.Base64Codec;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Random;

public class CryptoTest {

    @Test
    public void base64MatchesTheStandardAndSkipsWhitespace() {
        // A fixed seed keeps the data repeatable, and lengths 0 to 39 cover every padding
        // remainder.
        Random random = new Random(7);
        for (int n = 0; n < 40; n++) {
            byte[] data = new byte[n];
            random.nextBytes(data);
            String text = Base64.getEncoder().encodeToString(data);
            assertEquals(text, Base64Codec.encode(data));
            assertArrayEquals(data, Base64Codec.decode(text.getBytes()));
        }
        assertNull(Base64Codec.encode(null));
        // Spaces, CR and LF are skipped, so the input reads as "Zm8=", which decodes to "fo".
        assertArrayEquals("fo".getBytes(), Base64Codec.decode("Z m\r\n8=\n ".getBytes()));
        // A character outside the alphabet makes decode return null instead of throwing.
        assertNull(Base64Codec.decode("Zm9v!A==".getBytes()));
    }

    @Test
    public void aesKeyIsSixteenAlphabetCharsKeptForTheProcessAndRoundTrips() throws Exception {
        String key = AesCipher.generateRandomKey();
        assertTrue(key, key.matches("[0-9a-zA-Z]{16}"));
        // The second call returns the very same String, so one key serves the whole process.
        assertSame(key, AesCipher.generateRandomKey());
        byte[] secret = key.getBytes();
        byte[] sealed = AesCipher.encrypt("{\"retcode\":0}".getBytes(), secret);
        assertEquals("{\"retcode\":0}", new String(AesCipher.decrypt(sealed, secret)));
    }

    @Test
    public void theSignDigestIsZeroPaddedHex() {
        // The digest contains the bytes 0x01, 0x03 and 0x00, which must print as "01", "03" and
        // "00".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ResourceUtils.sha256Hex("abc"));
    }

    @Test
    public void rsaTakesAnX509KeyAndAtMostKeySizeLessElevenBytes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte blocks. The test expects 117 input bytes (128 less 11) to
        // fit and 118 to return null.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        assertEquals(pair.getPublic(), ResourceUtils.parsePublicKey(pair.getPublic().getEncoded()));
        assertNull(ResourceUtils.parsePublicKey("junk".getBytes()));
        assertEquals(128, ResourceUtils.encryptRsa(pair.getPublic(), new byte[117]).length);
        assertNull(ResourceUtils.encryptRsa(pair.getPublic(), new byte[118]));
        // A null key returns null instead of throwing.
        assertNull(ResourceUtils.encryptRsa(null, new byte[1]));
    }
}
