/*
 * Stand-in for the health-data server that the app talks to (see README): a small HTTP server on
 * localhost. It serves its device catalogue from data.tsv with each access token's connection
 * state, connect (/user/auth/NAME) and disconnect URLs that change that state and redirect to
 * /callback/NAME, the study's arms and the logos, and keeps and prints step and location uploads.
 * Run from the project root: java stubs/server/healthserver/HealthServer.java [port] [data folder]
 */
package healthserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HealthServer {
    static final String API = "/v1/health";
    final Path dataDir;
    final List<String[]> devices = new ArrayList<>(), arms = new ArrayList<>();
    final Map<String, Set<String>> connected = new ConcurrentHashMap<>();
    /** Each upload's path and form fields, in the order they came. */
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());
    final HttpServer server;

    public HealthServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(dataDir.resolve("data.tsv"))) {
            String[] fields = line.split("\t");
            if (fields[0].equals("device")) {
                devices.add(fields);
            } else if (fields[0].equals("arm")) {
                arms.add(fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String token = params.getOrDefault("access_token", "");
        Set<String> mine = connected.computeIfAbsent(token, t -> ConcurrentHashMap.newKeySet());
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String query = "?access_token=" + token;

        if (path.equals(API + "/user/devices/")) {
            StringBuilder json = new StringBuilder("{\"devices\":[");
            for (String[] d : devices) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"name\":").append(quote(d[1])).append(",\"display_name\":").append(quote(d[2]))
                        .append(",\"desc\":").append(quote(d[3])).append(",\"logo_url\":").append(quote(host + "/logos/" + d[4]))
                        .append(",\"connect_url\":").append(quote(host + API + "/user/auth/" + d[1] + query))
                        .append(",\"disconnect_url\":").append(quote(host + API + "/user/disconnect/" + d[1] + query))
                        .append(",\"conn_status\":").append(mine.contains(d[1]) ? 1 : 0).append("}");
            }
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(API + "/user/auth/") || path.startsWith(API + "/user/disconnect/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith(API + "/user/auth/")) {
                mine.add(name);
            } else {
                mine.remove(name);
            }
            System.out.println((mine.contains(name) ? "connected " : "disconnected ") + name + " for token '" + token + "'");
            exchange.getResponseHeaders().set("Location", host + "/callback/" + name);
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (path.startsWith("/callback/")) {
            send(exchange, 200, "text/html", "<html><body>Done. Returning to the app.</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(API + "/participant/arms")) {
            StringBuilder json = new StringBuilder("{\"arms\":[");
            for (String[] arm : arms) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"id\":").append(arm[1]).append(",\"name\":").append(quote(arm[2])).append("}");
            }
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(API + "/user/steps") || path.equals(API + "/user/location")) {
            params.put("path", path);
            uploads.add(params);
            System.out.println("upload " + params);
            send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/logos/") && Files.isRegularFile(dataDir.resolve("logos").resolve(path.substring(7)))) {
            send(exchange, 200, "image/png", Files.readAllBytes(dataDir.resolve("logos").resolve(path.substring(7))));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        new HealthServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("Health-data server stand-in on http://localhost:" + port + API);
    }
}
