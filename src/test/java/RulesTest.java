/*
 * Checks the helpers without a window: the 48-byte header and how it cuts names, bit-plane
 * embedding and its capacity, encryption with a given IV, decompression of cut data, and how
 * CryptoUtil splits a path.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import processing.core.PImage;

/**
 * The rules that hiding and revealing rest on.
 */
public class RulesTest {

	@Test
	public void headerRoundTripsAndCutsLongNames() {
		StegHeader header = new StegHeader(3, 1, 640, 480, "photo.png", 1234);
		byte[] bytes = header.toBytes();
		assertEquals(48, bytes.length);
		// A null salt reads the bytes as they stand, which suits toBytes output that was never
		// XORed.
		StegHeader back = new StegHeader(bytes, null);
		assertEquals(3, back.getType());
		assertEquals(1, back.kind);
		assertEquals(640, back.width);
		assertEquals(480, back.height);
		assertEquals("photo.png", back.name);
		assertEquals(1234, back.payloadLength);

		assertEquals(0, new StegHeader(new byte[48], null).getType());
		// Names are cut to 24: with a dot the extension is kept and the base shortened to 19 + 5
		// characters; without one the first 24 characters stay.
		assertEquals("a_very_long_holiday.jpeg", new StegHeader(2, 2, 0, 0, "a_very_long_holiday_photo.jpeg", 0).name);
		assertEquals("a_very_long_file_name_wi", new StegHeader(2, 2, 0, 0, "a_very_long_file_name_without_any_dot", 0).name);
		// 21 chars, 25 bytes in UTF-8
		StegHeader accented = new StegHeader(2, 2, 0, 0, "cr\u00e8me_br\u00fbl\u00e9e_caf\u00e9.txt", 0);
		assertEquals("cr\u00e8me_br\u00fbl\u00e9e_caf.txt", new StegHeader(accented.toBytes(), null).name);
	}

	@Test
	public void embeddingSpansBitPlanesUpToTheCapacity() throws Exception {
		PImage carrier = new PImage(32, 32, PImage.ARGB);
		byte[] salt = CryptoUtil.randomBytes(48);
		byte[] payload = new byte[600]; // bit plane 0 holds 464 bytes after the header
		new Random(1).nextBytes(payload);
		byte[] header = StegHeader.xorBytes(new StegHeader(2, 2, 0, 0, "x", payload.length).toBytes(), salt);
		byte[] bytes = SteganoUtil.imageToBytes(SteganoUtil.embedData(carrier, header, payload, salt));
		byte[][] pair = StegHeader.splitKeyPair(bytes);
		// splitKeyPair returns the salt unchanged as its second part, and the header is decoded
		// with it.
		assertArrayEquals(salt, pair[1]);
		StegHeader back = new StegHeader(pair[0], pair[1]);
		assertEquals("x", back.name);
		// The 600 bytes run past bit plane 0 and must still read back whole.
		assertArrayEquals(payload, SteganoUtil.extractPayloadBytes(bytes, 384, back.payloadLength));

		byte[] full = new byte[2024]; // (32 * 32 * 4 - 48) * 4 / 8
		Arrays.fill(full, (byte) -1);
		// With an empty header and salt, 2024 bytes of ones leave the blank carrier's 4096 bytes
		// all zero. 2023 bytes are embedded and read back from offset 0.
		assertArrayEquals(new byte[4096], SteganoUtil.imageToBytes(SteganoUtil.embedData(carrier, new byte[0], full, new byte[0])));
		byte[] fits = Arrays.copyOf(full, 2023);
		bytes = SteganoUtil.imageToBytes(SteganoUtil.embedData(carrier, new byte[0], fits, new byte[0]));
		assertArrayEquals(fits, SteganoUtil.extractPayloadBytes(bytes, 0, fits.length));
	}

	@Test
	public void encryptionRoundTripsAndAWrongKeyFails() throws Exception {
		byte[] key = CryptoUtil.generateKey();
		byte[] iv = CryptoUtil.randomBytes(16);
		byte[] data = "a secret".getBytes();
		assertArrayEquals(data, CryptoUtil.decryptWithIv(CryptoUtil.encryptWithIv(data, key, iv), key, iv));

		// A fixed key and IV make the outcome the same on every run, so a key differing in one
		// byte must throw every time.
		byte[] sealed = CryptoUtil.encryptWithIv(data, new byte[16], new byte[16]);
		byte[] wrongKey = new byte[16];
		wrongKey[0] = 1;
		try {
			CryptoUtil.decryptWithIv(sealed, wrongKey, new byte[16]);
			fail("decrypted with a wrong key");
		} catch( CryptoException expected ) {
		}
	}

	/**
	 * The timeout fails the test if decompress keeps running on cut input instead of ending.
	 */
	@Test(timeout = 10000)
	public void decompressUndoesCompressAndEndsOnCutData() {
		byte[] data = "again and again and again and again".getBytes();
		byte[] packed = SteganoUtil.compress(data);
		assertTrue(packed.length < data.length);
		assertArrayEquals(data, SteganoUtil.decompress(packed));
		// Half of the packed bytes must decode to a prefix of the original.
		byte[] cut = SteganoUtil.decompress(Arrays.copyOf(packed, packed.length / 2));
		assertArrayEquals(Arrays.copyOf(data, cut.length), cut);
	}

	@Test
	public void pathsSplitIntoFolderBaseNameAndExtension() {
		// The last dot starts the extension, so "x.tar.gz" splits into "x.tar" and ".gz"; with no
		// dot the extension is empty.
		CryptoUtil info = new CryptoUtil("a/x.tar.gz");
		assertEquals("a", info.directory);
		assertEquals("x.tar", info.baseName);
		assertEquals(".gz", info.extension);
		CryptoUtil dotless = new CryptoUtil("a/NOTES");
		assertEquals("NOTES", dotless.baseName);
		assertEquals("", dotless.extension);
	}
}
