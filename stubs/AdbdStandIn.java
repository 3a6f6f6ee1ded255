package stubs;

import com.teltaza.posdevicecompanion.remote.AdbShellClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device's adbd on 127.0.0.1:5555 (no adbd can be had here). It speaks the adb
 * wire protocol as dadb uses it: CNXN without authentication, then OPEN "shell,v2,raw:CMD", which
 * runs CMD with sh -c on this machine and answers stdout, stderr and the exit code as shell v2
 * packets.
 */
public final class AdbdStandIn implements AutoCloseable {

    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43;
    private static final String SHELL_V2 = "shell,v2,raw:";

    private final ServerSocket server;
    private final Thread accept;
    private int nextId = 1;

    public AdbdStandIn() throws IOException {
        server = new ServerSocket(AdbShellClient.ADBD_PORT, 50, InetAddress.getLoopbackAddress());
        accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "adbd-standin").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "adbd-standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    @Override
    public void close() throws Exception {
        server.close();
        // The port stops listening only once the blocked accept has returned.
        accept.join();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (int[] header = new int[6]; ; ) {
                byte[] payload = read(in, header);
                if (header[0] == CNXN) {
                    write(out, CNXN, 0x01000000, 1 << 20, "device::features=shell_v2\0".getBytes(StandardCharsets.UTF_8));
                } else if (header[0] == OPEN) {
                    int remote = header[1], local;
                    synchronized (this) { local = nextId++; }
                    String dest = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    if (!dest.startsWith(SHELL_V2)) {
                        write(out, CLSE, 0, remote, new byte[0]);
                        continue;
                    }
                    write(out, OKAY, local, remote, new byte[0]);
                    Process p = new ProcessBuilder("sh", "-c", dest.substring(SHELL_V2.length())).start();
                    p.getOutputStream().close();
                    ByteArrayOutputStream err = new ByteArrayOutputStream();
                    Thread errPump = new Thread(() -> pump(p.getErrorStream(), err));
                    errPump.start();
                    ByteArrayOutputStream stdout = new ByteArrayOutputStream();
                    pump(p.getInputStream(), stdout);
                    errPump.join();
                    int code = p.waitFor();
                    writeAndAwaitOkay(in, out, local, remote, shellPacket(1, stdout.toByteArray()));
                    writeAndAwaitOkay(in, out, local, remote, shellPacket(2, err.toByteArray()));
                    writeAndAwaitOkay(in, out, local, remote, shellPacket(3, new byte[]{(byte) code}));
                    write(out, CLSE, local, remote, new byte[0]);
                }
            }
        } catch (Exception e) {
            // The client closed the connection.
        }
    }

    private static void pump(InputStream in, ByteArrayOutputStream to) {
        try {
            in.transferTo(to);
        } catch (IOException ignored) {
            // The process ended.
        }
    }

    private static byte[] shellPacket(int id, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) id).putInt(data.length).put(data).array();
    }

    private static void writeAndAwaitOkay(DataInputStream in, OutputStream out, int local, int remote, byte[] data)
            throws IOException {
        write(out, WRTE, local, remote, data);
        int[] header = new int[6];
        do {
            read(in, header);
        } while (header[0] != OKAY);
    }

    private static byte[] read(DataInputStream in, int[] header) throws IOException {
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) header[i] = b.getInt();
        byte[] payload = new byte[header[3]];
        in.readFully(payload);
        return payload;
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }
}
