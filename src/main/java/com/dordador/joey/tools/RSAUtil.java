/*
 * Wraps RSA through the Bouncy Castle provider. It can create a 1024-bit key pair held per
 * instance, rebuild keys from raw modulus and exponent bytes (including those from the native
 * CipherText getters), and encrypt or decrypt byte arrays of any length by cutting them into
 * cipher-sized chunks. Most failures are printed and returned as null rather than thrown, so
 * callers must check for null.
 */
package com.dordador.joey.tools;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSAUtil {
	/**
	 * Null until init succeeds. getRSAPublicKey and getRSAPrivateKey throw NullPointerException if
	 * called before that.
	 */
	private KeyPair keyPair = null;

	/**
	 * Replaces any earlier pair on each call and returns the new one, or null if generation
	 * failed.
	 */
	public KeyPair init() {
		try {
			keyPair = generateKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keyPair;
	}

	private KeyPair generateKeyPair() throws Exception {
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
			keyPairGenerator.initialize(1024, new SecureRandom());
			return keyPairGenerator.genKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static RSAPublicKey generateRSAPublicKey(byte[] modulus, byte[] publicExponent) {
		KeyFactory keyFac = null;
		try {
			keyFac = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			return null;
		}

		// BigInteger reads the bytes as big-endian two's complement, so BigInteger.toByteArray
		// output, as used by getRSAPublicKey, converts back to the same value.
		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(publicExponent));
		try {
			return (RSAPublicKey)keyFac.generatePublic(pubKeySpec);
		} catch (InvalidKeySpecException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the fixed public key from the native getN and getE bytes. getPrivateKeyExist does the
	 * same with getN and getD.
	 */
	public static RSAPublicKey getPublicKeyExist() {
		byte[] modulus = CipherText.getN();
		byte[] publicExponent = CipherText.getE();
		return generateRSAPublicKey(modulus, publicExponent);
	}

	public static RSAPrivateKey getPrivateKeyExist() {
		byte[] modulus = CipherText.getN();
		byte[] privateExponent = CipherText.getD();
		return generateRSAPrivateKey(modulus, privateExponent);
	}

	public static RSAPrivateKey generateRSAPrivateKey(byte[] modulus, byte[] privateExponent) {
		KeyFactory keyFac = null;
		try {
			keyFac = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			return null;
		}

		RSAPrivateKeySpec priKeySpec = new RSAPrivateKeySpec(new BigInteger(modulus), new BigInteger(privateExponent));
		try {
			return (RSAPrivateKey)keyFac.generatePrivate(priKeySpec);
		} catch (InvalidKeySpecException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static byte[] encrypt(Key key, byte[] plainTextData) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
			cipher.init(Cipher.ENCRYPT_MODE, key);
			int blockSize = cipher.getBlockSize();
			int outputSize = cipher.getOutputSize(plainTextData.length);
			// The input is cut into blockSize chunks, rounding up. With a block size of 100 and
			// 250 bytes, 250 % 100 = 50, giving chunks of 100, 100 and 50 bytes. Chunk i is
			// written at offset i * outputSize, so the result is 3 * outputSize bytes. Empty input
			// gives an empty array.
			int leavedSize = plainTextData.length % blockSize;
			int blocksSize = leavedSize != 0 ? plainTextData.length / blockSize + 1 : plainTextData.length / blockSize;
			byte[] newPlainText = new byte[blocksSize * outputSize];
			for (int i = 0; plainTextData.length - i * blockSize > 0; i++) {
				if (plainTextData.length - i * blockSize > blockSize) {
					cipher.doFinal(plainTextData, i * blockSize, blockSize, newPlainText, i * outputSize);
				} else {
					cipher.doFinal(plainTextData, i * blockSize, plainTextData.length - i * blockSize, newPlainText, i * outputSize);
				}
			}
			return newPlainText;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static byte[] decrypt(Key key, byte[] rawData) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
			cipher.init(Cipher.DECRYPT_MODE, key);
			int blockSize = cipher.getBlockSize();
			ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
			// Each doFinal takes exactly blockSize bytes, so rawData must be a whole number of
			// blocks. Otherwise the last call reads past the array, throws, and null is returned.
			for (int i = 0; rawData.length - i * blockSize > 0; i++) {
				bout.write(cipher.doFinal(rawData, i * blockSize, blockSize));
			}
			return bout.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Needs init first. Rebuilds the stored public key through generateRSAPublicKey from its
	 * modulus and exponent bytes; getRSAPrivateKey does the same for the private key.
	 */
	public RSAPublicKey getRSAPublicKey() throws Exception {
		RSAPublicKey generatePublicKey = (RSAPublicKey)keyPair.getPublic();
		return generateRSAPublicKey(generatePublicKey.getModulus().toByteArray(), generatePublicKey.getPublicExponent().toByteArray());
	}

	public RSAPrivateKey getRSAPrivateKey() throws Exception {
		RSAPrivateKey generatePrivateKey = (RSAPrivateKey)keyPair.getPrivate();
		return generateRSAPrivateKey(generatePrivateKey.getModulus().toByteArray(), generatePrivateKey.getPrivateExponent().toByteArray());
	}
}
