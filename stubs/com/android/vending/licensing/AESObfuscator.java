// Stand-in for the Android Market licensing library's AESObfuscator: AES-GCM with a PBKDF2 key
// made from the package name, the device id and the salt; a random IV is kept before each value.
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;

	private SecretKey mKey;

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
			mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public String obfuscate(String original) {
		try {
			byte[] data = original.getBytes(StandardCharsets.UTF_8);
			// the random IV is the first IV_LENGTH bytes; doFinal writes the rest
			byte[] out = new byte[IV_LENGTH + data.length + 16];
			new SecureRandom().nextBytes(out);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(128, out, 0, IV_LENGTH));
			cipher.doFinal(data, 0, data.length, out, IV_LENGTH);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public String unobfuscate(String obfuscated) {
		try {
			byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// wrong key, altered value or not Base64
			return null;
		}
	}
}
