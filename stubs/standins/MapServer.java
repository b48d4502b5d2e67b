/*
 * Stand-in for the drivers map API (https://api.fleet-tracker.example/webservice/api/driversmap.php):
 * search=settings|stations|drivers&groupID=G answers that part of group G's data, which is the
 * file map-G.json of the folder the setting standin.data names (stubs/data), or what putGroup was
 * given. /img/G/NAME serves the image NAME of G's "images" (NAME to an RRGGBB colour) as a plain
 * square PNG of that colour. moveDriver changes a driver's place and time while it runs.
 */
package standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class MapServer {

    public static final String HOST = "api.fleet-tracker.example";

    private static final int IMAGE_SIZE = 32;

    private static MapServer instance;

    /** Each data request, as "SEARCH GROUP", oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Map<String, JsonObject> groups = new ConcurrentHashMap<>();

    private MapServer() {
    }

    public static synchronized MapServer start() throws Exception {
        if (instance == null) {
            MapServer map = new MapServer();
            HttpsServer server = Https.create(HOST);
            server.createContext("/webservice/api/driversmap.php", exchange -> {
                Map<String, String> params = Https.params(exchange);
                String search = String.valueOf(params.get("search"));
                JsonObject group = map.group(params.get("groupID"));
                if (group == null || !search.matches("settings|stations|drivers") || !group.has(search)) {
                    Https.answer(exchange, 404, "text/plain", ("no " + search + " for group " + params.get("groupID")).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                map.requests.add(search + " " + params.get("groupID"));
                String json;
                synchronized (group) {
                    json = group.get(search).toString();
                }
                Https.answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            });
            server.createContext("/img/", exchange -> {
                String[] path = exchange.getRequestURI().getPath().split("/", 4);
                JsonObject group = path.length == 4 ? map.group(path[2]) : null;
                JsonObject images = group != null && group.has("images") ? group.getAsJsonObject("images") : new JsonObject();
                String name = path[path.length - 1];
                if (!images.has(name)) {
                    Https.answer(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Https.answer(exchange, 200, "image/png", png(Integer.parseInt(images.get(name).getAsString(), 16)));
            });
            server.start();
            instance = map;
        }
        return instance;
    }

    /** Gives group G this data ({"settings": {...}, "stations": [...], "drivers": [...], "images": {...}}). */
    public void putGroup(String group, String json) {
        groups.put(group, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Puts a driver of a group at a new place, with the current time as its timestamp; the next
     * drivers request answers it. False when the group or the driver is unknown.
     */
    public boolean moveDriver(String group, String driverId, double latitude, double longitude) {
        JsonObject data = group(group);
        if (data == null || !data.has("drivers")) {
            return false;
        }
        synchronized (data) {
            for (JsonElement element : data.getAsJsonArray("drivers")) {
                JsonObject driver = element.getAsJsonObject();
                if (driver.has("driver_id") && driver.get("driver_id").getAsString().equals(driverId)) {
                    driver.addProperty("latitude", String.valueOf(latitude));
                    driver.addProperty("longitude", String.valueOf(longitude));
                    driver.addProperty("timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    return true;
                }
            }
        }
        return false;
    }

    /** The group's data, read from its file the first time; null when there is none. */
    private JsonObject group(String group) {
        if (group == null || !group.matches("[\\w-]+")) {
            return null;
        }
        return groups.computeIfAbsent(group, g -> {
            Path file = Paths.get(System.getProperty("standin.data", "stubs/data"), "map-" + g + ".json");
            try {
                return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                System.out.println("[map] no data for group " + g + " (" + e + ")");
                return null;
            }
        });
    }

    private static byte[] png(int rgb) throws java.io.IOException {
        BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < IMAGE_SIZE; x++) {
            for (int y = 0; y < IMAGE_SIZE; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
