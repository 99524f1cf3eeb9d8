import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Serialized layout from toBytes: magic 4, kind 4, width 4, height 4, nameLength 4, name padded to
 * 24, payloadLength 4, so 48 bytes, equal to defaultLength.
 */
public final class StegHeader
{
	private byte[] magic; 
	public int kind;
	public int width;
	public int height;
	private int nameLength;
	public String name;
	public int payloadLength;
	public byte[] key;
	
	/**
	 * The magic encodes the fileType: 1 plain, 2 zip, 3 encrypted. getType maps it back.
	 */
	private static final byte[] magicPlain = {'S','T','E','G'};
	private static final byte[] magicZip = {'S','T','E','Z'};
	private static final byte[] magicEncrypted = {'S','T','E','C'};
	
	private static final int typeNone = 0;
	private static final int typeRaw = 1;
	private static int typeCompressed = 1;
	private static int typeEncrypted = 2;
	private static int typeBoth = 3;
	private static int defaultLength = 48; // in bytes
	
	private static final int nameFieldSize = 24;
	
	private StegHeader(int kind, int w, int h, String name, int payloadLength)
	{
		// file type 2 selects the STEZ magic
		this(2, kind, w, h, name, payloadLength);
	}
	
	public StegHeader(int fileType, int kind, int w, int h, String name, int payloadLength)
	{
		this(fileType, kind, w, h, name, payloadLength, null);
	}
	
	private StegHeader(int fileType, int kind, int w, int h, String name, int payloadLength, byte[] key)
	{
		// Any other fileType leaves magic null. getType then returns typeNone, and toBytes throws
		// in concat.
		switch(fileType)
		{
		case 1:
			magic = magicPlain;
			break;
		case 2:
			magic = magicZip;
			break;
		case 3:
			magic = magicEncrypted;
			break;
		}
		this.kind = kind;
		this.width = w;
		this.height = h;
		this.name = name;
		// Lengths count the bytes of the platform charset. "a_very_long_holiday_photo.jpeg" (30)
		// keeps its first 19 chars plus ".jpeg" = 24. A long name without a dot has an empty
		// extension and keeps its first 24 bytes; an extension longer than 24 bytes still makes
		// substring throw.
		if (this.name.getBytes().length > nameFieldSize)
		{
		    // smartly truncate the string if it's too long
		    int extStart = this.name.lastIndexOf('.');
		    if (extStart < 0)
		        extStart = this.name.length();
		    String ext = this.name.substring(extStart, this.name.length());
		    String base = this.name.substring(0, extStart);
		    while ((base + ext).getBytes().length > nameFieldSize)
		        base = base.substring(0, base.length() - 1);
		    this.name = base + ext;
		}
		this.nameLength = this.name.length();
		this.payloadLength = payloadLength;
		this.key = null;
	}
	
	/**
	 * Reads one bit per carrier byte from bit 0: magic at bytes 0-31, ints at 32, 64, 96 and 128,
	 * name at 160, and payloadLength at 352 (160 + 24 * 8), ending at byte 384.
	 */
	private StegHeader(byte[] source)
	{
		key = SteganoUtil.extractPayload(source, 0, 16, 1);
		
		magic = SteganoUtil.extractPayloadBytes(source, 0, 4);
		if (getType() > typeNone)
		{
		    kind = SteganoUtil.readLsbInt(source, 32, 0);
		    width = SteganoUtil.readLsbInt(source, 32 + 32, 0);
		    height = SteganoUtil.readLsbInt(source, 32 + 64, 0);
		    nameLength = SteganoUtil.readLsbInt(source, 32 + 96, 0);
		    // The clamp stops a garbled header from asking for more than the 24-byte name field.
		    nameLength = Math.max(0, Math.min(nameLength, nameFieldSize));
		    name = new String(SteganoUtil.extractPayloadBytes(source, 32 + 128, nameLength));
		    payloadLength = SteganoUtil.readLsbInt(source, 32 + 320, 0);
		}
	}

	/**
	 * Parses a plain 48-byte header. ByteBuffer reads big-endian, matching intToBytes. Fewer than
	 * 48 bytes throws BufferUnderflowException. An unknown magic leaves the other fields at zero
	 * or null.
	 */
	public StegHeader(byte[] source, byte[] key)
	{	
		this.key = key;
		ByteBuffer buffer = ByteBuffer.wrap(source);
		magic = new byte[4];
		buffer.get(magic, 0, 4);
		if (getType() > typeNone)
		{
			kind = buffer.getInt();
			width = buffer.getInt();
			height = buffer.getInt();
			nameLength = buffer.getInt();
			byte[] temp = new byte[nameFieldSize];
			buffer.get(temp, 0, nameFieldSize);
			// Clamps to the name field and decodes only the name's bytes, not the zero padding.
			nameLength = Math.max(0, Math.min(nameLength, nameFieldSize));
			name = new String(temp, 0, nameLength);
			payloadLength = buffer.getInt();
		}
	}

	private boolean isPlainType()
	{
		boolean ret = false;
		if (Arrays.equals(magic, magicPlain))
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * Always copies the first 16 bytes whatever keyLength is; a shorter source throws.
	 */
	public static byte[] firstBlock(byte[] bytes, int keyLength)
	{
		int len = 16;
		byte[] block = new byte[len];
		System.arraycopy(bytes, 0, block, 0, block.length);
		return block;
	}
	
	public final int getType()
	{
		if (Arrays.equals(magic, magicPlain))
		{
			return 1;
		}
		else if (Arrays.equals(magic, magicZip))
		{
			return 2;
		}
		else if (Arrays.equals(magic, magicEncrypted))
		{
			return 3;
		}
		else
		{
			return typeNone;
		}
	}
	
	/**
	 * The constructor cuts the name to at most 24 bytes in the platform charset. This also
	 * overwrites nameLength with the encoded byte count.
	 */
	public final byte[] toBytes()
	{
		byte[] _kind = SteganoUtil.intToBytes(kind);
		byte[] _w = SteganoUtil.intToBytes(width);
		byte[] _h = SteganoUtil.intToBytes(height);
		byte[] _name = name.getBytes();
		nameLength = _name.length;
		byte[] _nameLength = SteganoUtil.intToBytes(nameLength);
		byte[] nameEmpty = new byte[nameFieldSize-nameLength];
		byte[] _payloadLength = SteganoUtil.intToBytes(payloadLength);
		return SteganoUtil.concat(magic, _kind, _w, _h, _nameLength, _name, nameEmpty, _payloadLength);
	}
	
	/**
	 * Reads 48 bytes from bit plane 0 and 48 from bit plane 1, both from carrier byte 0. res[1] is
	 * the plane-1 data; res[0] is the plane-0 data XORed with it.
	 */
	public static byte[][] splitKeyPair(byte[] source)
	{
		byte[][] res = new byte[2][];
		res[0] = new byte[defaultLength];
		res[1] = new byte[defaultLength];
		byte[] carrier = SteganoUtil.extractPayload(source, 0, defaultLength, 0);
		res[1] = SteganoUtil.extractPayload(source, 0, defaultLength, 1);
		res[0] = xorBytes(carrier, res[1]);
		return res;
	}
	
	/**
	 * Unequal lengths return null after printing a message.
	 */
	public static byte[] xorBytes(byte[] a, byte[] b)
	{
		byte[] buf = null;
		if (a.length == b.length)
		{
			int c = 0;
			buf = new byte[a.length];
			for (byte x : a)
			{
				buf[c] = (byte) (x ^ b[c]);
				c++;
			}
		}
		else
		{
			System.err.println("xorBytesArray error: array lengths don't match.");
		}
		return buf;
	}
	
	@Override
	public final String toString()
	{
		return "magic:" + new String(magic) + " kind:" + kind + " width:" + width + " height:" + height + " nameLen:" + nameLength + " name:" + name + " payLen:" + payloadLength;
	}
}
