package de.evbenia.license.service;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, AES encryption and the hardware id used to bind a licence to a machine.
 * Checked exceptions of the JCA are rethrown unchecked.
 */
public class SecurityUtils {

	/**
	 * @return the SHA-512 hash of the UTF-8 bytes of <code>text</code> as lowercase hex
	 */
	public static String SHA512(String text) {
		return hash("SHA-512", text);
	}

	/**
	 * @return the MD5 hash of the UTF-8 bytes of <code>text</code> as lowercase hex
	 */
	public static String MD5(String text) {
		return hash("MD5", text);
	}

	private static String hash(String algorithm, String text) {
		try {
			return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Encrypts with AES-128; the UTF-8 bytes of the 16-character <code>key</code> are the key.
	 * 
	 * @return the cipher text as Base64
	 */
	public static String encryptAES(String plain, String key) {
		return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, plain.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Reverses {@link #encryptAES(String, String)}.
	 * 
	 * @throws IllegalArgumentException if the key does not fit or the text is no such cipher text
	 */
	public static String decryptAES(String base64, String key) {
		return new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	private static byte[] aes(int mode, String key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return an id stable for this machine: os name and architecture plus the sorted hardware addresses
	 *         of the network interfaces (the host name when none is readable)
	 */
	public static String getHardwareId() {
		TreeSet<String> macs = new TreeSet<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if ((mac != null) && (mac.length > 0)) {
					macs.add(hex(mac));
				}
			}
		} catch (SocketException e) {
			// use the fallback
		}
		if (macs.isEmpty()) {
			try {
				macs.add(InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException e) {
				macs.add("unknown");
			}
		}
		return System.getProperty("os.name") + "/" + System.getProperty("os.arch") + "/" + String.join("-", macs);
	}
}
