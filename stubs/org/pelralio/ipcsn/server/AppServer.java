/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * stores the alarms, routes, locations and tag infos that the plug-in posts and answers from
 * them. It prints each request it gets.
 */
package org.pelralio.ipcsn.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppServer implements HttpHandler {

    /** One request as the server got it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String authorization;
        public final Map<String, String> params;

        Request(String method, String path, String query, String authorization, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + params;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final List<JSONObject> alarms = new ArrayList<JSONObject>();
    private final List<Map<String, String>> locations = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> tagInfos = new ArrayList<Map<String, String>>();
    private int openRoute = 0;
    private int routes = 0;

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
    }

    public AppServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's address, ending in a slash, as the plug-in's smooth_server setting wants it. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Authorization"), decode(readBody(exchange.getRequestBody())));
        requests.add(request);
        System.out.println("server: " + request);

        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            synchronized (this) {
                if (request.method.equals("GET")) {
                    if (!alarms.isEmpty()) reply = alarms.get(alarms.size() - 1);
                } else if (path.endsWith("/ncp/")) {
                    reply = createAlarm(request.params);
                } else if (path.endsWith("/locations/")) {
                    locations.add(request.params);
                    reply.put("action", "location").put("result", "ok");
                } else if (path.endsWith("/tag_info/")) {
                    tagInfos.add(request.params);
                    reply.put("action", "tag_info").put("result", "ok");
                } else {
                    status = 404;
                }
            }
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject createAlarm(Map<String, String> params) throws Exception {
        String presstype = params.get("presstype");
        String buttonId = params.get("button_id");
        String alarmdata = presstype + " press at " + params.get("address");
        int button = Integer.parseInt(buttonId);
        JSONObject alarm = new JSONObject()
                .put("id", alarms.size() + 1)
                .put("title", "Alarm from tag " + params.get("ipcs_id"))
                .put("alarmdata", alarmdata)
                .put("sound", String.valueOf(Math.max(1, Math.min(4, button))));
        alarms.add(alarm);

        JSONObject reply = new JSONObject();
        if ("Double".equals(presstype)) {
            reply.put("action", "AUTO_TRACE");
            if (openRoute == 0) {
                openRoute = ++routes;
                reply.put("result", "created").put("route_id", String.valueOf(openRoute));
            } else {
                reply.put("result", "closed").put("route_id", String.valueOf(openRoute));
                openRoute = 0;
            }
        } else {
            reply.put("action", "button" + buttonId + "0" + params.get("count"))
                    .put("result", "pass")
                    .put("route_id", "0")
                    .put("alarmdata", alarmdata);
        }
        return reply;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    private static Map<String, String> decode(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
