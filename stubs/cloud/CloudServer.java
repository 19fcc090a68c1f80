/*
 * Stand-in for the cloud server, which is not to be had: a small HTTP server on this machine that
 * takes CloudApi's registration (POST /api/users/register, a JSON object with name, phone and
 * deviceName), refuses one that lacks a field with an error text, keeps the registrations and
 * answers. On its own: java stubs/cloud/CloudServer.java [port]   (8080, CloudApi's default)
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudServer {
    public record Registration(String name, String phone, String deviceName) {}

    private static final Pattern STRING_FIELD =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts on the loopback address; port 0 takes a free one. */
    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/users/register", this::register);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        Map<String, String> fields = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (String field : new String[] {"name", "phone", "deviceName"}) {
            if (fields.getOrDefault(field, "").isBlank()) {
                answer(exchange, 400, "{\"error\":\"missing field: " + field + "\"}");
                return;
            }
        }
        Registration registration = new Registration(fields.get("name"), fields.get("phone"), fields.get("deviceName"));
        registrations.add(registration);
        System.out.println("registered " + registration);
        answer(exchange, 200, "{\"ok\":true}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The string fields of a flat JSON object, as CloudApi writes it. */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = STRING_FIELD.matcher(json);
        while (m.find()) {
            fields.put(unescape(m.group(1)), unescape(m.group(2)));
        }
        return fields;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'u' -> {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("cloud server stand-in on " + server.url());
    }
}
