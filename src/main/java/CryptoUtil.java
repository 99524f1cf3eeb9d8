import java.io.File;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Static helpers for AES/CBC, PBKDF2 key generation, random values and Base64. The instance form
 * only splits a file path into directory, base name and extension.
 */
public class CryptoUtil
{
	// Crypto variables
	private static final int iterationCount = 13254;
	private static final String keyAlgorithm = "AES";
	private static final String kdfAlgorithm = "PBKDF2WithHmacSHA1";
	private static final String cipherTransform = "AES/CBC/PKCS5Padding";
	private static final String randomAlgorithm = "SHA1PRNG";
	/**
	 * generateKey draws a passphrase of passphraseSize to 2 * passphraseSize characters, so 32 to
	 * 64, because randomInt returns 0..max inclusive.
	 */
	private static final int passphraseSize = 32; // base length of the random passphrase
	private static final int saltSize = 32; // bytes length of the salt
	/**
	 * 128 bits gives a 16-byte key, so the cipher runs as AES-128.
	 */
	private static final int derivedKeyBits = 128; // bits of derived key
	static private int ivLength = 16; // bytes length of IV
	
	public String directory;
	public String baseName;
	public String extension;

	public CryptoUtil() {}
	
	/**
	 * A null input returns null instead of throwing.
	 */
	public static byte[] decodeBase64(String input)
	{
		byte[] result = null;
		if (input != null)
		{
			result = DatatypeConverter.parseBase64Binary(input);
		}
		return (result);
	}

	/**
	 * Big-endian: {0x00, 0x00, 0x01, 0xFF} gives 511. The 0xFF masks stop a negative byte from
	 * sign-extending over the higher bytes. Any length other than 4 returns 0.
	 */
	private static int bytesToInt(byte[] bytes)
	{
		int ret = 0;
		if (bytes.length == 4)
		{
			int b1 = (0xFF & bytes[0]) << 24;
			int b2 = (0xFF & bytes[1]) << 16;
			int b3 = (0xFF & bytes[2]) << 8;
			int b4 = (0xFF & bytes[3]);
			ret = b1 | b2 | b3 | b4;
		}
		return ret;
	}

	/**
	 * Any provider, key or padding failure is rethrown as CryptoException with the original cause.
	 */
	private static byte[] decrypt(byte[] ciphertext, byte[] keyBytes) throws CryptoException
	{
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, keyAlgorithm);
			Cipher cipher = Cipher.getInstance(cipherTransform);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] cleartext = cipher.doFinal(ciphertext);
			return (cleartext);
		}
		catch (Exception e)
		{
			throw new CryptoException("Unable to decrypt data", e);
		}
	}

	/**
	 * ivBytes must be the 16-byte IV used at encryption and keyBytes 16, 24 or 32 bytes. A wrong
	 * key or IV usually surfaces as a padding failure wrapped in CryptoException.
	 */
	public static byte[] decryptWithIv(byte[] ciphertext, byte[] keyBytes, byte[] ivBytes) throws CryptoException
	{
		try
		{
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, keyAlgorithm);
			Cipher cipher = Cipher.getInstance(cipherTransform);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			byte[] cleartext = cipher.doFinal(ciphertext);
			return cleartext;
		}
		catch (Exception e)
		{
			throw new CryptoException("Unable to decrypt data", e);
		}
	}

	private static byte[] encrypt(byte[] cleartext, byte[] keyBytes) throws CryptoException
	{
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, keyAlgorithm);
			Cipher cipher = Cipher.getInstance(cipherTransform);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encrypted = cipher.doFinal(cleartext);
			return (encrypted);
		}
		catch (Exception e)
		{
			throw new CryptoException("Unable to encrypt data", e);
		}
	}

	/**
	 * PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of cleartext give 32 bytes and exactly
	 * 16 also give 32.
	 */
	public static byte[] encryptWithIv(byte[] cleartext, byte[] keyBytes, byte[] ivBytes) throws CryptoException
	{
	   try
	   {
	       IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
	       SecretKeySpec keySpec = new SecretKeySpec(keyBytes, keyAlgorithm);
	       
	       Cipher cipher = Cipher.getInstance(cipherTransform);
	       cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
	       byte[] encrypted = cipher.doFinal(cleartext);
	       return (encrypted);
	   }
	   catch (Exception e)
	   {
	       throw new CryptoException("Unable to encrypt data", e);
	   }
	}

	/**
	 * generates a key from a random passphrase and a salt using the password based key derivation function 2.
	 */
	public static byte[] generateKey() throws CryptoException
	{
		// randomInt ignores its min, so this is passphraseSize plus 0..passphraseSize.
		int passphraseLength = (passphraseSize + randomInt(0, passphraseSize));
		try
		{
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(kdfAlgorithm);
			// The passphrase and salt are not kept, so this key cannot be derived again; callers
			// must store the returned 16 bytes.
			KeySpec keyspec = new PBEKeySpec(SteganoUtil.randomString(passphraseLength).toCharArray(), randomBytes(saltSize), iterationCount, derivedKeyBits);
			SecretKey secretKey = keyFactory.generateSecret(keyspec);
			return (secretKey.getEncoded());
		}
		catch (Exception e)
		{
			throw new CryptoException("Unable to generate key", e);
		}
	}

	/**
	 * A negative size throws NegativeArraySizeException before the try. A missing SHA1PRNG
	 * provider becomes CryptoException. Each call creates a new generator.
	 */
	public static byte[] randomBytes(int size) throws CryptoException
	{
		byte[] bytes = new byte[size];
		try
		{
			SecureRandom random = SecureRandom.getInstance(randomAlgorithm);
			random.nextBytes(bytes);
		}
		catch (Exception e)
		{
			throw new CryptoException("Unable to generate random bytes", e);
		}
		return (bytes);
	}

	/**
	 * Returns a uniform value in 0..max by rejection sampling, and 0 when max <= 0. For max 32:
	 * RANGE 33, MASK = ceil(log2 33) = 6, so the top 6 bits give 0..63 and values of 33 or more
	 * are drawn again.
	 */
	public static int randomInt(int min, int max)
	{
		int ret = 0;
		if (max > 0)
		{
			int RANGE = max + 1;
			int MASK = (int) Math.ceil(Math.log(RANGE) / Math.log(2));
			byte[] bytes;
			try
			{
				while (true)
				{
					bytes = randomBytes(4);
					// The unsigned shift keeps the result non-negative. MASK is at least 1 because
					// RANGE is at least 2.
					ret = bytesToInt(bytes) >>> (32 - MASK);
					if (ret < RANGE)
					{
						break;
					}
				}
				// min is not added to the result
			}
			catch (CryptoException e)
			{
				e.printStackTrace();
				// A failed draw is reported as 0, a valid in-range value, so callers cannot tell
				// it apart.
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * A null input returns null.
	 */
	public static String encodeBase64(byte[] input)
	{
		String result = null;
		if (input != null)
		{
			result = DatatypeConverter.printBase64Binary(input);
		}
		return (result);
	}

	/**
	 * "a/b.png" gives directory "a", base "b" and extension ".png"; "x.tar.gz" gives base "x.tar"
	 * and extension ".gz". A name without a dot has an empty extension and keeps its whole name as
	 * base name.
	 */
	public CryptoUtil(String inputFile)
	{
		// use a File as ADT for parsing
		File file = new File(inputFile);
		baseName = file.getName();
		directory = file.getParent();
		if (directory == null)
			directory = "";
		int extStart = baseName.lastIndexOf('.');
		if (extStart < 0)
			extStart = baseName.length();
		extension = baseName.substring(extStart, baseName.length());
		baseName = baseName.substring(0, extStart);
	}
}
