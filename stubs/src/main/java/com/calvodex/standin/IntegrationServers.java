// Stand-in for the remote servers of the integrations, on one local port, answering from what it
// was sent and keeps: Zoom's OAuth server (/oauth/authorize, /oauth/token) and meeting API
// (/v2/users/{email}/meetings), the Zoho accounts server (/oauth/v2/auth, /oauth/v2/token) and the
// Desktop Central server (/servlets/DCPluginServelet, actions addCustomer and getCustomerID).
// Run: java -cp target/classes com.calvodex.standin.IntegrationServers [port, default 8189]
package com.calvodex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntegrationServers {
    private static final long TOKEN_SECONDS = 3600;
    private static final Pattern TOPIC = Pattern.compile("\"topic\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");
    private final AtomicLong ids = new AtomicLong(1000);
    /** Authorization codes and refresh tokens, to the client they were issued to. */
    private final Map<String, String> grants = new ConcurrentHashMap<String, String>();
    /** Access tokens to the time they expire. */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
    /** Desktop Central customers by name. */
    private final Map<String, Long> customers = new ConcurrentHashMap<String, Long>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8189);
        System.out.println("Stand-in servers at http://localhost:" + port);
    }

    /** Starts the servers on the port (0: a free one) and returns the port. */
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new IntegrationServers()::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if (!path.startsWith("/v2/")) {
            params.putAll(params(body));
        }
        String reply;
        int status = 200;
        if (path.equals("/oauth/authorize") || path.equals("/oauth/v2/auth")) {
            // The authorization request is answered at once with the code in a JSON body; Zoom and
            // Zoho instead ask the user to consent and then redirect the browser to the client's
            // redirect_uri with the code, which this stub neither checks nor uses.
            String code = "code" + ids.incrementAndGet();
            grants.put(code, "code:" + params.get("client_id"));
            reply = "{\"code\":\"" + code + "\"}";
        } else if (path.equals("/oauth/token") || path.equals("/oauth/v2/token")) {
            reply = token(client(exchange, params), params);
            status = reply.contains("\"error\"") ? 400 : 200;
        } else if (path.startsWith("/v2/users/") && path.endsWith("/meetings") && "POST".equals(exchange.getRequestMethod())) {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Long expires = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
            Matcher topic = TOPIC.matcher(body);
            if (expires == null || expires < System.currentTimeMillis()) {
                status = 401;
                reply = "{\"code\":124,\"message\":\"Invalid access token.\"}";
            } else if (!topic.find()) {
                status = 400;
                reply = "{\"code\":300,\"message\":\"Topic is required.\"}";
            } else {
                // A created meeting gets status 200 and type 1 whatever type was asked for; Zoom
                // answers 201 and keeps the requested type.
                long id = ids.incrementAndGet();
                String password = Long.toString(Math.abs((topic.group(1) + id).hashCode()) % 1000000);
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                String host = path.substring("/v2/users/".length(), path.length() - "/meetings".length());
                reply = "{\"id\":" + id + ",\"host_email\":\"" + host + "\",\"topic\":" + topic.group(1) + ",\"type\":1,\"password\":\""
                        + password + "\",\"start_url\":\"" + base + "/s/" + id + "\",\"join_url\":\"" + base + "/j/" + id + "?pwd=" + password + "\"}";
            }
        } else if (path.equals("/servlets/DCPluginServelet")) {
            String name = params.get("customerName");
            if ("addCustomer".equals(params.get("action")) && name != null) {
                customers.putIfAbsent(name, ids.incrementAndGet());
            }
            Long id = name == null ? null : customers.get(name);
            reply = "<DCResponse>" + (id == null ? "" : "<CustomerInfo customerId=\"" + id + "\" customerName=\""
                    + name.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/>") + "</DCResponse>";
        } else {
            status = 404;
            reply = "Not found";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json" : "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The client of a token request: HTTP Basic user (Zoom), else the client_id field (Zoho). */
    private static String client(HttpExchange exchange, Map<String, String> params) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            // Only the user part of the Basic credentials is read, so any secret passes; Zoom
            // checks the client secret here, and Zoho checks the client_secret field, which this
            // stub also ignores.
            return new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
        }
        return params.get("client_id");
    }

    /** Exchanges an authorization code or a refresh token of the client for new tokens. */
    private String token(String client, Map<String, String> params) {
        String grant = params.get("grant_type");
        String issued;
        if ("authorization_code".equals(grant)) {
            issued = grants.remove(String.valueOf(params.get("code")));
            issued = issued == null ? null : issued.replaceFirst("^code:", "");
        } else if ("refresh_token".equals(grant)) {
            issued = grants.get(String.valueOf(params.get("refresh_token")));
            issued = issued == null || issued.startsWith("code:") ? null : issued;
            // Each refresh token works once here; Zoho keeps a refresh token valid for reuse and
            // answers a refresh without a new one.
            grants.remove(String.valueOf(params.get("refresh_token")));
        } else {
            return "{\"error\":\"unsupported_grant_type\"}";
        }
        if (issued == null || !issued.equals(client)) {
            return "{\"error\":\"invalid_grant\"}";
        }
        String access = "access" + ids.incrementAndGet();
        String refresh = "refresh" + ids.incrementAndGet();
        accessTokens.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        grants.put(refresh, client);
        return "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"refresh_token\":\"" + refresh + "\",\"expires_in\":" + TOKEN_SECONDS + "}";
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
