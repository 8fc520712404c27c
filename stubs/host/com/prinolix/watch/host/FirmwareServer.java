// Stand-in for the firmware server: serves the files of a folder over HTTP (the release XML, the
// component zips under 0x<PnP>/, the OAD bins), 404 for anything else.
// Start: java stubs/host/com/prinolix/watch/host/FirmwareServer.java FOLDER PORT
package com.prinolix.watch.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FirmwareServer {
    private final Path root;
    private final HttpServer server;

    public FirmwareServer(File folder, int port) throws IOException {
        root = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    public FirmwareServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that the app's firmware setting takes, e.g. http://127.0.0.1:8080/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        FirmwareServer server = new FirmwareServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Serving " + server.root + " at " + server.baseUrl());
    }
}
