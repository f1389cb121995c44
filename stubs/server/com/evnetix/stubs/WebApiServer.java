/*
 * Stand-in for the showcase's web API and a plain stand-in for its sign-in service, which can't be
 * had here. The sign-in page takes an email; submitting it opens a session, sets its cookie and
 * redirects to the site root. /web/v1/apps lists the signed-in user's apps from
 * stubs/data/web.json (icons are solid placeholder squares) and /web/v1/sessions/current names the
 * user; both answer 401 without a valid session cookie.
 */
package com.evnetix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiServer extends StubHttp {
    public static final String SESSION_COOKIE = "session";
    private static final String SIGN_IN_PATH = "/web/v1/user/auth/auth0p";

    private final JSONObject users;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public WebApiServer(int port) throws IOException, JSONException {
        super(port);
        users = new JSONObject(readResource("/stubs/web.json")).getJSONObject("users");
    }

    @Override
    void handle(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        if (SIGN_IN_PATH.equals(path) && "GET".equals(method)) {
            sendHtml(exchange, 200, "<html><body><form method=\"post\" action=\"" + SIGN_IN_PATH + "\">"
                    + "<input type=\"email\" name=\"email\"/><button type=\"submit\">Sign in</button></form></body></html>");
        } else if (SIGN_IN_PATH.equals(path) && "POST".equals(method)) {
            String email = null;
            for (String field : body(exchange).split("&")) {
                if (field.startsWith("email=")) {
                    email = URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8).trim();
                }
            }
            if (email == null || email.isEmpty()) {
                sendHtml(exchange, 400, "<html><body>An email is needed to sign in.</body></html>");
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, email);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
            exchange.getResponseHeaders().set("Location", "/");
            send(exchange, 302, "text/plain", new byte[0]);
        } else if ("/".equals(path)) {
            sendHtml(exchange, 200, "<html><body>Signed in.</body></html>");
        } else if (path.startsWith("/icons/") && path.endsWith(".png")) {
            sendSolidPng(exchange, path.substring(7, path.length() - 4));
        } else if ("/web/v1/apps".equals(path) || "/web/v1/sessions/current".equals(path)) {
            String email = sessions.get(String.valueOf(cookie(exchange)));
            if (email == null) {
                sendJson(exchange, 401, new JSONObject().put("error", "not signed in"));
            } else if (path.endsWith("/apps")) {
                sendJson(exchange, 200, new JSONObject().put("apps", apps(email)));
            } else {
                sendJson(exchange, 200, new JSONObject().put("session", new JSONObject().put("email", email)));
            }
        } else {
            sendJson(exchange, 404, new JSONObject().put("error", "unknown path"));
        }
    }

    private JSONArray apps(String email) throws JSONException {
        JSONObject user = users.optJSONObject(email);
        JSONArray apps = new JSONArray();
        JSONArray listed = user == null ? new JSONArray() : user.getJSONArray("apps");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject app = new JSONObject(listed.getJSONObject(i).toString());
            app.put("icon_url", url() + "/icons/" + app.remove("icon_colour") + ".png");
            apps.put(app);
        }
        return apps;
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && SESSION_COOKIE.equals(nameValue[0])) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    /** Signs in as a browser would and returns the session cookie it was given. */
    public String signIn(String email) throws IOException {
        java.net.HttpURLConnection connection =
                (java.net.HttpURLConnection) new java.net.URL(url() + SIGN_IN_PATH).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("email=" + java.net.URLEncoder.encode(email, StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8));
        connection.getResponseCode();
        String cookie = connection.getHeaderField("Set-Cookie");
        connection.disconnect();
        return cookie.split(";")[0];
    }
}
