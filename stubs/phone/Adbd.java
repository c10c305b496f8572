/*
 * Connections are served one after another on one thread, unlike adbd, which handles several at
 * once; a failed connection is logged and the next is accepted.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Phone stand-in: adbd. Usage: Adbd PORT FRAMEBUFFER_FILE READY_FILE.
 * With a PORT above 0 it listens on 127.0.0.1:PORT and answers the adb handshake (CNXN) and
 * "OPEN framebuffer:" with OKAY, the bytes of FRAMEBUFFER_FILE in WRTE messages (each waiting for
 * the host's OKAY), then CLSE. Without a port it only runs, as adbd over USB does.
 * READY_FILE is created once it listens.
 */
public final class Adbd {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257,
            CLSE = 0x45534c43;
    static final int LOCAL_ID = 7;

    public static void main(String[] args) throws Exception {
        int port = 0;
        try {
            port = Integer.parseInt(args[0].trim());
        } catch (NumberFormatException e) {
            // no TCP port: USB only
        }
        if (port <= 0) {
            Files.write(Paths.get(args[2]), new byte[0]);
            Thread.sleep(Long.MAX_VALUE);
        }
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            Files.write(Paths.get(args[2]), new byte[0]);
            while (true) {
                try (Socket s = server.accept()) {
                    serve(s.getInputStream(), s.getOutputStream(), args[1]);
                } catch (IOException e) {
                    System.err.println("adbd: " + e);
                }
            }
        }
    }

    static void serve(InputStream in, OutputStream out, String framebufferFile) throws IOException {
        DataInputStream din = new DataInputStream(in);
        int maxData = 4096;
        while (true) {
            int[] msg = new int[3];
            byte[] payload;
            try {
                payload = read(din, msg);
            } catch (EOFException e) {
                return;
            }
            if (msg[0] == CNXN) {
                maxData = Math.min(maxData, msg[2]);
                send(out, CNXN, 0x1000000, 4096, "device::\0".getBytes(StandardCharsets.US_ASCII));
            } else if (msg[0] == OPEN) {
                int remoteId = msg[1];
                String service = new String(payload, StandardCharsets.US_ASCII).replace("\0", "");
                // Only framebuffer: is served; any other service is refused with CLSE, where adbd
                // also offers shell, sync and others.
                if (!service.equals("framebuffer:")) {
                    send(out, CLSE, 0, remoteId, null);
                    continue;
                }
                send(out, OKAY, LOCAL_ID, remoteId, null);
                byte[] dump = Files.readAllBytes(Paths.get(framebufferFile));
                for (int off = 0; off < dump.length; off += maxData) {
                    int len = Math.min(maxData, dump.length - off);
                    byte[] chunk = new byte[len];
                    System.arraycopy(dump, off, chunk, 0, len);
                    send(out, WRTE, LOCAL_ID, remoteId, chunk);
                    try {
                        read(din, msg);
                    } catch (EOFException e) {
                        return;
                    }
                    if (msg[0] != OKAY) {
                        return;
                    }
                }
                send(out, CLSE, LOCAL_ID, remoteId, null);
            }
        }
    }

    static byte[] read(DataInputStream in, int[] msg) throws IOException {
        byte[] header = new byte[24];
        // Neither magic nor checksum is checked here, unlike adbd, which rejects a header whose
        // magic does not match.
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        msg[0] = b.getInt();
        msg[1] = b.getInt();
        msg[2] = b.getInt();
        byte[] payload = new byte[b.getInt()];
        in.readFully(payload);
        return payload;
    }

    static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length, sum = 0;
        for (int i = 0; i < length; i++) {
            sum += payload[i] & 0xFF;
        }
        ByteBuffer b = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (payload != null) {
            b.put(payload);
        }
        out.write(b.array());
        out.flush();
    }
}
