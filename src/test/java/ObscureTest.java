/*
 * Runs the Obscure sketch in a real window once for the whole class and drives it end to end,
 * calling its dropEvent directly with files written to a fresh temporary folder for each test.
 * Tests read the sketch's private state by reflection and check the files it writes in the
 * obscured, unobscured and carriers folders beside each dropped file. All tests share the one
 * sketch, so every drop first waits out the gap between batches. The start-up state is captured
 * before any test drops a file.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import sojamo.drop.DropEvent;

/**
 * Starts the sketch once as main does and drives it as the drop handler does, one test a job.
 */
public class ObscureTest {

	/**
	 * Shared by every test, and JUnit fixes no test order, so no check may depend on which test
	 * ran before.
	 */
	static Obscure sketch;
	/**
	 * Read once in start, before any drop, so a test that runs later can still compare against the
	 * first screen.
	 */
	static String startStatus;
	static boolean startPanelEmpty;

	/**
	 * A new temporary root for each test, so the obscured and unobscured folders one test creates
	 * are not seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Waits until two frames have been drawn, so setup has run and the window exists before the
	 * start state is read; the wait has no time limit.
	 */
	@BeforeClass
	public static void start() throws Exception {
		sketch = new Obscure();
		PApplet.runSketch(new String[]{ "Obscure" }, sketch);
		while( sketch.frameCount < 2 ) Thread.sleep(50);
		startStatus = (String) field("statusText");
		startPanelEmpty = field("carrierImage") == null && field("displayImage") == null;
	}

	/**
	 * Reads a private field of the sketch through reflection; a misspelled name fails with
	 * NoSuchFieldException.
	 */
	static Object field(String name) throws Exception {
		Field field = Obscure.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(sketch);
	}

	/** Drops the files together, after the two seconds that part one batch from the next. */
	static void drop(File... files) throws Exception {
		// 2100 ms is just over the two-second gap, so these files form a new batch rather than
		// joining the previous test's. Events are handed over on the test thread, and callers read
		// the results as soon as this returns.
		Thread.sleep(2100);
		for( File file: files ) sketch.dropEvent(new DropEvent(file));
	}

	File write(String name, byte[] bytes) throws Exception {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * Seeded by the length, so the same length always gives the same bytes and a failing test
	 * repeats exactly.
	 */
	static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		new Random(length).nextBytes(bytes);
		return bytes;
	}

	/** The one file in folder whose name ends with suffix. */
	static File only(File folder, String suffix) {
		// listFiles gives null for a missing folder, which the assertNotNull reports; otherwise
		// exactly one name must match.
		File[] files = folder.listFiles((dir, name) -> name.endsWith(suffix));
		assertNotNull(folder + " is missing", files);
		assertEquals(1, files.length);
		return files[0];
	}

	/** Hides file and returns its carrier image in obscured/. */
	File hide(File file) throws Exception {
		drop(file);
		return only(new File(file.getParentFile(), "obscured"), ".png");
	}

	/** Reveals image and returns its bytes saved as name in unobscured/. */
	static byte[] reveal(File image, String name) throws Exception {
		drop(image);
		return Files.readAllBytes(new File(image.getParentFile(), "unobscured/" + name).toPath());
	}

	static String status() throws Exception {
		return (String) field("statusText");
	}

	@Test
	public void startShowsTheInstructionsAndFollowsTheWindowSize() throws Exception {
		// The window may not be made smaller than the starting 970 by 600.
		Frame frame = sketch.frame;
		assertEquals("Obscure", frame.getTitle());
		assertEquals(970, sketch.width);
		assertEquals(600, sketch.height);
		assertEquals(new java.awt.Dimension(970, 600), frame.getMinimumSize());
		assertTrue(startStatus.startsWith("Drop a file here"));
		assertTrue(startPanelEmpty);

		int carrierWidth = (Integer) field("carrierWidth");
		// Widening the frame by 200 pixels must widen the carrier panel by more than 100; the loop
		// polls up to 100 times 50 ms, about five seconds, for the draw thread to react.
		frame.setSize(frame.getWidth() + 200, frame.getHeight());
		for( int i = 0; i < 100 && carrierWidth == (Integer) field("carrierWidth"); i++ ) Thread.sleep(50);
		assertTrue((Integer) field("carrierWidth") > carrierWidth + 100);
	}

	@Test
	public void hideSavesACarrierImage() throws Exception {
		File image = hide(write("notes.txt", "a note".getBytes()));
		// A 24-character name plus ".png".
		assertEquals(24 + 4, image.getName().length());
		assertTrue(status().startsWith("The file notes.txt was saved as a payload hidden in the carrier image: 'obscured/" + image.getName() + "'"));
		// After hiding, the panel shows the file icon as its display image and keeps the carrier.
		assertSame(field("fileIcon"), field("displayImage"));
		assertNotNull(field("carrierImage"));
	}

	@Test
	public void hideInOwnCarrierUsesItOnce() throws Exception {
		// A half-transparent carrier placed in carriers/; after one use it must have moved to
		// carriers/used.
		PImage own = sketch.createImage(300, 200, PApplet.ARGB);
		Arrays.fill(own.pixels, 0x80406080);
		own.save(tmp.getRoot() + "/carriers/own.png");
		byte[] data = "a note".getBytes();

		File image = hide(write("data.bin", data));
		assertTrue(new File(tmp.getRoot(), "carriers/used/own.png").exists());
		assertFalse(new File(tmp.getRoot(), "carriers/own.png").exists());
		PImage carrier = sketch.loadImage(image.getPath());
		// The mask keeps the upper four bits of each channel, so low bits changed by embedding do
		// not matter: RGB 40 60 80 come from the own carrier, and the alpha's upper bits read F
		// where the carrier had 8.
		assertEquals(0xF0406080, carrier.pixels[carrier.pixels.length - 1] & 0xF0F0F0F0);
		assertArrayEquals(data, reveal(image, "data.bin"));
	}

	/**
	 * Loaded by the sketch from a jar in generators/; its opaque single-colour image lets the test
	 * recognise the carrier it made.
	 */
	public static class Generator {
		public PImage generateImage(int width, int height) {
			PImage image = new PImage(width, height, PApplet.ARGB);
			Arrays.fill(image.pixels, 0xFF336699);
			return image;
		}
	}

	/**
	 * Empty class packed into the jar with Generator, so the jar holds more than one class.
	 */
	public static class Helper {
	}

	@Test
	public void hideWithGeneratorUsesItsImage() throws Exception {
		File jar = new File(tmp.newFolder("generators"), "generator.jar");
		try( JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)) ) {
			// Nested classes compile to Outer$Inner.class files, and getResourceAsStream finds
			// these names beside this test's class file.
			for( String name: new String[]{ "ObscureTest$Generator.class", "ObscureTest$Helper.class" } ) {
				out.putNextEntry(new JarEntry(name));
				out.write(getClass().getResourceAsStream(name).readAllBytes());
			}
		}
		File image = hide(write("notes.txt", "a note".getBytes()));
		PImage carrier = sketch.loadImage(image.getPath());
		// The test expects the last pixel to keep the generator's exact colour, which holds while
		// the small payload does not reach it.
		assertEquals(0xFF336699, carrier.pixels[carrier.pixels.length - 1]);
	}

	@Test
	public void hideEncryptedWithAGivenKey() throws Exception {
		// A Base64 key in key/ beside the file is used for encryption; it is not copied to
		// obscured, which must hold only the image.
		byte[] key = CryptoUtil.encodeBase64(CryptoUtil.generateKey()).getBytes();
		write("key/mine.key", key);
		byte[] data = "a secret".getBytes();
		File image = hide(write("secret.txt", data));
		assertTrue(status().startsWith("The file secret.txt was ENCRYPTED and saved"));
		assertFalse(status().contains(".key"));
		assertEquals(1, image.getParentFile().list().length);
		// To reveal, the same key must sit in key/ beside the carrier image.
		write("obscured/key/mine.key", key);
		assertArrayEquals(data, reveal(image, "secret.txt"));

		// A 10-byte key: hiding must fail with the encryption message and create no obscured
		// folder.
		write("bad/key/short.key", CryptoUtil.encodeBase64(new byte[10]).getBytes());
		drop(write("bad/secret.txt", data));
		assertTrue(status().startsWith("Sorry, there was a problem encrypting this file."));
		assertFalse(new File(tmp.getRoot(), "bad/obscured").exists());
	}

	@Test
	public void hideEncryptedWithANewKeySavesTheKey() throws Exception {
		// An empty key folder leads to a fresh key, saved beside the carrier with the same base
		// name and ".key".
		tmp.newFolder("key");
		byte[] data = "a secret".getBytes();
		File image = hide(write("secret.txt", data));
		String keyName = image.getName().replace(".png", ".key");
		assertTrue(new File(image.getParentFile(), keyName).exists());
		assertTrue(status().contains("ENCRYPTED"));
		assertTrue(status().contains("The key was saved in 'obscured/" + keyName + "'."));
		assertArrayEquals(data, reveal(image, "secret.txt"));
	}

	/** An image made as the program's reveal reads it, with a payload of kind 0 (text) or 1 (image). */
	File embed(String imageName, int kind, int width, int height, String payloadName, byte[] bytes) throws Exception {
		// Builds a carrier straight from the helpers: a 48-byte random salt, the compressed
		// payload and a 48-byte header XORed with the salt, all embedded in a 64 by 64 grey image.
		byte[] salt = CryptoUtil.randomBytes(48);
		byte[] payload = SteganoUtil.compress(bytes);
		byte[] header = StegHeader.xorBytes(new StegHeader(2, kind, width, height, payloadName, payload.length).toBytes(), salt);
		PImage carrier = sketch.createImage(64, 64, PApplet.ARGB);
		Arrays.fill(carrier.pixels, 0xFF808080);
		File file = new File(tmp.getRoot(), imageName);
		SteganoUtil.embedData(carrier, header, payload, salt).save(file.getPath());
		return file;
	}

	@Test
	public void revealGivesBackFilesTextAndImages() throws Exception {
		byte[] data = randomBytes(500);
		// A dotless name, so reveal must save it with no extension added.
		File image = hide(write("NOTES", data));
		assertArrayEquals(data, reveal(image, "NOTES"));
		assertEquals("The file " + image.getName() + " contained a hidden payload.\nThe file was saved to: 'unobscured/NOTES'.", status().split("\n\n")[0]);

		// Kind 0 is saved with ".txt" appended and a final newline added, while displayText keeps
		// the text as it was embedded.
		File text = embed("text.png", 0, 0, 0, "greeting", "hello\nworld".getBytes());
		assertEquals("hello\nworld\n", new String(reveal(text, "greeting.txt")));
		assertEquals("hello\nworld", field("displayText"));

		PImage picture = sketch.createImage(3, 2, PApplet.ARGB);
		picture.pixels = new int[]{ 0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF123456, 0xFFFFFFFF };
		// Kind 1 must come back as a 3 by 2 image, saved as picture.png and shown with the same
		// pixels.
		drop(embed("picture.png", 1, 3, 2, "picture", SteganoUtil.imageToBytes(picture)));
		PImage back = sketch.loadImage(tmp.getRoot() + "/unobscured/picture.png");
		assertArrayEquals(picture.pixels, back.pixels);
		assertArrayEquals(picture.pixels, ((PImage) field("displayImage")).pixels);
	}

	@Test
	public void revealEncryptedNeedsItsKey() throws Exception {
		tmp.newFolder("key");
		File image = hide(write("secret.txt", "a secret".getBytes()));
		// The new key lies beside the carrier with the same base name; deleting it leaves reveal
		// with no key.
		File keyFile = new File(image.getPath().replace(".png", ".key"));
		assertTrue(keyFile.delete());
		drop(image);
		assertTrue(status().contains("has an encrypted payload but it cannot be decrypted because no key was found."));

		// A wrong key that the cipher rejects; one in about 256 would unpad by chance.
		byte[] bytes = SteganoUtil.imageToBytes(sketch.loadImage(image.getPath()));
		byte[][] pair = StegHeader.splitKeyPair(bytes);
		// The header and salt are split off and the payload is read from offset 384, as RulesTest
		// does; the IV is the salt's first 16 bytes.
		byte[] payload = SteganoUtil.extractPayloadBytes(bytes, 384, new StegHeader(pair[0], pair[1]).payloadLength);
		byte[] wrongKey = null;
		// Draws keys until one makes the cipher throw, so the reveal below is certain to fail
		// rather than to produce wrong output.
		for( boolean decrypts = true; decrypts; ) {
			wrongKey = CryptoUtil.generateKey();
			try {
				CryptoUtil.decryptWithIv(payload, wrongKey, StegHeader.firstBlock(pair[1], 16));
			} catch( CryptoException e ) {
				decrypts = false;
			}
		}
		write("obscured/" + keyFile.getName(), CryptoUtil.encodeBase64(wrongKey).getBytes());
		drop(image);
		assertTrue(status().contains("has an encrypted payload but there was a problem with decryption"));
		// A failed decryption must write nothing to unobscured.
		assertFalse(new File(image.getParentFile(), "unobscured").exists());
	}

	@Test
	public void severalFilesGetOneSummary() throws Exception {
		File image = hide(write("first.txt", "one".getBytes()));
		File second = write("obscured/second.txt", "two".getBytes());
		// Both files in one batch: the carrier is revealed and second.txt hidden, and the status
		// sums up both under one heading.
		drop(image, second);
		String status = status();
		assertTrue(status.startsWith("Multiple files processed:"));
		assertTrue(status.contains("\n\nsecond.txt\n... saved to carrier images in the folder 'obscured'."));
		assertTrue(status.contains("\n\n" + image.getName() + "\n... payloads saved in the folder 'unobscured'."));
		assertTrue(new File(image.getParentFile(), "unobscured/first.txt").exists());
		// second.txt sits inside obscured, so its carrier goes to obscured/obscured and the first
		// carrier stays the only png here.
		only(new File(image.getParentFile(), "obscured"), ".png");
	}

	@Test
	public void tooBigFilesAreRefused() throws Exception {
		File big = new File(tmp.getRoot(), "big.bin");
		try( RandomAccessFile file = new RandomAccessFile(big, "rw") ) {
			// setLength makes a 5,300,000-byte file without writing data, and it must be refused.
			file.setLength(5300000);
		}
		drop(big);
		assertTrue(status().startsWith("Sorry, that file is too big"));
		// Seeded random data hardly compresses, and 4,500,000 bytes of it must be refused as well.
		drop(write("dense.bin", randomBytes(4500000)));
		assertTrue(status().startsWith("Sorry, that file is too big"));
		assertFalse(new File(tmp.getRoot(), "obscured").exists());
	}

	@Test
	public void spaceResetsTheWindow() throws Exception {
		drop(write("notes.txt", "a note".getBytes()));
		assertNotEquals(startStatus, status());
		// Posts a space key press to the sketch's event queue; it is handled on the draw thread,
		// hence the poll of about five seconds.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, ' ', ' '));
		for( int i = 0; i < 100 && !startStatus.equals(status()); i++ ) Thread.sleep(50);
		assertEquals(startStatus, status());
		assertNull(field("displayImage"));
		assertNull(field("carrierImage"));
	}
}
