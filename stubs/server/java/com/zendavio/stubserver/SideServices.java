// Stand-in for the app configurator (config_url), the ArcGIS geocoder (arcgis_url), the GeoJSON hosts of the map
// layers (assets/layers.json), Cloudinary's image upload and delivery, and the web pages the app links to.
package com.zendavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zendavio.stubserver.StubServer.Fail;
import com.zendavio.stubserver.StubServer.Reply;
import com.zendavio.stubserver.StubServer.Req;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves the config, geocoder, map layer, image upload and web page routes from the shared Store's
 * data rather than calling the real services.
 */
final class SideServices {

    private final Store store;

    SideServices(Store store) {
        this.store = store;
    }

    Reply handle(String area, Req r) throws IOException {
        switch (area) {
            case "config":
                return config(r);
            case "arcgis":
                return geocoder(r);
            case "layers":
                return layer(r);
            case "cloudinary":
                return r.method.equals("POST") ? upload(r) : uploaded(r);
            case "web":
                return page(r);
            default:
                throw new Fail(404, -1, "not found");
        }
    }

    // ---- app configurator

    private Reply config(Req r) {
        if (!store.data.get("apiKey").getAsString().equals(r.header("X-AppConfigurator-ApiKey"))) {
            throw new Fail(403, -1, "invalid api key");
        }
        String shortcut = r.seg.length > 1 ? r.seg[1].toLowerCase(Locale.ROOT) : store.data.get("singleProvider").getAsString();
        Store.Provider p = store.providers.get(shortcut);
        if (p == null) {
            throw new Fail(404, -1, "provider not found: " + shortcut);
        }
        String version = r.header("X-AppConfigurator-AppVersion");
        if (compareVersions(version, p.data.get("minVersion").getAsString()) < 0) {
            return Reply.error(409, 4001, "app version " + version + " is no longer supported")
                    .header("X-AppConfigurator-Status", "4001");
        }
        JsonObject config = p.data.getAsJsonObject("runtimeConfiguration").deepCopy();
        config.getAsJsonObject("GeneralConfiguration").addProperty("BaseUrl", store.serverUrl + "/api/" + p.shortcut + "/");
        Reply reply = Reply.json(200, config);
        if (compareVersions(version, p.data.get("currentVersion").getAsString()) < 0) {
            reply.header("X-AppConfigurator-Status", "1001");
        }
        return reply;
    }

    /** Compares the first dotted number in each text ("A - 1.0.2" counts as 1.0.2); a text without one is lowest. */
    static int compareVersions(String a, String b) {
        int[] x = versionParts(a);
        int[] y = versionParts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? x[i] : 0) - (i < y.length ? y[i] : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int[] versionParts(String text) {
        Matcher m = Pattern.compile("\\d+(\\.\\d+)*").matcher(text == null ? "" : text);
        if (!m.find()) {
            return new int[]{-1};
        }
        String[] parts = m.group().split("\\.");
        int[] res = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            res[i] = Integer.parseInt(parts[i]);
        }
        return res;
    }

    // ---- geocoder: suggestions and address candidates over the data file's addresses

    private Reply geocoder(Req r) {
        String op = r.seg[r.seg.length - 1];
        List<JsonObject> found = new ArrayList<>();
        String magicKey = r.q("magicKey");
        JsonArray addresses = store.data.getAsJsonArray("addresses");
        // The magicKey is read as an index into the data file's addresses array, whereas an ArcGIS
        // magicKey is an opaque token.
        if (magicKey != null && op.equals("findAddressCandidates")) {
            found.add(addresses.get(Integer.parseInt(magicKey)).getAsJsonObject());
        } else {
            String text = op.equals("suggest") ? r.q("text") : r.q("SingleLine");
            for (JsonElement e : addresses) {
                if (matches(e.getAsJsonObject().get("text").getAsString(), text)) {
                    found.add(e.getAsJsonObject());
                }
            }
        }
        if (r.q("location") != null) {
            String[] xy = r.q("location").split(",");
            final double x = Double.parseDouble(xy[0]);
            final double y = Double.parseDouble(xy[1]);
            found.sort(Comparator.comparingDouble(a -> Math.hypot(
                    (a.get("longitude").getAsDouble() - x) * Math.cos(Math.toRadians(y)), a.get("latitude").getAsDouble() - y)));
        }
        String max = r.q(op.equals("suggest") ? "maxSuggestions" : "maxLocations");
        if (max != null && found.size() > Integer.parseInt(max)) {
            found = found.subList(0, Integer.parseInt(max));
        }
        JsonObject res = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject a : found) {
            JsonObject o = new JsonObject();
            double x = a.get("longitude").getAsDouble();
            double y = a.get("latitude").getAsDouble();
            if (op.equals("suggest")) {
                o.addProperty("text", a.get("text").getAsString());
                o.addProperty("magicKey", String.valueOf(indexOf(addresses, a)));
                o.addProperty("isCollection", a.has("extent"));
            } else {
                o.addProperty("address", a.get("text").getAsString());
                JsonObject location = new JsonObject();
                location.addProperty("x", x);
                location.addProperty("y", y);
                o.add("location", location);
                // Every candidate gets a score of 100 here, whereas ArcGIS scores each candidate
                // by how well it matches the input.
                o.addProperty("score", 100);
                double d = a.has("extent") ? a.get("extent").getAsDouble() : 0;
                JsonObject extent = new JsonObject();
                extent.addProperty("xmin", x - d);
                extent.addProperty("ymin", y - d);
                extent.addProperty("xmax", x + d);
                extent.addProperty("ymax", y + d);
                o.add("extent", extent);
            }
            list.add(o);
        }
        if (!op.equals("suggest")) {
            JsonObject reference = new JsonObject();
            // The spatial reference is always 4326 and any outSR parameter is ignored, whereas
            // ArcGIS returns coordinates in the requested reference.
            reference.addProperty("wkid", 4326);
            reference.addProperty("latestWkid", 4326);
            res.add("spatialReference", reference);
        }
        res.add(op.equals("suggest") ? "suggestions" : "candidates", list);
        return Reply.json(200, res);
    }

    private static boolean matches(String address, String typed) {
        if (typed == null || typed.trim().isEmpty()) {
            return false;
        }
        for (String word : typed.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (!address.toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(JsonArray array, JsonElement e) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) == e) {
                return i;
            }
        }
        return -1;
    }

    // ---- layer GeoJSON

    private Reply layer(Req r) {
        String id = r.seg.length == 2 ? r.seg[1].replaceAll("\\.geojson$", "") : "";
        JsonArray points = store.data.getAsJsonObject("layers").getAsJsonArray(id);
        if (points == null) {
            throw new Fail(404, -1, "no layer " + id);
        }
        JsonArray features = new JsonArray();
        for (JsonElement e : points) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            JsonArray coordinates = new JsonArray();
            coordinates.add(p.remove("longitude"));
            coordinates.add(p.remove("latitude"));
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Point");
            geometry.add("coordinates", coordinates);
            features.add(feature(geometry, p));
        }
        return Reply.json(200, featureCollection(features));
    }

    static JsonObject feature(JsonObject geometry, JsonObject properties) {
        JsonObject f = new JsonObject();
        f.addProperty("type", "Feature");
        f.add("geometry", geometry);
        f.add("properties", properties);
        return f;
    }

    static JsonObject featureCollection(JsonArray features) {
        JsonObject fc = new JsonObject();
        fc.addProperty("type", "FeatureCollection");
        fc.add("features", features);
        return fc;
    }

    // ---- Cloudinary: multipart upload to /cloudinary/v1_1/<cloud>/image/upload, delivery below /cloudinary/<cloud>/

    private Reply upload(Req r) {
        if (r.seg.length != 5 || !r.seg[1].equals("v1_1") || !r.seg[4].equals("upload")) {
            throw new Fail(404, -1, "not found");
        }
        String cloud = r.seg[2];
        String boundary = r.header("Content-Type").replaceAll("^.*boundary=\"?([^\";]+)\"?.*$", "$1");
        byte[] file = null;
        String publicId = null;
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        // Only the file and public_id fields are read, and no api_key, signature or upload_preset
        // is checked, whereas Cloudinary rejects an upload that has neither a valid signature nor
        // an unsigned preset.
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String name = part.substring(0, split).replaceAll("(?s)^.*?[; ]name=\"([^\"]*)\".*$", "$1");
            String value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            if (name.equals("file")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.equals("public_id")) {
                publicId = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        if (file == null) {
            return Reply.json(400, errorObject("Missing required parameter - file"));
        }
        // Any file that does not start with the PNG signature is labelled jpg, whereas Cloudinary
        // detects the actual image format.
        boolean png = file.length > 1 && file[0] == (byte) 0x89 && file[1] == 'P';
        String format = png ? "png" : "jpg";
        if (publicId == null) {
            publicId = "upload" + store.uploads.size();
        }
        long version = System.currentTimeMillis() / 1000;
        String path = cloud + "/image/upload/v" + version + "/" + publicId + "." + format;
        store.uploads.put(path, file);
        JsonObject res = new JsonObject();
        res.addProperty("public_id", publicId);
        res.addProperty("version", version);
        res.addProperty("format", format);
        res.addProperty("resource_type", "image");
        res.addProperty("type", "upload");
        res.addProperty("bytes", file.length);
        res.addProperty("url", store.serverUrl + "/cloudinary/" + path);
        // secure_url repeats url with the server's own scheme, whereas Cloudinary gives an http
        // url and an https secure_url.
        res.addProperty("secure_url", store.serverUrl + "/cloudinary/" + path);
        return Reply.json(200, res);
    }

    private static JsonObject errorObject(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", error);
        return o;
    }

    private Reply uploaded(Req r) {
        String path = String.join("/", r.seg).substring("cloudinary/".length());
        byte[] file = store.uploads.get(path);
        if (file == null) {
            throw new Fail(404, -1, "no such image");
        }
        return new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
    }

    // ---- web pages (register, forgot password, privacy, additional content)

    private Reply page(Req r) {
        String name = r.seg.length > 1 ? r.seg[1] : "";
        String html = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>"
                + "<p>Page '" + name + "' of the stand-in server.</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- a plain one-colour PNG, for entity images

    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(content.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(content);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(content);
        d.writeInt((int) crc.getValue());
    }
}
