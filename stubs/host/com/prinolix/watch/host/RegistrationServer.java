// Stand-in for the registration server (an HTTP object store for users, phones, watches and their
// samples): GET/POST/PUT /objects[/{id}] and POST /objects/{id}/samples, all kept in memory.
// Run: java -cp <android-all jar, for org.json> stubs/host/com/prinolix/watch/host/RegistrationServer.java [port]
package com.prinolix.watch.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationServer {

    private final HttpServer server;
    private final Map<String, JSONObject> objects = new HashMap<>();
    private final Map<String, List<JSONObject>> samples = new HashMap<>();
    private final List<String> queries = new ArrayList<>();

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/objects", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored object, or null. */
    public synchronized JSONObject getObject(String id) {
        return objects.get(id);
    }

    /** Every samples body posted for the object, in order. */
    public synchronized List<JSONObject> getSamples(String id) {
        return samples.getOrDefault(id, new ArrayList<>());
    }

    /** The query of every request, as sent. */
    public synchronized List<String> getQueries() {
        return new ArrayList<>(queries);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        queries.add(exchange.getRequestURI().getRawQuery());
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", "objects", id, "samples"
        int status = 404;
        String answer = "";
        try {
            JSONObject body = "GET".equals(method) ? null : new JSONObject(read(exchange.getRequestBody()));
            if (path.length == 2 && "POST".equals(method)) {
                String id = body.optString("deviceid", body.optString("username"));
                if (id.isEmpty()) {
                    status = 400;
                } else {
                    objects.put(id, body);
                    status = 201;
                }
            } else if (path.length == 3 && objects.containsKey(path[2]) && "GET".equals(method)) {
                status = 200;
                answer = objects.get(path[2]).toString();
            } else if (path.length == 3 && objects.containsKey(path[2]) && "PUT".equals(method)) {
                JSONObject stored = objects.get(path[2]);
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    stored.put(key, body.get(key));
                }
                status = 200;
            } else if (path.length == 4 && "samples".equals(path[3]) && "POST".equals(method)) {
                samples.computeIfAbsent(path[2], k -> new ArrayList<>()).add(body);
                status = 201;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer server = new RegistrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Registration server at " + server.getUrl());
    }
}
