/*
 * Tests ImageLoader under Robolectric against an in-process HTTP server on a free loopback port,
 * which answers every path with the same 400x300 PNG and counts the requests per path in hits.
 * Each test measures a view at a fixed size, hands it to the loader and polls until a bitmap
 * shows. It then checks the bitmap's size and, through hits, whether the network was used. The
 * disk tests share the image_loader_cache folder and the static disk cache size, so that size is
 * reset in a finally block. hits is static and keyed by path, so each test uses its own image
 * names to keep its counts apart.
 */
package eu.braralix.simplytaxi.x_base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** ImageLoader against a local server of 400x300 PNG images, counting the requests per image. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Request count per URL path, written by the server thread and read by the tests; merge on a
     * ConcurrentHashMap keeps concurrent increments from being lost.
     */
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Base URL ending in /img/, set once the server knows its port; image names are appended to
     * it.
     */
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Encoded once; the same bytes answer every request.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, read back below to build base; a backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the answer is sent, so a test that sees its bitmap can rely on the
            // hit already being recorded.
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // The exact content length is sent, so the body goes out whole rather than chunked.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
    }

    /**
     * Runs before every test, so each one decodes under the same rule whatever another test set.
     */
    @Before
    public void missingFilesDecodeToNull() {
        // as on a device; the host would otherwise decode a missing file to a blank image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /** A wrap_content view measured at the given size, not laid out yet. */
    static <V extends View> V measured(V view, int width, int height) {
        // -2 is WRAP_CONTENT; the EXACTLY specs below still fix the measured size at width x
        // height.
        view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    /**
     * The shown bitmap's {width, height}, or null while the view holds no bitmap drawable; load
     * polls until this is no longer null.
     */
    static int[] size(ImageView view) {
        Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return bitmap == null ? null : new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    /**
     * Loads name from the server into a fresh 100x100 view and blocks, through
     * BaseRequestTest.waitFor, until a bitmap is shown.
     */
    static NetworkImageView load(ImageLoader loader, String name) throws InterruptedException {
        NetworkImageView view = measured(new NetworkImageView(RuntimeEnvironment.getApplication()), 100, 100);
        loader.load(view, base + name);
        BaseRequestTest.waitFor(() -> size(view) != null);
        return view;
    }

    /**
     * Writes a black PNG of the given size and sets its modification time in milliseconds, which
     * lets a test fix the age order of cached files.
     */
    static File png(File file, int width, int height, long lastModified) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        file.setLastModified(lastModified);
        return file;
    }

    @Test
    public void heapCacheKeepsTheImageScaledToTheView() throws Exception {
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(), ImageLoader.CacheMethod.Heap);
        // The first load comes from the server, shown at the full 400x300.
        assertArrayEquals(new int[]{400, 300}, size(load(loader, "heap.png")));
        // again: from the cache, scaled by min(400/100, 300/100) = 3
        assertArrayEquals(new int[]{133, 100}, size(load(loader, "heap.png")));
        // Only one request reached the server, so the second load came from the heap cache.
        assertEquals(1, (int) hits.get("/img/heap.png"));
    }

    @Test
    public void diskCacheWritesTheImageAndEvictsTheOldestFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The folder the Disk cache writes into, read directly by the test.
        File folder = new File(app.getExternalCacheDir(), "image_loader_cache");
        ImageLoader loader = new ImageLoader(app, ImageLoader.CacheMethod.Disk);
        load(loader, "disk.png");
        assertTrue(new File(folder, "disk.png").exists());

        // A 1x1 file dated 1000 ms, older than anything the loader writes, so it is the first to
        // go.
        png(new File(folder, "old.png"), 1, 1, 1000);
        // With a limit of two files, adding new.png must drop old.png and keep disk.png.
        ImageLoader.setDiskCacheSize(2);
        try {
            load(loader, "new.png");
            assertEquals(Set.of("disk.png", "new.png"), Set.of(folder.list()));
            // past the files of the first full listing
            load(loader, "next.png");
            load(loader, "last.png");
        } finally {
            // Puts the static limit back to 500 even when a load fails, since the other tests
            // share it.
            ImageLoader.setDiskCacheSize(500);
        }
        // After the two further loads the folder is still at the two-file limit.
        assertEquals(2, folder.list().length);
    }

    @Test
    public void diskCacheLoadsAFileScaledToTheView() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "image_loader_cache");
        // The folder may not exist yet if this test runs before any disk load.
        folder.mkdir();
        png(new File(folder, "kept.png"), 800, 600, 0);
        // no server: sampled down to the 100x100 view (800/8 = 100)
        assertArrayEquals(new int[]{100, 75}, size(load(new ImageLoader(RuntimeEnvironment.getApplication(), ImageLoader.CacheMethod.Disk), "kept.png")));
        // No request was made: the image came from the file alone.
        assertFalse(hits.containsKey("/img/kept.png"));
    }

    @Test
    public void fileLoadsHalveWhileEitherSideGetsCloser() throws Exception {
        File file = png(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png"), 800, 600, 0);
        ImageView view = measured(new ImageView(RuntimeEnvironment.getApplication()), 300, 100);
        // Trace: at 1/2 the width is off by 100 and the height by 200; at 1/4 the width is still
        // off by 100 but the height only by 50; at 1/8 the height is off by 25; at 1/16 neither
        // side is closer, so 1/8 is kept.
        new ImageLoader(RuntimeEnvironment.getApplication(), ImageLoader.CacheMethod.Heap).load(view, file);
        // the width is nearest at 1/2 (400), the height at 1/8 (75)
        assertArrayEquals(new int[]{100, 75}, size(view));
    }
}
