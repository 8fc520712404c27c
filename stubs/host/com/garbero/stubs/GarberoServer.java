/*
 * handle routes each request by path: GET /stored is answered from memory, and any other request
 * has its body parsed as a JSON object and passed to login or messages. Any RuntimeException, such
 * as a body that is not a JSON object or a missing session_key or packet_id, gives BAD_REQUEST,
 * and every answer goes out with HTTP 200. Sessions, seen packet ids and stored messages are only
 * touched under the instance lock, so login, messages, storedJson and stored() never interleave.
 * Messages are kept as JSON text and parsed again for GET /stored.
 */
package com.garbero.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the remote logging service of the com.garbero.android library: POST device/login
 * gives each login with an accepted application key a fresh session key and a bootstrap; POST
 * device/messages stores each packet's messages under its session key, a resent packet once;
 * GET stored shows them as {"session key": [messages]}, and with print on each is also a line on
 * stdout. Usage: GarberoServer <port> <application key>...
 */
public class GarberoServer {

	/** The logging_level that logins are told. */
	public volatile String loggingLevel = "VERBOSE";
	public volatile boolean print = false;

	private int port;
	private final Set<String> appKeys;
	private final Set<String> sessions = new HashSet<String>();
	private final Set<String> packets = new HashSet<String>();
	private final Map<String, List<String>> stored = new LinkedHashMap<String, List<String>>();
	private HttpServer http;

	public GarberoServer(int port, String... appKeys) {
		this.port = port;
		this.appKeys = new HashSet<String>(Arrays.asList(appKeys));
	}

	/** Starts, or starts again on the same port; returns the port. */
	public synchronized int start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return port = http.getAddress().getPort();
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		http = null;
	}

	/** The messages stored under each session key, in the order they came. */
	public synchronized Map<String, List<String>> stored() {
		Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> e : stored.entrySet()) {
			copy.put(e.getKey(), new ArrayList<String>(e.getValue()));
		}
		return copy;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		JsonObject answer;
		try {
			if (ex.getRequestMethod().equals("GET") && path.equals("/stored")) {
				answer = storedJson();
			} else {
				JsonObject req = JsonParser.parseString(
						new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
				answer = path.equals("/device/login") ? login(req)
						: path.equals("/device/messages") ? messages(req) : status("BAD_REQUEST");
			}
		} catch (RuntimeException e) {
			answer = status("BAD_REQUEST");
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static JsonObject status(String status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return o;
	}

	private synchronized JsonObject login(JsonObject req) {
		JsonElement key = req.get("application_key");
		if (key == null || !key.isJsonPrimitive() || !appKeys.contains(key.getAsString())) {
			return status("BAD_APPLICATION");
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		JsonObject filter = new JsonObject();
		for (String f : new String[] { "screen", "power", "location", "networking", "telephony", "system", "custom" }) {
			filter.addProperty(f, f.equals("networking"));
		}
		JsonObject conf = new JsonObject();
		conf.addProperty("log_emulator", true);
		conf.addProperty("logging_level", loggingLevel);
		conf.add("condition_filter", filter);
		JsonObject bootstrap = new JsonObject();
		bootstrap.addProperty("permissions", "FULL");
		bootstrap.add("configuration", conf);
		JsonObject o = status("OK");
		o.addProperty("session_key", session);
		o.add("bootstrap", bootstrap);
		return o;
	}

	private synchronized JsonObject messages(JsonObject req) {
		String session = req.get("session_key").getAsString();
		if (!sessions.contains(session)) {
			return status("BAD_SESSION");
		}
		if (packets.add(session + " " + req.get("packet_id").getAsString())) {
			List<String> list = stored.computeIfAbsent(session, k -> new ArrayList<String>());
			for (JsonElement m : req.getAsJsonArray("messages")) {
				list.add(m.toString());
				if (print) System.out.println(session + " " + m);
			}
		}
		return status("OK");
	}

	private synchronized JsonObject storedJson() {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, List<String>> e : stored.entrySet()) {
			JsonArray a = new JsonArray();
			for (String m : e.getValue()) {
				a.add(JsonParser.parseString(m));
			}
			o.add(e.getKey(), a);
		}
		return o;
	}

	public static void main(String[] args) throws IOException {
		GarberoServer server = new GarberoServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		server.print = true;
		System.out.println("Garbero stand-in server on http://localhost:" + server.start());
	}
}
