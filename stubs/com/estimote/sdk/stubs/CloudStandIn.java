package com.estimote.sdk.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the cloud, a server that cannot be had here: a small HTTP server on 127.0.0.1 that
 * keeps device records as JSON and a firmware catalogue (the newest firmware per hardware).
 * GET devices/{id} answers the record; POST devices/{id} deep-merges the body into it (objects
 * merged, everything else replaced) and answers the merged record; a body carrying a status also
 * drops the pending settings the device has just applied. GET firmware/{hardware} answers the
 * newest firmware, GET firmware/{hardware}/{application}/image its image. Unknown things are 404.
 */
public class CloudStandIn {

  private final HttpServer server;
  private final Map<String, JsonObject> devices = new HashMap<>();
  private final Map<String, JsonObject> firmware = new HashMap<>();
  private final Map<String, byte[]> images = new HashMap<>();

  public CloudStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override public void handle(HttpExchange exchange) throws IOException {
        respond(exchange);
      }
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * Registers a device with the given record, as JSON.
   */
  public synchronized void putDevice(String id, String json) {
    JsonObject record = JsonParser.parseString(json).getAsJsonObject();
    record.addProperty("identifier", id);
    devices.put(id, record);
  }

  public synchronized JsonObject device(String id) {
    JsonObject record = devices.get(id);
    return record == null ? null : record.deepCopy();
  }

  /**
   * Makes the given application version the newest for the hardware. Its image starts with the
   * version, NUL-terminated, which is how the device stand-in learns what it installed.
   */
  public synchronized void putFirmware(String hardware, String application, String bootloader) {
    JsonObject entry = new JsonObject();
    entry.addProperty("application", application);
    entry.addProperty("hardware", hardware);
    entry.addProperty("bootloader", bootloader);
    firmware.put(hardware, entry);
    ByteArrayOutputStream image = new ByteArrayOutputStream();
    image.writeBytes((application + "\0").getBytes(StandardCharsets.US_ASCII));
    for (int i = 0; i < 64; i++) {
      image.write(i);
    }
    images.put(hardware + "/" + application, image.toByteArray());
  }

  private synchronized void respond(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
    String method = exchange.getRequestMethod();
    byte[] body = null;
    if (path.length == 2 && path[0].equals("devices") && devices.containsKey(path[1])) {
      JsonObject record = devices.get(path[1]);
      if (method.equals("POST")) {
        JsonObject changes = JsonParser.parseReader(
            new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        merge(record, changes);
        if (changes.has("status")) {
          record.remove("pendingSettings");
        }
      }
      body = record.toString().getBytes(StandardCharsets.UTF_8);
    } else if (path.length == 2 && path[0].equals("firmware") && firmware.containsKey(path[1])) {
      body = firmware.get(path[1]).toString().getBytes(StandardCharsets.UTF_8);
    } else if (path.length == 4 && path[0].equals("firmware") && path[3].equals("image")) {
      body = images.get(path[1] + "/" + path[2]);
    }
    if (body == null) {
      body = "Not found".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(404, body.length);
    } else {
      exchange.sendResponseHeaders(200, body.length);
    }
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private static void merge(JsonObject target, JsonObject changes) {
    for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
      JsonElement current = target.get(change.getKey());
      if (current != null && current.isJsonObject() && change.getValue().isJsonObject()) {
        merge(current.getAsJsonObject(), change.getValue().getAsJsonObject());
      } else {
        target.add(change.getKey(), change.getValue().deepCopy());
      }
    }
  }
}
