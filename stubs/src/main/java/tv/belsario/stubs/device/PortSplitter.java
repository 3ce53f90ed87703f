// Part of the stand-in TV devices (stubs): lets one address and port serve both plain HTTP and
// WebSocket, as a Samsung TV's port 8001 does. Each connection is passed on unchanged to the HTTP
// server or to the WebSocket server behind it, by whether its first request asks for an upgrade.
package tv.belsario.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class PortSplitter {

    private final ServerSocket front;
    private final InetSocketAddress http;
    private final InetSocketAddress webSocket;

    public PortSplitter(String address, int port, InetSocketAddress http, InetSocketAddress webSocket)
            throws IOException {
        this.http = http;
        this.webSocket = webSocket;
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        daemon(this::accept);
    }

    public void close() {
        try {
            front.close();
        } catch (IOException e) {
            // closed already
        }
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                daemon(() -> pass(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void pass(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.size() > 16384) {
                    return;
                }
                head.write(b);
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT)
                    .contains("upgrade: websocket");
            try (Socket backend = new Socket(upgrade ? webSocket.getAddress() : http.getAddress(),
                    upgrade ? webSocket.getPort() : http.getPort())) {
                backend.getOutputStream().write(head.toByteArray());
                Thread back = daemon(() -> copy(backend, c));
                copy(c, backend);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the connection ends
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "stand-in port splitter");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
