// Part of the stand-in devices (stubs): a UDP discovery responder on one address and port of
// 127.0.0.1 that keeps the records the devices advertise and answers each request from a loopback
// sender with the replies the subclass makes, sent back to the asker only (never to a group).
package tv.belsario.stubs.device;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class UdpResponder implements Closeable {

    protected final List<String[]> mRecords = new CopyOnWriteArrayList<>();
    private final DatagramSocket mSocket;

    protected UdpResponder(String address, int port) throws IOException {
        mSocket = new DatagramSocket(new InetSocketAddress(address, port));
        Thread thread = new Thread(this::run, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /** Advertises a record; running the returned Runnable withdraws it. */
    public Runnable add(String... record) {
        mRecords.add(record);
        return () -> mRecords.remove(record);
    }

    @Override
    public void close() {
        mSocket.close();
    }

    /** The replies to one request (one per matching record); none for a request it ignores. */
    protected abstract List<String> answer(String request);

    private void run() {
        byte[] buffer = new byte[4096];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
                if (!packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                for (String reply : answer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) {
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    mSocket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // Closed, or one reply failed: go on while the socket is open.
            }
        }
    }
}
