/*
 * Stand-in for the app's API server (https://api.service.example/webservice/...): token.php and
 * token_users.php keep id, token and type, update_pos.php keeps id, lat and long, each answering
 * OK (or MISSING when a parameter lacks); update_frequency.json answers the frequency it is set to.
 */
package standins;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApiServer {

    public static final String HOST = "api.service.example";

    private static ApiServer instance;

    /** Each stored call: its path first under "path", then its parameters. */
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();

    /** Seconds between two position reports, as update_frequency.json gives it (its setting: standin.frequency). */
    public volatile String frequency = System.getProperty("standin.frequency", "10");

    private ApiServer() {
    }

    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            ApiServer api = new ApiServer();
            HttpsServer server = Https.create(HOST);
            api.store(server, "/webservice/token.php", "id", "token", "type");
            api.store(server, "/webservice/token_users.php", "id", "token", "type");
            api.store(server, "/webservice/update_pos.php", "id", "lat", "long");
            server.createContext("/webservice/update_frequency.json", exchange -> Https.answer(exchange, 200, "application/json",
                    ("{\"position_update_frequency\": " + api.frequency + "}").getBytes(StandardCharsets.UTF_8)));
            server.start();
            instance = api;
        }
        return instance;
    }

    private void store(HttpsServer server, String path, String... names) {
        server.createContext(path, exchange -> {
            Map<String, String> params = Https.params(exchange);
            String answer = "OK";
            for (String name : names) {
                if (params.get(name) == null || params.get(name).isEmpty()) {
                    answer = "MISSING " + name;
                }
            }
            if ("OK".equals(answer)) {
                params.put("path", path);
                records.add(params);
                System.out.println("[api] " + path + " " + params);
            }
            Https.answer(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The stored calls to one path, oldest first. */
    public List<Map<String, String>> recordsOf(String path) {
        List<Map<String, String>> list = new CopyOnWriteArrayList<>();
        for (Map<String, String> record : records) {
            if (record.get("path").endsWith(path)) {
                list.add(record);
            }
        }
        return list;
    }
}
