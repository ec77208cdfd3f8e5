/*
 * Builds a 16-character key from a shuffled alphanumeric alphabet and encrypts or decrypts byte
 * arrays with AES, using the given bytes directly as the key. The generated key is cached in a
 * static field, so every call after the first returns the same string for the life of the process.
 */
package com.talvaren.lib.utils.crypto;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

   
	private static String cachedRandom = null;
	private static String alphabet = new 
            String("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
	private static int keyLength = 16;
	

	public static String generateRandomKey() {
		
        if (cachedRandom != null) {
            return cachedRandom;
        }
		byte[] ba = alphabet.getBytes();
		SecureRandom rand = new SecureRandom();
		for (int i = 0; i < ba.length; i++) {
			int swap = rand.nextInt(ba.length);
			byte tmp = ba[i];
			ba[i] = ba[swap];
			ba[swap] = tmp;
		}
		// The alphabet has no repeated characters and the loop only swaps them, so the first
		// keyLength (16) characters never repeat.
		cachedRandom = new String(ba, 0, keyLength);
		return cachedRandom;
	}

	
	private static Key toAesKey(byte[] secret) {
		
		return new SecretKeySpec(secret, "AES");
	}

	
	/**
	 * Uses the provider's default transformation for "AES"; decrypt names AES/ECB/PKCS5Padding
	 * explicitly. secret must have a valid AES key length or init throws.
	 */
	public static byte[] encrypt(byte[] cleartext, byte[] secret) throws Exception {
		Key key = toAesKey(secret);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(cleartext);
	}

	
	public static byte[] decrypt(byte[] encrypted, byte[] secret) throws Exception {
		Key key = toAesKey(secret);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(encrypted);
	}
}
