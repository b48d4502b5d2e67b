package eu.braralix.simplytaxi.x_base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.ServerError;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** BaseRequest and DownloadRequest against a local HTTP server that records what it gets. */
@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {

    /** path -> method, query, content type and body the server got. */
    static final Map<String, String[]> got = new ConcurrentHashMap<>();
    static CountDownLatch release = new CountDownLatch(1);
    static String base;
    static final byte[] BINARY = {0, 1, (byte) 0x80, (byte) 0xFF};

    @BeforeClass
    public static void startServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            got.put(path, new String[]{exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)});
            byte[] answer = ("ok " + path).getBytes(StandardCharsets.UTF_8);
            String type = "text/plain; charset=utf-8";
            if (path.startsWith("slow")) {
                try {
                    release.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            } else if (path.startsWith("bytes") || path.startsWith("dl")) {
                answer = BINARY;
                type = "application/octet-stream";
            } else if (path.equals("user")) {
                answer = "{\"name\":\"Ann\",\"age\":7}".getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(path.equals("fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static class Answer<T> extends BaseRequest.Callback<T> {
        T value;
        Exception error;
        boolean done;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onError(Context context, Exception e) {
            error = e;
            done = true;
        }
    }

    /** A caller's request on the local server; each anonymous subclass gives T. */
    abstract static class Local<T> extends BaseRequest<T> {
        Local(int type, String path, String[] names, Object[] values, Object body, Answer<T> answer) {
            super(RuntimeEnvironment.getApplication(), type, path, names, values, body, answer);
        }

        @Override
        protected String getBaseUrl() {
            return base;
        }
    }

    static class User {
        String name;
        int age;
    }

    static void run(BaseRequest<?> request, Answer<?> answer) throws InterruptedException {
        request.run();
        waitFor(() -> answer.done);
    }

    /** Volley answers on the main looper. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("in time", condition.getAsBoolean());
    }

    static String[] send(int type, String path, String[] names, Object[] values, Object body) throws InterruptedException {
        Answer<String> answer = new Answer<>();
        run(new Local<String>(type, path, names, values, body, answer) {}, answer);
        assertEquals("ok " + path, answer.value);
        return got.get(path);
    }

    @Test
    public void getPutsTheArgumentsInTheQuerySkippingNulls() throws Exception {
        assertArrayEquals(new String[]{"GET", "b=x+y%26%C3%A9&c=3", null, ""},
                send(Request.Method.GET, "query", new String[]{"a", "b", "c"}, new Object[]{null, "x y&é", 3}, "ignored"));
    }

    @Test
    public void postSendsAFormOrMultipartWhenAValueIsAFile() throws Exception {
        String[] form = send(Request.Method.POST, "form", new String[]{"a", "b", "c"}, new Object[]{"1 2", null, "é"}, null);
        assertEquals("POST null", form[0] + " " + form[1]);
        assertTrue(form[2], form[2].startsWith("application/x-www-form-urlencoded"));
        assertEquals(Set.of("a=1+2", "c=%C3%A9"), Set.of(form[3].split("&")));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.US_ASCII));
        String[] multi = send(Request.Method.POST, "multi", new String[]{"id", "photo"}, new Object[]{"42é", file}, null);
        assertTrue(multi[2], multi[2].matches("multipart/form-data; boundary=[-\\w]+(;.*)?"));
        String boundary = "--" + multi[2].replaceAll(".*boundary=|;.*", "");
        // é as its UTF-8 bytes
        assertTrue(multi[3], multi[3].startsWith(boundary) && multi[3].matches("(?s).*name=\"id\".*42\u00C3\u00A9.*name=\"photo\"; "
                + "filename=\"photo.jpg\".*JPEGDATA\\s+" + boundary + "--\\s*"));
        file.delete();
        assertThrows(IllegalArgumentException.class, () -> new Local<String>(Request.Method.POST, "gone",
                new String[]{"photo"}, new Object[]{file}, null, new Answer<>()) {});
    }

    @Test
    public void rawBodyGoesByItsTypeWithTheArgumentsInTheQuery() throws Exception {
        assertArrayEquals(new String[]{"PUT", "k=v", "application/octet-stream", "\u0001\u00FF"},
                send(Request.Method.PUT, "raw", new String[]{"k"}, new Object[]{"v"}, new byte[]{1, (byte) 0xFF}));
        assertArrayEquals(new String[]{"POST", null, "text/plain", "hello"}, send(Request.Method.POST, "text", null, null, "hello"));
        assertArrayEquals(new String[]{"POST", "id=5", "application/json", "{\"name\":\"Ann\"}"},
                send(Request.Method.POST, "json", new String[]{"id"}, new Object[]{5}, Map.of("name", "Ann")));
    }

    @Test
    public void answersReachTheCallbackAsTheSubclassType() throws Exception {
        Answer<byte[]> bytes = new Answer<>();
        run(new Local<byte[]>(Request.Method.GET, "bytes", null, null, null, bytes) {}, bytes);
        assertArrayEquals(BINARY, bytes.value);
        Answer<Void> none = new Answer<>();
        run(new Local<Void>(Request.Method.GET, "void", null, null, null, none) {}, none);
        assertTrue(none.done && none.value == null && none.error == null);
        Answer<User> user = new Answer<>();
        run(new Local<User>(Request.Method.GET, "user", null, null, null, user) {}, user);
        assertEquals("Ann 7", user.value.name + " " + user.value.age);

        Answer<String> fail = new Answer<>();
        run(new Local<String>(Request.Method.GET, "fail", null, null, null, fail) {}, fail);
        assertTrue(String.valueOf(fail.error), fail.error instanceof ServerError);
        assertEquals(500, ((ServerError) fail.error).networkResponse.statusCode);
    }

    @Test
    public void cancelAndCancelAllStopTheAnswer() throws Exception {
        release = new CountDownLatch(1);
        Answer<String> one = new Answer<>();
        Answer<String> two = new Answer<>();
        Local<String> first = new Local<String>(Request.Method.GET, "slow1", null, null, null, one) {};
        Local<String> second = new Local<String>(Request.Method.GET, "slow2", null, null, null, two) {};
        second.setTag("screen");
        first.run();
        second.run();
        waitFor(() -> got.containsKey("slow1") && got.containsKey("slow2"));
        first.cancel();
        BaseRequest.cancelAll("screen");
        release.countDown();
        Answer<String> after = new Answer<>();
        run(new Local<String>(Request.Method.GET, "after", null, null, null, after) {}, after);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(one.done || two.done);
    }

    @Test
    public void downloadWritesTheFileAndKeepsAnExistingOneWithoutOverwrite() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Answer<String> written = new Answer<>();
        run(new DownloadRequest(app, base + "dl/logo.bin", written), written);
        File file = new File(app.getExternalFilesDir(null), "logo.bin");
        assertEquals(file.getAbsolutePath(), written.value);
        assertArrayEquals(BINARY, Files.readAllBytes(file.toPath()));

        Files.write(file.toPath(), new byte[]{7});
        Answer<String> kept = new Answer<>();
        new DownloadRequest(app, base + "dl2/logo.bin", false, kept).run();
        assertEquals(file.getAbsolutePath(), kept.value);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(got.containsKey("dl2/logo.bin"));
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(file.toPath()));
    }
}
