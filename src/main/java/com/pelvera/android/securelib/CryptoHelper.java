package com.pelvera.android.securelib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers of the secure JSON protocol: PBKDF2 key derivation, AES/CBC/PKCS5 encryption and
 * random values.
 */
public class CryptoHelper {
	private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	private CryptoHelper() {
	}

	public static byte[] generateRandomByteArray(int nLength) {
		byte[] data = new byte[nLength];
		random.nextBytes(data);
		return data;
	}

	/**
	 * Random letters and digits.
	 */
	public static String generateRandomPassword(int nLength) {
		StringBuilder sb = new StringBuilder(nLength);
		for (int i = 0; i < nLength; i++) {
			sb.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * PBKDF2 (HMAC-SHA1) AES key of nKeyLength bits.
	 */
	public static SecretKeySpec deriveKey(String sPassword, byte[] salt, int nIterations, int nKeyLength)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec keySpec = new PBEKeySpec(sPassword == null ? new char[0] : sPassword.toCharArray(), salt, nIterations, nKeyLength);
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
			byte[] key = factory.generateSecret(keySpec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} finally {
			keySpec.clearPassword();
		}
	}

	public static byte[] encryptAesData(byte[] data, SecretKeySpec key, byte[] iv)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	public static byte[] decryptAesData(byte[] data, SecretKeySpec key, byte[] iv)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
