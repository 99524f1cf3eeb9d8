/*
 * Hides byte arrays in the bits of an image's pixel bytes and reads them back, alongside
 * compression, random strings, size formatting and aspect-fitted drawing helpers. imageToBytes
 * flattens ARGB pixels to big-endian bytes, embedBytes writes each payload bit into one carrier
 * byte at a chosen bit plane, and bytesToImage rebuilds a PImage from the changed bytes. A header
 * is written from bit index 0 and the payload follows at header.length * 8, so reading must use
 * the same offsets and bit planes. When one plane's bytes run out, both embedding and extraction
 * restart at index 384 on the next plane.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public final class SteganoUtil
{
	
    /**
     * Passed as the divisor to payloadCapacity, so capacity is half the carrier length beyond 48
     * bytes: ((n - 48) * 4) / 8.
     */
    private static int lengthHeaderSize = 4;
    /**
     * Each entry includes the leading dot, the same form as the extension field that CryptoUtil
     * splits out of a file name.
     */
    public static final String[] imageExtensions = new String[]{".gif", ".jpg", ".tga", ".png", ".tif"};
    private static int indexZero = 0;
    private static int indexOne = 1;
    private static int indexTwo = 2;
    
    /**
     * Reads the first four bytes as a big-endian int; an array shorter than four bytes makes
     * getInt throw.
     */
    private static int readInt(byte[] a)
    {
        ByteBuffer bb = ByteBuffer.wrap(a).order(ByteOrder.BIG_ENDIAN);
        int result = bb.getInt();
        return result;
    }
    
    /**
     * Each group of four source bytes becomes one pixel, big-endian, so 0xFF,0x10,0x20,0x30 gives
     * ARGB 0xFF102030. The pixel array is replaced by the decoded one, so its length comes from
     * source.length / 4, not from w * h, and trailing bytes past a multiple of four are dropped.
     */
    public static PImage bytesToImage(byte[] source, int w, int h)
    {
        PApplet applet = new PApplet();
        PImage result = applet.createImage(w, h, PImage.ARGB);
        result.loadPixels();
        ByteBuffer byteBuffer = ByteBuffer.wrap(source).order(ByteOrder.BIG_ENDIAN);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        int[] array = new int[intBuffer.remaining()];
        intBuffer.get(array);
        result.pixels = array;
        result.updatePixels();
        return result;
    }
    
    /**
     * Same big-endian decoding as bytesToImage, returning the ints without building an image.
     */
    private static int[] bytesToInts(byte[] source)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(source).order(ByteOrder.BIG_ENDIAN);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        int[] array = new int[intBuffer.remaining()];
        intBuffer.get(array);
        return array;
    }
    
    
    /**
     * Arrays.copyOf sizes the result to the total length and copies a; the other arrays are
     * appended in argument order, so lengths 4, 4 and 24 give 32 bytes with the third array at
     * offset 8.
     */
    public static byte[] concat(byte[] a, byte[] ... bytes)
    {
        // utility method to concatenate a bunch of byte arrays
        int len = a.length;
        for (byte[] b : bytes)
        {
            len += b.length;
        }
        byte[] buf = Arrays.copyOf(a, len);
        int pos = a.length;
        for (byte[] b : bytes)
        {
            System.arraycopy(b, 0, buf, pos, b.length);
            pos += b.length;
        }
        return buf;
    }
    
    /**
     * Reads from bit plane 0.
     */
    public static byte[] extractPayloadBytes(byte[] carrier, int offset, int length)
    {
        return extractPayload(carrier, offset, length, 0);
    }
    
    /**
     * Rebuilds length bytes from one bit per carrier byte, starting at carrier[offset] in bit
     * plane skewBits; the first bit read becomes the top bit, so bits 0,1,0,0,0,0,0,1 give 0x41.
     * If length exceeds payloadCapacity the error is printed and an all-zero array is returned.
     */
    public static byte[] extractPayload(byte[] carrier, int offset, int length, int skewBits)
    {
        byte[] buf = new byte[length];
        int skew = skewBits;
        int index = offset;
        int capacity = payloadCapacity(carrier, lengthHeaderSize);
        if (length <= capacity)
        {
            for (int c=0;c<buf.length;c++)
            {
                for (int b=0;b<8;b++)
                {
                    if (index >= carrier.length)
                    {
                        // wrap around past the header bits and use the next bit plane
                        index = 384;
                        // Index 384 equals 48 * 8, the first carrier byte after the bits of a
                        // 48-byte header such as StegHeader.toBytes produces.
                        skew++;
                        if (skew > 7)
                        {
                            System.err.println("Overflow of carrier in decode");
                            break;
                        }
                    }
                    byte bit = (byte) ((carrier[index] >>> skew) & 1);
                    buf[c] = (byte) ((buf[c] << 1) | bit);
                    index++;
                }
            }
        }
        else
        {
            System.err.println("Error: not enough data in source; carrier supposedly has " + length + " payload, but only " + capacity + " capacity.");
        }
        return buf;
    }
    
    /**
     * Assembles an int from bit 0 of 32 consecutive carrier bytes, the first byte giving the top
     * bit. Offset 32 covers carrier bytes 32 to 63, which hold header bytes 4 to 7 when a header
     * was embedded in plane 0 from offset 0.
     */
    public static int readLsbInt(byte[] carrier, int offset, int skewBits)
    {
        int res = 0;
        for (int i=offset;i<offset+32;i++)
        {
            res = ((res << 1) | (carrier[i] & 1));
        }
        return res;
    }
    
    /**
     * Writes each payload byte top bit first into bit skewBits of successive carrier bytes from
     * index offset, changing carrier in place and returning the same array. The fit test is strict
     * (payload.length < capacity) while extractPayload accepts a length equal to capacity; a
     * payload that does not fit leaves carrier unchanged.
     */
    private static byte[] embedBytes(byte[] carrier, 
                                      byte[] payload,
                                      int offset,
                                      int skewBits)
    {
        int skew = skewBits;
        int index = offset;
        // check to see if payload will fit
        if (payload.length < payloadCapacity(carrier, lengthHeaderSize))
        {
            for (int c=0;c<payload.length;c++)
            {
                byte bit = 0;
                byte temp = payload[c];
                for (int b=7;b>=0;b--)
                {
                    if (index >= carrier.length)
                    {
                        // wrap around past the header bits and use the next bit plane
                        index = 384;
                        skew++;
                        if (skew > 7)
                        {
                            System.err.println("Overflow of carrier in decode");
                            break;
                        }
                    }
                    bit = (byte) ((temp >>> b) & 1);
                    // Clears only bit skew and sets it to the payload bit; with skew 1, 0b10101111
                    // and bit 0 give 0b10101101, all other bits untouched.
                    carrier[index] = (byte) ((carrier[index] & ~(1 << skew)) | (bit << skew));
                    index++;
                }
            }
        }
        else
        {
            System.err.println("File not long enough! Need " + (payload.length*8) + " bytes, only have " + carrier.length + ".");
        }
        return carrier;
    }

    
    /**
     * Works on a fresh byte copy from imageToBytes, so the input image's pixels stay as they were;
     * the payload starts right after the header's header.length * 8 carrier bytes.
     */
    private static PImage embedWithHeader(PImage carrier, 
                                          byte[] header, 
                                          byte[] payload)
    {
        byte[] bytes = imageToBytes(carrier);
        embedBytes(bytes, header, 0, 0);
        int offset = header.length*8;
        embedBytes(bytes, payload, offset, 0);
        return bytesToImage(bytes, carrier.width, carrier.height);
    }
    
    /**
     * embeds the header and the payload in bit 0 and the salt in bit 1 of the carrier bytes.
     */
    public static PImage embedData(PImage carrier, 
                                          byte[] header,
                                          byte[] payload,
                                          byte[] salt)
    {        
        // Header, salt and payload all land in this one array before it becomes an image, so
        // extraction must read header and payload from plane 0 and the salt from plane 1 at offset
        // 0.
        byte[] carrierBytes = imageToBytes(carrier);
        
        // embed header
        embedBytes(carrierBytes, header, 0, 0);
        
        // The salt sits in plane 1 over the same bytes as the header, so the two writes do not
        // disturb each other and their order is free.
        embedBytes(carrierBytes, salt, 0, 1);
        
        // add payload
        int offset = header.length*8;
        // A 48-byte header puts the first payload bit at carrier byte 384.
        embedBytes(carrierBytes, payload, offset, 0);
        return bytesToImage(carrierBytes, carrier.width, carrier.height);
    }
    
    /**
     * Unlike embedWithHeader, writes into the caller's carrier array directly, so that array holds
     * the embedded data afterwards.
     */
    private static PImage buildImage(byte[] carrier, int w, int h, byte[] header, byte[] data)
    {
        embedBytes(carrier, header, 0, 0);
        int offset = header.length*8;
        embedBytes(carrier, data, offset, 0);
        return bytesToImage(carrier, w, h);
    }
    
    /**
     * loadPixels makes pixels current first; each ARGB int becomes four big-endian bytes, so a
     * 100x100 image yields 40000 bytes.
     */
    public static byte[] imageToBytes(PImage img)
    {
        img.loadPixels();
        ByteBuffer byteBuffer = ByteBuffer.allocate(img.pixels.length << 2);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(img.pixels);
        byte[] bytes = byteBuffer.array();
        return bytes;
    }
    
    /**
     * The first 48 carrier bytes are subtracted before scaling; a 40000-byte carrier with divisor
     * 4 gives (39952 * 4) / 8 = 19976 bytes.
     */
    private static int payloadCapacity(byte[] carrier, int divisor)
    {
        // 1 bit for every 8 bytes
        return ((carrier.length - 48) * divisor) / 8;
    }
    
    /**
     * Same formula as payloadCapacity, applied to a byte count instead of an array.
     */
    public static int payloadCapacityFor(int size, int divisor)
    {
        // 1 bit for every 8 bytes
        return ((size - 48) * divisor) / 8;
    }
    
    /**
     * Counts four bytes per pixel, matching the length imageToBytes would produce.
     */
    private static int imageCapacity(PImage carrier, int divisor)
    {
        return ((carrier.pixels.length*4) - 48) * divisor / 8;
    }
    
    /**
     * Doubles the length, divides by divisor and adds 12, rounding up: length 1000 with divisor 4
     * gives ceil(2000 / 4 + 12) = 512.
     */
    public static int requiredSize(int length, int divisor)
    {
        float paddingRatio = 2.0f;
        float headerBytes = 12.0f;
        return (int) Math.ceil((length * paddingRatio) / divisor + headerBytes);
    }
    
    /**
     * Four bytes, most significant first, the order that readInt and ByteBuffer.getInt read back.
     */
    public static byte[] intToBytes(int i)
    {
        ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE/8).order(ByteOrder.BIG_ENDIAN);
        byte[] result = bb.putInt(i).array();
        return result;
    }
    
    /**
     * Sets every pixel's alpha to 0xFF and keeps red, green and blue, so 0x80336699 becomes
     * 0xFF336699; src itself is not modified.
     */
    public static PImage makeOpaque(PImage src, int stride)
    {
        /*
         * helper method to convert a PNG with transparency to an opaque RGB
         */
        PApplet applet = new PApplet();
        PImage result = applet.createImage(src.width, src.height, PImage.ARGB);
        src.loadPixels();
        result.loadPixels();
        for (int i=0;i<src.pixels.length;i++)
        {
            int color = src.pixels[i];
            int opaque = 0xff000000 | (color & 0x00ffffff);
            result.pixels[i] = opaque;
        }
        result.updatePixels();
        return result;
    }
    
    /**
     * Scales img by one factor so it fits inside the box with its aspect ratio kept, then centers
     * it. For an 800x600 box and a 400x400 image, 800/600 > 1, so ratio = 600/400 = 1.5, the image
     * is drawn 600x600 and shifted 100 right.
     */
    private static void drawFitted(PApplet applet, PImage img, PVector pos, int boxWidth, int boxHeight)
    {
        // image with fixed aspect ratio to fit screen
        int xAdj;
        int yAdj;
        int nx;
        int ny;
        float ratio;
        float targetRatio = boxWidth / (boxHeight * 1.0f);
        float sourceRatio = img.width / (img.height * 1.0f);
        if (targetRatio > sourceRatio)
        {
            // clamp to height
            ratio = boxHeight / (1.0f * img.height);
            nx = (int) (ratio * img.width);
            ny = (int) (ratio * img.height);
            xAdj = (boxWidth - nx) / 2;
            yAdj = (boxHeight - ny) / 2;
        }
        else
        {
            // clamp to width
            ratio = boxWidth / (1.0f * img.width);
            nx = (int) (ratio * img.width);
            ny = (int) (ratio * img.height);
            xAdj = (boxWidth - nx) / 2;
            yAdj = (boxHeight - ny) / 2;
        }
        applet.image(img, pos.x + xAdj, pos.y + yAdj, nx, ny);
    }
    
    /**
     * Shrinks the box by inset on every side and moves its corner in by the same amount, then fits
     * and centers as drawFitted does; a 100x80 box with inset 10 becomes 80x60 at pos + (10, 10).
     */
    public static void drawFittedInset(PApplet applet, PImage img, PVector pos, int boxWidth, int boxHeight, int inset)
    {
        PVector corner = new PVector(pos.x + inset, pos.y + inset);
        boxHeight -= inset * 2;
        boxWidth -= inset * 2;
        // image with fixed aspect ratio to fit screen
        int xAdj;
        int yAdj;
        int nx;
        int ny;
        float ratio;
        float targetRatio = boxWidth / (boxHeight * 1.0f);
        float sourceRatio = img.width / (img.height * 1.0f);
        if (targetRatio > sourceRatio)
        {
            // clamp to height
            ratio = boxHeight / (1.0f * img.height);
            nx = (int) (ratio * img.width);
            ny = (int) (ratio * img.height);
            xAdj = (boxWidth - nx) / 2;
            yAdj = (boxHeight - ny) / 2;
        }
        else
        {
            // clamp to width
            ratio = boxWidth / (1.0f * img.width);
            nx = (int) (ratio * img.width);
            ny = (int) (ratio * img.height);
            xAdj = (boxWidth - nx) / 2;
            yAdj = (boxHeight - ny) / 2;
        }
        applet.image(img, corner.x + xAdj, corner.y + yAdj, nx, ny);
    }
    
    /**
     * Exceptions are swallowed, so corrupt or truncated input returns whatever was inflated before
     * the failure, possibly an empty array.
     */
    public static byte[] decompress(byte[] source)
    {
        Inflater decompressor = new Inflater();
        decompressor.setInput(source);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try
        {
            while (!decompressor.finished()) 
            {
                int count = decompressor.inflate(buf);
                // A count of 0 while more input is needed means the data ended before the stream
                // did, as with truncated input; without this break the loop would spin forever.
                if (count == 0 && decompressor.needsInput())
                    break;
                bos.write(buf,  0,  count);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // end releases the inflater's native memory and runs whether or not inflate threw.
            decompressor.end();
            try
            {
                bos.close();
            }
            catch (Exception e)
            {
            }
        }
        byte[] bytes = bos.toByteArray();
        return bytes;
    }

    public static byte[] compress(byte[] bytes)
    {
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);
        compressor.setInput(bytes);
        // finish marks all input as supplied, so deflate keeps emitting output until finished
        // returns true and the loop ends.
        compressor.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try
        {
            while (!compressor.finished()) 
            {
                int count = compressor.deflate(buf);
                bos.write(buf,  0,  count);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            compressor.end();
            try
            {
                bos.close();
            }
            catch (Exception e)
            {
            }
        }
        return bos.toByteArray();
    }
    
    /**
     * Uses decimal steps and integer division, so 1500 gives "1 kB" and 2500000 gives "2 MB".
     */
    private static String formatSize(int size)
    {
        if (size < 1000)
        {
            return size + " B";
        }
        else
        {
            if (size < 1000000)
            {
                return size/1000 + " kB";
            }
            else
            {
                return size/1000000 + " MB";
            }
        }
    }
    
    /**
     * Each character comes from the 72-symbol alphabet via CryptoUtil.randomInt(0, 71), which
     * draws 7 random bits and retries values of 72 or more, giving 0 to 71 inclusive.
     */
    public static String randomString(int length)
    {
        String src = "abcdefghijklmnopqrstuvwxyz1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ-_+$*&#=%!";
        String buf = "";
        for (int c=0;c<length;c++)
        {
            int i = CryptoUtil.randomInt(0,  src.length()-1);
            buf += src.charAt(i);
        }
        return buf;
    }
}
