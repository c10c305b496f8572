/*
 * Builds, writes and reads single adb messages over a TCP SocketChannel. Each message is a 24-byte
 * little-endian header (command, two arguments, payload length, payload checksum, complemented
 * command), optionally followed by payload bytes. Public constructors derive length and checksum
 * from the payload before send. receive overwrites every field of a reused object, and readFrom
 * wraps it for one-shot reads.
 */
package fennevio.apps.screen;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;

import org.apache.http.util.EncodingUtils;

/** adb over TCP message object */
public final class AdbMessage {
    /** Command identifier constant. */
    public int command;
    
    /** First argument. */
    public int arg0;
    
    /** Second argument. */
    public int arg1;
    
    /** Optional payload. May be null. */
    public byte[] payload;
    
    /**
     * Header length field; stays 0 when no payload is given, and receive overwrites it with the
     * peer's value.
     */
    private int payloadLength;
    
    /**
     * Sum of unsigned payload bytes as carried in the header; receive compares it with a
     * recomputed sum.
     */
    private int payloadChecksum;
    
    /** Compute a message payload checksum. */
    private static int computeChecksum(final byte[] data) {
        long sum = 0;
        
        for (byte aData : data) {
            // Masking with 0xFF treats each byte as unsigned, so bytes 0xFF and 0x01 add to 256
            // rather than 0.
            sum += aData & 0xFF;
        }
        
        // The cast keeps the low 32 bits of the running sum.
        return (int) (sum & 0xFFFFFFFF);
    }
    
    /** Constructs a {@code AdbMessage} instance. */
    private AdbMessage() {
        // Empty default constructor
    }
    
    /** Constructs a {@code AdbMessage} instance. */
    private AdbMessage(final int cmd, final int a0, final int a1, final byte[] payload) {
        command = cmd;
        arg0 = a0;
        arg1 = a1;
        
        if (payload != null) {
            this.payload = payload;
            payloadLength = payload.length;
            payloadChecksum = computeChecksum(payload);
        }
    }
    
    /** Constructs a {@code AdbMessage} instance. */
    public AdbMessage(final int cmd, final int a0, final int a1, final String payload) {
        // Only the ASCII bytes of the string are sent, so a terminating NUL must be part of the
        // string itself.
        this(cmd, a0, a1, EncodingUtils.getAsciiBytes(payload));
    }
    
    /** Constructs a {@code AdbMessage} instance. */
    public AdbMessage(final int cmd, final int a0, final int a1) {
        this (cmd, a0, a1, (byte[]) null);
    }
    
    /** Serializes a message to a SocketChannel. */
    public final boolean send(final SocketChannel socketChannel) {
        try {
            ByteBuffer out = ByteBuffer.allocate(24);
            out.order(ByteOrder.LITTLE_ENDIAN);
            
            // The last word is the command with all bits flipped, which receive checks.
            out.putInt(command).putInt(arg0).putInt(arg1).putInt(payloadLength).putInt(payloadChecksum)
                    .putInt(command ^ 0xFFFFFFFF);
            out.position(0);
            
            // A short header write is reported as failure and the payload is then not sent.
            if (socketChannel.write(out) != out.capacity()) {
                return false;
            } else if (payload != null) {
                return socketChannel.write(ByteBuffer.wrap(payload)) == payload.length;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /** Receives a message from a SocketChannel. */
    public final boolean receive(final SocketChannel socketChannel) {
        try {
            // Read through the socket's stream: the socket's read timeout applies there, not to the channel.
            final ReadableByteChannel channel = Channels.newChannel(socketChannel.socket().getInputStream());
            ByteBuffer in = ByteBuffer.allocate(24);
            in.order(ByteOrder.LITTLE_ENDIAN);
            // Loops until all 24 header bytes arrive; a read of 0 or end of stream ends with
            // false.
            while (in.hasRemaining()) {
                int len = channel.read(in);
                if (len <= 0)  {
                	return false;
                }
            }
            in.position(0);

            command = in.getInt();
            arg0 = in.getInt();
            arg1 = in.getInt();
            payloadLength = in.getInt();
            payloadChecksum = in.getInt();
            
            final int magic = in.getInt();
            
            // Cleared before validation so a rejected or empty message never keeps a payload from
            // an earlier receive on this object.
            payload = null;
            
            if (magic != (command ^ 0xFFFFFFFF)) {
                return false;
            }
            // A zero or negative length gives a valid message with a null payload.
            if (payloadLength <= 0) {
                return true;
            }
            payload = new byte[payloadLength];
            final ByteBuffer plb = ByteBuffer.wrap(payload);
            while (plb.hasRemaining()) {
                int len = channel.read(plb);
                if (len <= 0)
                {
                	return false;
                }
            }
            // A checksum mismatch returns false but leaves the received bytes in payload.
            final int checksum = computeChecksum(payload);
            return payloadChecksum == checksum;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Factory call to create new instance with completed receive call. */
    public static final AdbMessage readFrom(final SocketChannel s) {
        final AdbMessage m = new AdbMessage();        
        if (!m.receive(s)) {
            // Any read, framing or checksum failure gives null instead of a partly filled message.
            return null;
        }        
        return m;
    }
    
}
