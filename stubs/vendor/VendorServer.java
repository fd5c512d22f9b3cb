// Stand-in for the vendor's server, on this machine: serves a client's pages from its folder's clients/
// (stubs/clients), answers the applogin call from its users.txt (username:MD5 of the password) and
// records device registrations.
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorServer {

    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public VendorServer(Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clients/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file))
                reply(exchange, 200, Files.readAllBytes(file));
            else
                reply(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app/user.cfm", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            boolean known = Files.readAllLines(folder.resolve("users.txt"))
                    .contains(query.get("username") + ":" + query.get("password"));
            reply(exchange, 200, (known ? "OK," + query.get("username")
                    : "<span class=\"errortext\"><b>Incorrect username or password.</b></span>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/registerDevice", exchange -> {
            registrations.add(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}
