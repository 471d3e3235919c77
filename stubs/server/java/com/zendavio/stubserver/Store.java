// Stand-in for the booking server's and the app configurator's database: providers, users, customers, categories,
// stations, vehicles and reservations, held in memory and seeded from stubs/server/data.json.
package com.zendavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    static final String DATA_FILE = "stubs/server/data.json";
    static final long MINUTE = 60000L;

    final String serverUrl;
    final JsonObject data;
    final Map<String, Provider> providers = new LinkedHashMap<>();
    /** Uploaded images by path below /cloudinary/. */
    final Map<String, byte[]> uploads = new HashMap<>();

    Store(String serverUrl) throws IOException {
        this.serverUrl = serverUrl;
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("{server}", serverUrl)).getAsJsonObject();
        long start = System.currentTimeMillis() / (15 * MINUTE) * (15 * MINUTE);
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("providers").entrySet()) {
            Provider p = new Provider(e.getKey(), e.getValue().getAsJsonObject());
            for (JsonElement r : p.data.getAsJsonArray("reservations")) {
                JsonObject o = r.getAsJsonObject();
                Booking b = new Booking();
                b.id = o.get("id").getAsInt();
                b.customerId = o.get("customerId").getAsInt();
                b.itemId = o.get("itemId").getAsInt();
                b.categoryId = p.item(b.itemId).get("categoryId").getAsInt();
                b.driverId = o.get("driverId").getAsString();
                b.from = start + o.get("fromMinutes").getAsLong() * MINUTE;
                b.until = b.from + o.get("minutes").getAsLong() * MINUTE;
                b.cancelled = o.has("cancelled");
                b.opened = o.has("opened");
                b.openedAt = b.from;
                b.insuranceType = "NoInsurance";
                b.ended = o.has("used") ? Long.valueOf(b.until) : null;
                b.milage = o.has("milage") ? o.get("milage").getAsDouble() : null;
                b.customFieldValues = o.get("customFieldValues");
                b.modified = start;
                p.bookings.add(b);
                p.nextId = Math.max(p.nextId, b.id + 100);
            }
            providers.put(e.getKey(), p);
        }
    }

    /** One provider of the configurator with its booking server's state. */
    static final class Provider {
        final String shortcut;
        final JsonObject data;
        final List<Booking> bookings = new ArrayList<>();
        /** Offers by id, each under "offer" beside what booking it needs: customerId, driverId, reservationId, itemId. */
        final Map<Integer, JsonObject> offers = new HashMap<>();
        final Map<Integer, List<Integer>> requestOffers = new HashMap<>();
        final List<JsonObject> answers = new ArrayList<>();
        int nextId = 100;

        Provider(String shortcut, JsonObject data) {
            this.shortcut = shortcut;
            this.data = data;
        }

        JsonObject byId(String list, Object id) {
            for (JsonElement e : data.getAsJsonArray(list)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(String.valueOf(id))) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        }

        JsonObject item(int id) {
            return byId("items", id);
        }

        JsonArray list(String name) {
            return data.getAsJsonArray(name);
        }

        int rule(String name) {
            return data.getAsJsonObject("rules").get(name).getAsInt();
        }

        JsonObject reservationParameter() {
            return data.getAsJsonObject("providerConfiguration").getAsJsonObject("reservationParameter");
        }

        Booking booking(int id) {
            for (Booking b : bookings) {
                if (b.id == id) {
                    return b;
                }
            }
            return null;
        }

        /** True when no reservation other than {@code except} holds the item during [from, until). */
        boolean isFree(int itemId, long from, long until, Booking except) {
            long now = System.currentTimeMillis();
            for (Booking b : bookings) {
                if (b != except && b.itemId == itemId && !b.cancelled && b.from < until && from < b.blockedUntil(now)) {
                    return false;
                }
            }
            return true;
        }

        JsonObject user(String username) {
            for (JsonElement e : data.getAsJsonArray("users")) {
                if (e.getAsJsonObject().get("username").getAsString().equals(username)) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        }
    }

    /** A reservation as the server keeps it. */
    static final class Booking {
        int id;
        int customerId;
        int itemId;
        int categoryId;
        String driverId;
        long from;
        long until;
        long modified;
        boolean cancelled;
        boolean opened;
        long openedAt;
        /** When the trip was ended (vehicle closed after use), null while not ended. */
        Long ended;
        boolean classBooked;
        Double milage;
        String insuranceType;
        String destination;
        String externalRemark;
        String callcenterComment;
        Boolean availableForRideSharing;
        JsonElement customFieldValues;

        long blockedUntil(long now) {
            if (ended != null) {
                return Math.min(until, ended);
            }
            return opened ? Math.max(until, now) : until;
        }

        String usageState(long now) {
            if (opened) {
                return now <= until ? "CurrentlyInUse" : "CurrentlyInUseAndDelayed";
            }
            if (ended != null) {
                return "HasBeenUsedAndUsageIsEnded";
            }
            return now <= until ? "NotInUseYet" : "HasNeverBeenUsedAndUsageTimeIsOver";
        }
    }

    /** A date as the app's DateTypeAdapter writes and reads it: ISO 8601 in UTC without millis. */
    static String date(long time) {
        return Instant.ofEpochMilli(time / 1000 * 1000).toString();
    }

    /** Parses a date of a body or query. */
    static long parseDate(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw new StubServer.Fail(400, -1, "bad date: " + text);
        }
    }
}
