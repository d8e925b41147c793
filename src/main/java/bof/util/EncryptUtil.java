package bof.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with the fixed key below, in ECB mode with PKCS5 padding; the cipher text is written in
 * Base64.
 */
public class EncryptUtil {
	/**
	 * DES needs an 8-byte key, and these eight ASCII characters give exactly that.
	 */
	private static final byte[] DES_KEY = "bofrepos".getBytes(StandardCharsets.US_ASCII);

	public static String decryptDES(String cipherText) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
			// Trimming lets surrounding whitespace or line breaks through. Any failure, a null
			// argument included, becomes IllegalArgumentException.
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.trim())),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot decrypt the password", e);
		}
	}
}
