/*
 * Turns a raw framebuffer capture into a Bitmap. Input is rejected when data is missing or its
 * length differs from size. The bit depth then picks RGB_565 for 16 bpp or ARGB_8888 for 32 bpp,
 * and any other depth returns null. For 32 bpp each pixel is rewritten in place inside
 * rawImage.data. Channels are pulled out by the framebuffer's offsets and lengths, scaled to
 * 0..255 when not 8 bits wide, and stored in the byte order the bitmap copy expects. 16 bpp data
 * is copied unchanged.
 */
package fennevio.apps.screen.pro1;

import android.content.Context;
import android.graphics.Bitmap;

import fennevio.apps.screen.Framebuffer;
import fennevio.apps.screen.contract.ImageProcessor;
import fennevio.lib.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Основной класс для конвертации фреймбуфера в Bitmap.
 */
public class ImagePostprocessor implements ImageProcessor
{
    private Context context;

    private ImagePostprocessor(final Context context)
    {
        super();
        this.context = context.getApplicationContext();
    }
    
    
    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static ImageProcessor createInstance(final Context context)
    {
        return new ImagePostprocessor(context);
    }

    @Override
    public final Bitmap process(final Framebuffer rawImage)
    {
        Bitmap image = null;

        if (Logger.debugEnabled)
        {
            Logger.debug("Taked screen.screen image: " + rawImage.width + "x" + rawImage.height + " bpp=" + rawImage.bpp + ", " +
                                 " A=" + rawImage.alphaOffset + "|" + rawImage.alphaLength +
                                 " R=" + rawImage.redOffset + "|" + rawImage.redLength +
                                 " G=" + rawImage.greenOffset + "|" + rawImage.greenLength +
                                 " B=" + rawImage.blueOffset + "|" + rawImage.blueLength +
                                 (rawImage.data != null ? " dataSize=" + rawImage.data.length : ""));
        }

        // On rejected input only an error is logged and image stays null, so the method returns
        // null.
        if (rawImage.data == null || rawImage.size == 0 || rawImage.data.length != rawImage.size)
        {
            if (Logger.errorEnabled)
            {
                Logger.error("RawImage have inconsistent state for Bitmap creation");
            }
        }
        else
        {
            Bitmap.Config cfg;

            switch (rawImage.bpp)
            {
                case 16:
                    cfg = Bitmap.Config.RGB_565;
                    break;
                case 32:
                    cfg = Bitmap.Config.ARGB_8888;
                    break;
                default:
                    if (Logger.errorEnabled) Logger.error("Unsupported bpp=" + rawImage.bpp);
                    return null;
            }

            image = Bitmap.createBitmap(rawImage.width, rawImage.height, cfg);

            if (rawImage.bpp == 32)
            {
                // make bytes sequence for Android mem layout
                ByteBuffer bb = ByteBuffer.wrap(rawImage.data);
                // Little-endian reading makes the first byte the lowest bits: bytes 11 22 33 44
                // read as 0x44332211.
                bb.order(ByteOrder.LITTLE_ENDIAN);

                // Example: redLength 8 and redOffset 16 give 0xFF << 16 = 0x00FF0000.
                final int Rmask = ((1 << rawImage.redLength) - 1) << rawImage.redOffset;
                final int Gmask = ((1 << rawImage.greenLength) - 1) << rawImage.greenOffset;
                final int Bmask = ((1 << rawImage.blueLength) - 1) << rawImage.blueOffset;

                final int len = bb.remaining();

                // If any one channel is not 8 bits wide, all three channels are rescaled below.
                boolean convertR = ((1 << rawImage.redLength) - 1) != 255;
                boolean convertG = ((1 << rawImage.greenLength) - 1) != 255;
                boolean convertB = ((1 << rawImage.blueLength) - 1) != 255;
                boolean convert = convertR | convertG | convertB;

                final int c = 4;

                // getInt advances the position by 4, so at the start of each pass the position
                // equals i.
                for (int i = 0; i < len; i += c)
                {
                    int pixel = bb.getInt();

                    // The final & 255 drops sign bits that >> copies in when a channel sits in the
                    // top byte, such as offset 24.
                    int r = ((pixel & Rmask) >> rawImage.redOffset) & 255;
                    int g = ((pixel & Gmask) >> rawImage.greenOffset) & 255;
                    int b = ((pixel & Bmask) >> rawImage.blueOffset) & 255;

                    if (convert)
                    {
                        // Example for a 5-bit channel: 31 becomes 255, and 16 becomes 16 / 31 ×
                        // 255 ≈ 131.6, which rounds to 132.
                        r = Math.round(((float) r / ((1 << rawImage.redLength) - 1)) * 255);
                        g = Math.round(((float) g / ((1 << rawImage.greenLength) - 1)) * 255);
                        b = Math.round(((float) b / ((1 << rawImage.blueLength) - 1)) * 255);
                    }

                    // Rewinds to the start of the pixel just read, so the converted value
                    // overwrites it in place.
                    bb.position(i);
                    // Alpha is forced opaque and the source alpha is ignored; written
                    // little-endian, the int lands in memory as bytes R, G, B, 0xFF.
                    pixel = 0xFF000000 | (b << 16) | (g << 8) | r;
                    bb.putInt(pixel);
                }
            }

            // Copies the whole data array, now converted for 32 bpp or raw for 16 bpp, into the
            // bitmap.
            image.copyPixelsFromBuffer(ByteBuffer.wrap(rawImage.data));
        }

        return image;
    }
}
