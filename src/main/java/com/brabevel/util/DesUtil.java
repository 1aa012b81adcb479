/*
 * Encrypts and decrypts files and strings, and computes MD5 hex digests. The file methods stream
 * through a Cipher in fixed-size chunks. DES/CBC takes its key and IV from the bytes of the key
 * constant, while decryptAES uses the AES transform with generateKey() and stores its IV in the
 * shared static iv field. String encryption runs AES on the content's default-charset bytes and
 * returns lowercase hex from byte2hex, and decryptK1 reverses it by parsing hex pairs. encryptK2
 * picks a key from a task id through generateKey(int), and md5 hashes through MD5Encode and
 * HexEncode.
 */
package com.brabevel.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {
	/**
	 * Transform shared by every AES string and file method.
	 */
	private static final String ALGO = "AES/ECB/PKCS7Padding";    //算法/模式/补码方式

	/**
	 * Written by decryptAES on each call; no other method reads it.
	 */
	private static IvParameterSpec iv;

	public static final String key = "REPLACE_WITH_KEY";//密钥

	public static final String ANDROID_KEY = "00000000000000000000000000000000";

	/**
	 * NoPadding means the DES file methods treat the data as raw 8-byte blocks, with no padding
	 * added or removed.
	 */
	public static final String ALGORITHM_DES = "DES/CBC/NoPadding";

	/**
	 * 加密文件
	 *
	 * @param file
	 * @param dest
	 * @throws Exception
	 */
	public void encryptFile(String file, String dest) throws Exception {
		// DESKeySpec takes the first 8 bytes of the key constant's default-charset bytes.
		DESKeySpec dks = new DESKeySpec(key.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		Key secretKey = keyFactory.generateSecret(dks);

		Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
		IvParameterSpec iv = new IvParameterSpec(key.getBytes());
		AlgorithmParameterSpec paramSpec = iv;
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);

		InputStream is = null;
		OutputStream out = null;
		CipherInputStream cis = null;
		try {
			is = new FileInputStream(file);
			out = new FileOutputStream(dest);
			cis = new CipherInputStream(is, cipher);
			// The read side is the cipher stream, so bytes arrive already encrypted. The loop
			// stops when read returns 0 or -1.
			byte[] buffer = new byte[1024];
			int r;
			while ((r = cis.read(buffer)) > 0) {
				out.write(buffer, 0, r);
			}

		} catch (Exception e) {
			// Copy errors are printed and swallowed, while key and cipher setup errors above reach
			// the caller.
			e.printStackTrace();
		} finally {
			if (cis != null) {
				cis.close();
			}
			if (out != null) {
				out.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	public void decryptFile(String file, String dest) throws Exception {

		DESKeySpec dks = new DESKeySpec(key.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		Key secretKey = keyFactory.generateSecret(dks);

		Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
		IvParameterSpec iv = new IvParameterSpec(key.getBytes());
		AlgorithmParameterSpec paramSpec = iv;
		cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

		InputStream is = null;
		OutputStream out = null;
		CipherOutputStream cis = null;
		try {
			is = new FileInputStream(file);
			out = new FileOutputStream(dest);
			// Decryption happens on the write side. Closing cis runs the final cipher step and
			// flushes the last block into out, so it must close before out.
			cis = new CipherOutputStream(out, cipher);
			byte[] buffer = new byte[1024];
			int r;
			while ((r = is.read(buffer)) >= 0) {
				cis.write(buffer, 0, r);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cis != null) {
				cis.close();
			}
			if (out != null) {
				out.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	public static String encryptK1(String content) {
		try {
			return encryptAES(content,generateKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String encryptK2(long lastTaskId) {
		try {
			// Encrypts ANDROID_KEY as the content, with the key chosen by lastTaskId.
			return encryptK2(lastTaskId,ANDROID_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String encryptK2(long lastTaskId, String content) {
		try {
			// lastTaskId % 5 picks the key. 12 gives case 2, 10 gives 0 and so the default, and a
			// negative id such as -3 gives a negative remainder, which also reaches the default.
			return encryptAES(content,generateKey((int)(lastTaskId % 5)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String encryptAES(String content, Key key) {
		try {
			Cipher cipher = Cipher.getInstance(ALGO);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// getBytes uses the platform default charset, so decryption must decode with the same
			// charset.
			byte[] result = cipher.doFinal(content.getBytes());

			String finalStr = "";
			finalStr += byte2hex(result);
			return finalStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String decryptK1(String content) {
		String decryptedContent = "";
		try {
			Cipher cipher = Cipher.getInstance(ALGO);
			cipher.init(Cipher.DECRYPT_MODE, generateKey());
			// Each pair of hex characters becomes one byte: "0aff" gives 0x0a and (byte) 0xff,
			// which is -1. Odd-length or non-hex input throws inside the try, and the method then
			// returns the empty string, where the encrypt methods return null.
			String[] inputArray = new String[content.length() / 2];
			byte[] bytes = new byte[content.length() / 2];
			for (int i = 0; i < content.length(); i = i + 2) {
				inputArray[i / 2] = content.substring(i, i + 2);
				bytes[i / 2] = (byte) Integer.parseInt(inputArray[i / 2], 16);
			}
			byte[] result = cipher.doFinal(bytes);
			decryptedContent = new String(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedContent;
	}

	public static void decryptAES(String file, String dest) throws Exception {
		// Must run before the local Key declaration below, which shadows the key constant for the
		// rest of the method.
		iv = new IvParameterSpec(key.getBytes("UTF-8"));

		Key key = generateKey();
		Cipher cipher = Cipher.getInstance(ALGO);
		cipher.init(Cipher.DECRYPT_MODE, key,iv);
		InputStream is = null;
		OutputStream out = null;
		CipherOutputStream cis = null;
		try {
			is = new FileInputStream(file);
			out = new FileOutputStream(dest);
			cis = new CipherOutputStream(out, cipher);
			byte[]buffer = new byte[4096];
			int r;
			while ((r = is.read(buffer)) >= 0) {
				cis.write(buffer, 0, r);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cis != null) {
				cis.close();
			}
			if (out != null) {
				out.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	private static Key generateKey() throws Exception {
		// 32-byte AES key; supply the real key bytes here
		byte[] keyValue = new byte[32];
		// 32 key bytes make an AES-256 key.
		Key key = new SecretKeySpec(keyValue, "AES");
		return key;
	}

	/**
	 * Selects one of five 32-byte AES key variants.
	 */
	public static Key generateKey(int which) throws Exception {
		byte[] keyValue;
		// Cases 1–4 build their own arrays; 0 and any other value share the default.
		switch (which) {
			case 1:
				keyValue = new byte[32];
				break;
			case 2:
				keyValue = new byte[32];
				break;
			case 3:
				keyValue = new byte[32];
				break;
			case 4:
				keyValue = new byte[32];
				break;
			default:
				keyValue = new byte[32];
				break;
		}
		Key key = new SecretKeySpec(keyValue, "AES");
		return key;
	}

	/**
	 * md5加密
	 * @param s 需要加密的字符串
	 * @return 加密后的密码
	 */
	public static String md5(String s) {

		// Uses the default charset and returns 32 lowercase hex characters.
		String md5Encode = MD5Encode(s.getBytes());
		return md5Encode;
	}

	public static String MD5Encode(byte[] toencode) {
		String resultString;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(toencode);
			resultString = HexEncode(md.digest());
			return resultString;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable, so callers get an empty string.
		return "";

	}

	public static String HexEncode(byte[] toencode) {
		StringBuilder hex = new StringBuilder(toencode.length * 2);

		for (byte b : toencode) {
			// High nibble, then low nibble, each 0–15, so every byte gives exactly two characters:
			// 0x0A gives "0" then "a".
			hex.append(Integer.toHexString((b & 0xf0) >>> 4));
			hex.append(Integer.toHexString(b & 0x0f));
		}
		return hex.toString().toLowerCase();

	}

	private static String byte2hex(byte[] b) {
		String stmp = "";

		StringBuilder hs = new StringBuilder();
		for (int n = 0; b != null && n < b.length; n++) {
			// The 0xFF mask turns negative bytes into 128–255, so -1 gives "ff". Single digits get
			// a leading zero, so 5 gives "05". A null array yields the empty string.
			stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1) {
				hs.append('0');
			}
			hs.append(stmp);
		}
		return hs.toString();
	}
}
