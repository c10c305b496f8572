/*
 * Mutable record with no logic: the image processor reads bpp, width, height, size and each
 * channel's bit offset and length to unpack data.
 */
package fennevio.apps.screen;

/**
 * Framebuffer dump read from adbd: the header fields and the raw pixel bytes.
 */
public final class Framebuffer {
	public int version;
	public int bpp;
	public int size;
	public int width;
	public int height;
	public int redOffset;
	public int redLength;
	public int greenOffset;
	public int greenLength;
	public int blueOffset;
	public int blueLength;
	public int alphaOffset;
	public int alphaLength;
	public byte[] data;
}
