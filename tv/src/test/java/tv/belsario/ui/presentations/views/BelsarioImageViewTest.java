/*
 * Encodes a blank 8×6 PNG and serves it from a local HTTP server. It then checks that an image
 * view given that URL ends up showing a bitmap of the same size. The server answers on its own
 * threads while the view's result arrives through the main looper, so the test polls and drains
 * that looper until a drawable appears.
 */
package tv.belsario.ui.presentations.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * An image view given a URL fetches the image and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioImageViewTest {

    @Test
    public void showsTheImageAtItsUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, which the URL reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/poster.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            BelsarioImageView view = new BelsarioImageView(RuntimeEnvironment.getApplication());
            view.setImageUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png");
            // Tries at most 250 times with 20 ms sleeps, about 5 s in all. Each pass idles the
            // main looper so callbacks posted by the load can run.
            for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checking the size as well proves that the served image was decoded, not some
            // placeholder drawable.
            assertTrue(view.getDrawable() instanceof BitmapDrawable);
            Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(8, shown.getWidth());
            assertEquals(6, shown.getHeight());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; a delay of 0 stops
            // at once.
            server.stop(0);
        }
    }
}
