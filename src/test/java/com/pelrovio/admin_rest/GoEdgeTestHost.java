package com.pelrovio.admin_rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The embedded edge host as GoEdgeService runs it (through goedge-host.sh): it reads
 * --config, records its arguments and environment in host.args, serves the POS page and an
 * authorized GET /status on the config's loopback port, and ends when its stdin closes.
 */
public final class GoEdgeTestHost {
    public static void main(String[] args) throws Exception {
        // args[1] is the value after --config, so the caller must pass that flag first.
        String config = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        int port = Integer.parseInt(value(config, "port"));
        // This is a relative path, and the test reads host.args from the host directory, so the
        // program must be started with that directory as its working directory.
        try (FileWriter out = new FileWriter("host.args")) {
            out.write(String.join(" ", args) + "\n" + System.getenv().keySet());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> reply(exchange, 200, "<html>local POS</html>"));
        server.createContext("/status", exchange -> {
            // Without exactly "Bearer " plus the config secret, /status answers 401 with an empty
            // object.
            boolean authorized = ("Bearer " + value(config, "secret"))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"));
            reply(exchange, authorized ? 200 : 401, !authorized ? "{}"
                    : "{\"message\":\"Ready\",\"restaurant_name\":\"Harbour Bistro\",\"restaurant_id\":\""
                    + value(config, "restaurant_id") + "\",\"unsynced\":2,\"dead\":0,\"lan_available\":true,"
                    + "\"lan_message\":\"\",\"ready\":true}");
        });
        server.start();
        // GoEdgeTest waits for this line in host.log before it asks for status.
        System.out.println("host listening on " + port);
        // Serves until stdin reaches end of stream, then stops the server without a grace period.
        while (System.in.read() != -1) { }
        server.stop(0);
    }

    /** A top-level string or number of the flat config.json. */
    private static String value(String json, String key) {
        // This is not a JSON parser. It captures up to the next quote, comma or closing brace, so
        // it fits only flat values without escapes, and a missing key gives "".
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
