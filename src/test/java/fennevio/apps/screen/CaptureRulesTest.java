/*
 * Tests two lower layers of the capture: AdbMessage.readFrom on raw bytes, and
 * ImageProcessor.process on hand-built Framebuffer values. receive writes one message through a
 * loopback socket pair and returns what readFrom makes of it. fb fills in bit depth, size,
 * dimensions and data, and leaves every channel field at zero.
 */
package fennevio.apps.screen;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import fennevio.apps.screen.contract.ImageProcessor;
import fennevio.lib.misc.ObjectFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/** The rules the capture rests on: adb messages and the framebuffer conversion. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {

    /**
     * Binding to port 0 takes any free port. The header is six little-endian ints (command, 1, 2,
     * payload length, checksum, magic) followed by the payload, all written before readFrom reads
     * from the accepted end.
     */
    static AdbMessage receive(int command, int magic, byte[] payload, int checksum) throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            try (SocketChannel out = SocketChannel.open(server.getLocalAddress()); SocketChannel in = server.accept()) {
                ByteBuffer b = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
                b.putInt(command).putInt(1).putInt(2).putInt(payload.length).putInt(checksum).putInt(magic).put(payload);
                b.flip();
                out.write(b);
                return AdbMessage.readFrom(in);
            }
        }
    }

    @Test
    public void adbMessagesAreCheckedByMagicAndChecksum() throws Exception {
        byte[] payload = {1, 2, (byte) 0xFF};
        // The checksum is the sum of the payload bytes read unsigned, 1 + 2 + 255 = 258, and the
        // magic must be the command's bitwise complement.
        AdbMessage ok = receive(0x45545257, ~0x45545257, payload, 258);
        assertEquals(0x45545257, ok.command);
        assertArrayEquals(payload, ok.payload);
        // A magic equal to the command, or a checksum off by one, makes readFrom return null.
        assertNull(receive(0x45545257, 0x45545257, payload, 258));
        assertNull(receive(0x45545257, ~0x45545257, payload, 257));
    }

    static Framebuffer fb(int bpp, int w, int h, byte[] data) {
        Framebuffer f = new Framebuffer();
        f.bpp = bpp;
        f.width = w;
        f.height = h;
        // size mirrors the data length here, so a test that changes it afterwards creates a
        // mismatch on purpose.
        f.size = data.length;
        f.data = data;
        return f;
    }

    @Test
    public void narrowChannelsAreStretchedAndBadDumpsRefused() {
        ImageProcessor p = ObjectFactory.instantiate(ImageProcessor.class, RuntimeEnvironment.getApplication());
        // 32 bpp carrying 5-6-5 channels: red 31 at 11, green 32 at 5, blue 0
        ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((31 << 11) | (32 << 5));
        Framebuffer f = fb(32, 1, 1, b.array());
        f.redOffset = 11; f.redLength = 5; f.greenOffset = 5; f.greenLength = 6; f.blueOffset = 0; f.blueLength = 5;
        Bitmap bitmap = p.process(f);
        // 31 of 31 is 255, 32 of 63 is 130; the host keeps 32-bit pixels with red and blue swapped
        assertEquals(Integer.toHexString(0xFF008200 | 255), Integer.toHexString(bitmap.getPixel(0, 0)));

        // A 24-bit dump is refused. So is a 16-bit 2×2 dump whose size field says 10 while 2 × 2 ×
        // 2 = 8 bytes are present.
        assertNull(p.process(fb(24, 1, 1, new byte[3])));
        Framebuffer shortData = fb(16, 2, 2, new byte[8]);
        shortData.size = 10;
        assertNull(p.process(shortData));
    }
}
