/*
 * Stand-in for the SDK's device API (/v7), which can't be had here. It keeps devices, each device's
 * messages with their read marks, posted session events and posted locations, and answers every
 * request from that state. Each app's messages are seeded from stubs/data/devices.json; the HTTP
 * Basic user (the app key) selects the app.
 */
package com.evnetix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApiServer extends StubHttp {
    private static final Pattern DEVICE = Pattern.compile("/v7/devices/([^/]+)(\\.json|/.*)");

    private final JSONObject apps;
    private final Map<String, StoredDevice> devices = new LinkedHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** One registered device and what it has sent and been sent. */
    public static class StoredDevice {
        public final String appKey;
        public final JSONObject json;
        public final Map<String, JSONObject> messages = new LinkedHashMap<>();
        public final List<JSONObject> events = new ArrayList<>();
        public final List<JSONObject> locations = new ArrayList<>();
        /** "METHOD path" of each request made for this device, creation included. */
        public final List<String> requests = new ArrayList<>();

        StoredDevice(String appKey, JSONObject json) {
            this.appKey = appKey;
            this.json = json;
        }

        public synchronized int unreadCount() {
            int unread = 0;
            for (JSONObject message : messages.values()) {
                unread += message.optBoolean("is_read") ? 0 : 1;
            }
            return unread;
        }
    }

    public DeviceApiServer(int port) throws IOException, JSONException {
        super(port);
        apps = new JSONObject(readResource("/stubs/devices.json")).getJSONObject("apps");
    }

    /** The devices registered under an app key, oldest first. */
    public synchronized List<StoredDevice> devices(String appKey) {
        List<StoredDevice> found = new ArrayList<>();
        for (StoredDevice device : devices.values()) {
            if (device.appKey.equals(appKey)) {
                found.add(device);
            }
        }
        return found;
    }

    @Override
    void handle(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if ("POST".equals(method) && override != null) {
            method = override;
        }
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            sendSolidPng(exchange, path.substring(8, path.length() - 4));
            return;
        }
        String appKey = appKey(exchange);
        if (appKey == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"devices\"");
            sendJson(exchange, 401, new JSONObject().put("error", "unknown app key"));
            return;
        }
        if ("/v7/devices.json".equals(path) && "POST".equals(method)) {
            sendJson(exchange, 200, new JSONObject().put("device", create(appKey, new JSONObject(body(exchange)))));
            return;
        }
        Matcher matcher = DEVICE.matcher(path);
        StoredDevice device = matcher.matches() ? device(matcher.group(1), appKey) : null;
        if (device == null) {
            sendJson(exchange, 404, new JSONObject().put("error", "no such device"));
            return;
        }
        synchronized (device) {
            device.requests.add(method + " " + path);
            route(exchange, method, matcher.group(2), device);
        }
    }

    private void route(HttpExchange exchange, String method, String rest, StoredDevice device) throws Exception {
        String[] parts = rest.split("/");
        if (".json".equals(rest)) {
            if (!"GET".equals(method)) {
                update(device.json, new JSONObject(body(exchange)).getJSONObject("device"), "PUT".equals(method));
            }
            sendJson(exchange, 200, new JSONObject().put("device", device.json));
        } else if ("/messages.json".equals(rest) && "GET".equals(method)) {
            JSONArray list = new JSONArray();
            for (JSONObject message : device.messages.values()) {
                list.put(present(message));
            }
            sendJson(exchange, 200, unread(device).put("messages", list));
        } else if ("/messages/in_app_message.json".equals(rest) && "GET".equals(method)) {
            Object offered = JSONObject.NULL;
            for (JSONObject message : device.messages.values()) {
                if (message.optBoolean("in_app") && !message.optBoolean("is_read")) {
                    offered = present(message);
                    break;
                }
            }
            sendJson(exchange, 200, unread(device).put("message", offered));
        } else if ("/messages/mark_as_read.json".equals(rest) && "POST".equals(method)) {
            JSONArray ids = new JSONObject(body(exchange)).optJSONArray("message_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                markRead(device, ids.getString(i));
            }
            sendJson(exchange, 200, unread(device));
        } else if (parts.length == 4 && "mark_as_read.json".equals(parts[3]) && "POST".equals(method)) {
            markRead(device, parts[2]);
            sendJson(exchange, 200, unread(device));
        } else if (parts.length == 3 && "messages".equals(parts[1]) && "GET".equals(method)) {
            String name = parts[2];
            JSONObject message = device.messages.get(name.replaceAll("\\.(json|html)$", ""));
            if (message == null) {
                sendJson(exchange, 404, new JSONObject().put("error", "no such message"));
            } else if (name.endsWith(".html")) {
                sendHtml(exchange, 200, "<html><head><title>" + escape(message.optString("title")) + "</title></head><body><h1>"
                        + escape(message.optString("title")) + "</h1><p>" + escape(message.optString("text")) + "</p></body></html>");
            } else {
                sendJson(exchange, 200, unread(device).put("message", present(message)));
            }
        } else if ("/sessions.json".equals(rest) && "POST".equals(method)) {
            JSONObject session = new JSONObject(body(exchange)).getJSONObject("session");
            for (String key : new String[]{"events", "custom_events"}) {
                JSONArray events = session.optJSONArray(key);
                for (int i = 0; events != null && i < events.length(); i++) {
                    device.events.add(events.getJSONObject(i));
                }
            }
            sendJson(exchange, 200, new JSONObject());
        } else if ("/locations.json".equals(rest) && "POST".equals(method)) {
            device.locations.add(new JSONObject(body(exchange)).getJSONObject("location"));
            sendJson(exchange, 200, new JSONObject());
        } else {
            sendJson(exchange, 404, new JSONObject().put("error", "unknown path"));
        }
    }

    private String appKey(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        String user = credentials.split(":", 2)[0];
        return apps.has(user) ? user : null;
    }

    private synchronized StoredDevice device(String id, String appKey) {
        StoredDevice device = devices.get(id);
        return device != null && device.appKey.equals(appKey) ? device : null;
    }

    private synchronized JSONObject create(String appKey, JSONObject body) throws JSONException {
        JSONObject json = new JSONObject();
        update(json, body.getJSONObject("device"), true);
        String id = "device-" + nextId.getAndIncrement();
        json.put("id", id);
        StoredDevice device = new StoredDevice(appKey, json);
        device.requests.add("POST /v7/devices.json");
        JSONArray seeded = apps.getJSONObject(appKey).getJSONArray("messages");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject message = new JSONObject(seeded.getJSONObject(i).toString());
            device.messages.put(message.getString("id"), message);
        }
        devices.put(id, device);
        return json;
    }

    /** Copies the sent fields; "custom" attributes merge unless replace is set. */
    private static void update(JSONObject stored, JSONObject sent, boolean replace) throws JSONException {
        Iterator<String> keys = sent.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("custom".equals(key) && !replace && stored.has(key)) {
                JSONObject custom = sent.getJSONObject(key);
                for (Iterator<String> names = custom.keys(); names.hasNext(); ) {
                    String name = names.next();
                    stored.getJSONObject(key).put(name, custom.get(name));
                }
            } else if (!"id".equals(key)) {
                stored.put(key, sent.get(key));
            }
        }
    }

    private static void markRead(StoredDevice device, String messageId) throws JSONException {
        JSONObject message = device.messages.get(messageId);
        if (message != null) {
            message.put("is_read", true);
        }
    }

    private static JSONObject unread(StoredDevice device) throws JSONException {
        return new JSONObject().put("unread_count", device.unreadCount());
    }

    /** The message as the device API sends it: its picture colour becomes a URL on this server. */
    private JSONObject present(JSONObject message) throws JSONException {
        JSONObject sent = new JSONObject(message.toString());
        Object colour = sent.remove("image_colour");
        if (colour != null) {
            sent.put("image_url", url() + "/images/" + colour + ".png");
        }
        return sent;
    }
}
