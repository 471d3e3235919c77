// Stand-in for the app's servers: the app configurator, the booking server's REST API with its entity images, the
// ArcGIS address geocoder, the layer GeoJSON hosts, the Cloudinary image upload and the web pages the app links to.
// One loopback HTTP server; state in memory, seeded from stubs/server/data.json.
package com.zendavio.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Store store;
    private final RestApi restApi;
    private final SideServices sideServices;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store("http://localhost:" + server.getAddress().getPort());
        restApi = new RestApi(store);
        sideServices = new SideServices(store);
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
    }

    public static StubServer start(int port) throws IOException {
        StubServer stubServer = new StubServer(port);
        stubServer.server.start();
        return stubServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(18080);
        System.out.println("stub server on http://localhost:18080");
        Thread.currentThread().join();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        Reply reply;
        try {
            // one request at a time: the state is plain collections
            synchronized (store) {
                String area = r.seg.length > 0 ? r.seg[0] : "";
                if (area.equals("api")) {
                    reply = restApi.handle(r);
                } else {
                    reply = sideServices.handle(area, r);
                }
            }
        } catch (Fail f) {
            reply = Reply.error(f.status, f.successCode, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, -1, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
        }
        ex.close();
    }

    /** An HTTP request: method, decoded path segments, query parameters, headers and body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            seg = path.isEmpty() ? new String[0] : path.split("/+");
            for (int i = 0; i < seg.length; i++) {
                seg[i] = decode(seg[i]);
            }
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    }
                }
            }
            body = readAll(ex.getRequestBody());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        JsonObject json() {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) {
                throw new Fail(400, -1, "JSON object expected");
            }
            return e.getAsJsonObject();
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** An answer: status, headers and an optional body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            String text = value instanceof JsonElement ? value.toString() : GSON.toJson(value);
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }

        /** The booking server's error body (CocosoftErrorResponse). */
        static Reply error(int status, int successCode, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("successCode", successCode);
            o.addProperty("message", message);
            return json(status, o);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Ends a request with an error answer. */
    static final class Fail extends RuntimeException {
        final int status;
        final int successCode;

        Fail(int status, int successCode, String message) {
            super(message);
            this.status = status;
            this.successCode = successCode;
        }
    }
}
