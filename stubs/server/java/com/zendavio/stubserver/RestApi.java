// Stand-in for the booking server's REST API (the requests of com.zendavio.cocosoftrestapi.requests) below
// <BaseUrl> = /api/<shortcut>/, including its entity images Images/<type>/<id>/first.
package com.zendavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zendavio.stubserver.Store.Booking;
import com.zendavio.stubserver.Store.Provider;
import com.zendavio.stubserver.StubServer.Fail;
import com.zendavio.stubserver.StubServer.Reply;
import com.zendavio.stubserver.StubServer.Req;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import static com.zendavio.stubserver.Store.MINUTE;
import static com.zendavio.stubserver.Store.date;
import static com.zendavio.stubserver.Store.parseDate;

final class RestApi {

    private final Store store;

    RestApi(Store store) {
        this.store = store;
    }

    Reply handle(Req r) throws IOException {
        Provider p = r.seg.length > 2 ? store.providers.get(r.seg[1]) : null;
        if (p == null) {
            throw new Fail(404, -1, "not found");
        }
        String[] s = Arrays.copyOfRange(r.seg, 2, r.seg.length);
        if (s[0].equals("Images") && s.length == 4 && s[3].equals("first")) {
            return image(p, s[1], s[2], r);
        }
        Call c = new Call(p, user(p, r), r, s);
        String route = r.method + " " + String.join("/", s).replaceAll("(^|/)\\d+(?=/|$)", "$1#");
        switch (route) {
            case "GET Profile":
                return Reply.json(200, c.profile());
            case "GET ProviderConfiguration":
                return Reply.json(200, p.data.get("providerConfiguration"));
            case "GET Reservations":
                return Reply.json(200, c.reservations(null));
            case "GET Customers/#/Reservations":
                return Reply.json(200, c.reservations(c.customer(c.id(1))));
            case "GET Reservations/#":
                return c.reservation(c.booking(c.id(1)));
            case "GET Customers/#/MapElements":
                return Reply.json(200, c.mapElements());
            case "GET Customers/#/BookingData":
                return Reply.json(200, c.bookingData());
            case "GET Customers/#/CostEstimates":
            case "GET Customers/#/Estimates":
                return Reply.json(200, c.estimates(s[2].equals("Estimates")));
            case "GET Customers/#/Drivers":
                return Reply.json(200, listResponse(c.customer(c.id(1)).getAsJsonArray("drivers")));
            case "POST ReservationRequests":
                return c.reservationRequest(r.json());
            case "GET ReservationRequests/#/Offers":
                return Reply.json(200, c.offers(c.id(1)));
            case "POST Reservations":
                return c.book(r.json());
            case "PUT Reservations/#":
                return c.change(c.booking(c.id(1)), r.json());
            case "DELETE Reservations/#":
                return c.revoke(c.booking(c.id(1)));
            case "POST VirtualCardSwipes":
                return c.swipe(r.json());
            case "GET Reservations/#/QuestionDefinitions":
                return Reply.json(200, c.questions(c.booking(c.id(1))));
            case "POST QuestionAnswers":
                return c.answer(r.json());
            case "GET Reservations/#/QuestionAnswers":
                return Reply.json(200, c.answers(c.booking(c.id(1))));
            case "GET GeoFences":
                return Reply.json(200, c.geoFences());
            default:
                throw new Fail(404, -1, "not found: " + route);
        }
    }

    /** The logged-in user of Basic authentication; 401 for a wrong password or unknown user. */
    private static JsonObject user(Provider p, Req r) {
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JsonObject user = p.user(up[0]);
            if (user != null && up.length == 2 && user.get("password").getAsString().equals(up[1])) {
                return user;
            }
        }
        throw new Fail(401, -1, "Wrong user name or password");
    }

    /** A plain PNG per entity; the colour follows type and id, the size maxWidth/maxHeight. */
    private static Reply image(Provider p, String type, String id, Req r) throws IOException {
        String list = type.equals("Item") ? "items" : type.equals("Location") ? "locations" : type.equals("Category") ? "categories" : null;
        if (list == null || p.byId(list, id) == null) {
            throw new Fail(404, -1, "no image");
        }
        int base = type.equals("Item") ? 0x3060c0 : type.equals("Location") ? 0x30a050 : 0xc07030;
        int width = Math.min(r.q("maxWidth") == null ? 64 : Integer.parseInt(r.q("maxWidth")), 256);
        int height = Math.min(r.q("maxHeight") == null ? 64 : Integer.parseInt(r.q("maxHeight")), 256);
        byte[] png = SideServices.png(width > 0 ? width : 64, height > 0 ? height : 64, base + Integer.parseInt(id) * 37 % 64 * 0x010101);
        return new Reply(200, "image/png", png);
    }

    static JsonObject listResponse(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("listData", list);
        return o;
    }

    /** Copies the given keys that are present. */
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (src.has(key)) {
                o.add(key, src.get(key).deepCopy());
            }
        }
        return o;
    }

    private static boolean blank(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull() || o.get(key).getAsString().trim().isEmpty();
    }

    private static Integer optInt(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : null;
    }

    /** One request of a logged-in user. */
    private final class Call {
        final Provider p;
        final JsonObject user;
        final Req r;
        final String[] s;
        final long now = System.currentTimeMillis();

        Call(Provider p, JsonObject user, Req r, String[] s) {
            this.p = p;
            this.user = user;
            this.r = r;
            this.s = s;
        }

        int id(int index) {
            return Integer.parseInt(s[index]);
        }

        boolean owns(int customerId) {
            for (JsonElement e : user.getAsJsonArray("customers")) {
                if (e.getAsInt() == customerId) {
                    return true;
                }
            }
            return false;
        }

        JsonObject customer(int id) {
            if (!owns(id)) {
                throw new Fail(404, -1, "unknown customer " + id);
            }
            return p.byId("customers", id);
        }

        Booking booking(int id) {
            Booking b = p.booking(id);
            if (b == null || !owns(b.customerId)) {
                throw new Fail(404, -1, "unknown reservation " + id);
            }
            return b;
        }

        long queryDate(String name) {
            if (r.q(name) == null) {
                throw new Fail(400, -1, "missing " + name);
            }
            return parseDate(r.q(name));
        }

        // ---- profile and reservation lists

        JsonObject profile() {
            boolean inactive = "true".equals(r.q("includeInactiveCustomer"));
            JsonArray customers = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("customers")) {
                JsonObject customer = p.byId("customers", id.getAsInt());
                if (inactive || customer.get("state").getAsString().equals("Active") || id.getAsString().equals(r.q("includeCustomer"))) {
                    customers.add(customer);
                }
            }
            JsonObject systemuser = new JsonObject();
            systemuser.addProperty("id", user.get("id").getAsInt());
            systemuser.addProperty("virtualCardSwipeRight", user.get("vcs").getAsBoolean());
            JsonObject o = new JsonObject();
            if (!user.has("systemuser") || user.get("systemuser").getAsBoolean()) {
                o.add("systemuser", systemuser);
            }
            o.add("customers", customers);
            o.addProperty("availableCustomers", customers.size());
            o.add("userSettings", new JsonObject());
            o.add("person", new JsonObject());
            if ("true".equals(r.q("includeReservationsForCustomers"))) {
                JsonArray current = new JsonArray();
                for (Booking b : sorted(false)) {
                    if (owns(b.customerId) && !b.cancelled && b.blockedUntil(now) > now) {
                        current.add(render(b));
                    }
                }
                o.add("currentReservations", current);
            }
            if ("true".equals(r.q("includeProviderConfiguration"))) {
                o.add("providerConfiguration", p.data.get("providerConfiguration"));
            }
            return o;
        }

        List<Booking> sorted(boolean newestFirst) {
            List<Booking> list = new ArrayList<>(p.bookings);
            list.sort((a, b) -> newestFirst ? Long.compare(b.from, a.from) : Long.compare(a.from, b.from));
            return list;
        }

        /** A page (limit/offset, newest first) of the reservations that are not cancelled, or those changed in the
         *  last seconds, cancelled ones included unless excludeCancelled. */
        JsonObject reservations(JsonObject customer) {
            String changed = r.q("changedInLastSeconds");
            List<JsonElement> found = new ArrayList<>();
            for (Booking b : sorted(true)) {
                if (!owns(b.customerId) || customer != null && b.customerId != customer.get("id").getAsInt()
                        || changed != null && b.modified < now - Long.parseLong(changed) * 1000
                        || b.cancelled && (changed == null || "true".equals(r.q("excludeCancelled")))) {
                    continue;
                }
                found.add(render(b));
            }
            int offset = Math.min(r.q("offset") == null ? 0 : Integer.parseInt(r.q("offset")), found.size());
            int limit = r.q("limit") == null ? found.size() : Integer.parseInt(r.q("limit"));
            JsonArray page = new JsonArray();
            for (JsonElement e : found.subList(offset, Math.min(found.size(), offset + limit))) {
                page.add(e);
            }
            return listResponse(page);
        }

        /** One reservation, with an ETag of its content: 304 when the client holds the same. */
        Reply reservation(Booking b) {
            JsonObject o = render(b);
            String etag = "\"" + Integer.toHexString(o.toString().hashCode()) + "\"";
            String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(b.modified).atOffset(ZoneOffset.UTC));
            Reply reply = etag.equals(r.header("If-None-Match")) ? Reply.empty(304) : Reply.json(200, o);
            return reply.header("ETag", etag).header("Last-Modified", lastModified);
        }

        // ---- map, booking data, estimates

        /** Stations with their free vehicles in the window, and the free free-floating vehicles. */
        JsonObject mapElements() {
            customer(id(1));
            long from = queryDate("from");
            long until = queryDate("until");
            JsonArray list = new JsonArray();
            for (JsonElement e : p.list("locations")) {
                List<JsonObject> all = itemsAt(e.getAsJsonObject().get("id").getAsInt(), null);
                List<JsonObject> free = new ArrayList<>();
                for (JsonObject item : all) {
                    if (p.isFree(item.get("id").getAsInt(), from, until, null)) {
                        free.add(item);
                    }
                }
                list.add(mapElement(e.getAsJsonObject(), "Location", all, free));
            }
            for (JsonElement e : p.list("items")) {
                JsonObject item = e.getAsJsonObject();
                if (!item.has("locationId") && p.isFree(item.get("id").getAsInt(), from, until, null)) {
                    list.add(mapElement(item, "Item", Arrays.asList(item), Arrays.asList(item)));
                }
            }
            return listResponse(list);
        }

        JsonObject mapElement(JsonObject station, String type, List<JsonObject> all, List<JsonObject> free) {
            JsonObject representative = free.isEmpty() ? all.get(0) : free.get(0);
            JsonArray categories = new JsonArray();
            for (JsonObject item : free) {
                if (!categories.contains(item.get("categoryId"))) {
                    categories.add(item.get("categoryId"));
                }
            }
            JsonObject me = pick(station, "id", "name", "position");
            me.addProperty("type", type);
            me.addProperty("cityId", cityId(representative));
            me.add("description", station.get("remark"));
            me.addProperty("numberOfTotalItems", all.size());
            me.addProperty("numberOfAvailableItems", free.size());
            me.add("categories", categories);
            me.add("representativeItem", item(representative));
            me.add("representativeCategoryId", representative.get("categoryId"));
            me.addProperty("hasGeoFence", station.has("fence"));
            return me;
        }

        JsonObject bookingData() {
            customer(id(1));
            if (queryDate("until") <= queryDate("from")) {
                throw new Fail(400, -10205032, "The end is before the start");
            }
            JsonArray categories = new JsonArray();
            for (JsonElement e : p.list("categories")) {
                categories.add(category(e.getAsJsonObject()));
            }
            JsonObject o = new JsonObject();
            o.add("bookingTypes", p.list("bookingTypes"));
            o.add("kinds", new JsonArray());
            o.add("categories", categories);
            return o;
        }

        /** Prices per category: CostEstimateResult (km) or, for servers from 2.25, EstimateResult (metres). */
        JsonObject estimates(boolean priceInfos) {
            customer(id(1));
            long from = queryDate("from");
            long until = queryDate("until");
            double km = priceInfos ? Double.parseDouble(r.q("distance")) / 1000 : Double.parseDouble(r.q("km"));
            JsonObject map = new JsonObject();
            for (String id : r.q("categoryIds").split(",")) {
                JsonObject category = p.byId("categories", id.trim());
                if (category != null) {
                    double[] price = price(category, from, until, km, "true".equals(r.q("insurance")));
                    JsonObject estimate = new JsonObject();
                    estimate.addProperty("total", price[3]);
                    map.add(id.trim(), priceInfos ? priceInfo(price) : estimate);
                }
            }
            JsonObject o = new JsonObject();
            o.add(priceInfos ? "priceInfos" : "costEstimates", map);
            return o;
        }

        /** Time (capped per day), distance, fee (with insurance) and total, after tax. */
        double[] price(JsonObject category, long from, long until, double km, boolean insurance) {
            double hours = (until - from) / 3600000.0;
            double time = round(Math.min(category.get("perHour").getAsDouble() * hours, category.get("perDay").getAsDouble() * Math.ceil(hours / 24)));
            double distance = round(category.get("perKm").getAsDouble() * Math.max(km, 0));
            double fee = round(category.get("fee").getAsDouble() + (insurance ? category.get("insurancePerHour").getAsDouble() * hours : 0));
            return new double[]{time, distance, fee, round(time + distance + fee)};
        }

        double round(double amount) {
            return Math.round(amount * 100) / 100.0;
        }

        JsonObject priceInfo(double[] price) {
            JsonObject details = new JsonObject();
            details.add("time", amounts(price[0]));
            details.add("distance", amounts(price[1]));
            details.add("fee", amounts(price[2]));
            JsonObject o = new JsonObject();
            o.addProperty("afterTaxPreferred", true);
            o.add("total", amounts(price[3]));
            o.add("details", details);
            return o;
        }

        JsonObject amounts(double afterTax) {
            JsonObject o = new JsonObject();
            o.add("preTax", money(afterTax * 100 / (100 + p.rule("taxPercent"))));
            o.add("afterTax", money(afterTax));
            return o;
        }

        /** An amount as text in the language the app asks for, e.g. "12,50 €". */
        JsonObject money(double amount) {
            String language = r.header("Accept-Language");
            Locale locale = language == null ? Locale.GERMANY : Locale.forLanguageTag(language.split(",")[0].trim());
            String symbol = p.data.getAsJsonObject("providerConfiguration").get("currencySymbol").getAsString();
            JsonObject o = new JsonObject();
            o.addProperty("text", String.format(locale, "%.2f %s", amount, symbol));
            return o;
        }

        // ---- reservation requests and offers

        /** Offers for the request's item, station (per free item) or station and category (class-booked). */
        Reply reservationRequest(JsonObject q) {
            int customerId = q.get("customerId").getAsInt();
            customer(customerId);
            long from = parseDate(q.get("from").getAsString());
            long until = parseDate(q.get("until").getAsString());
            if (until <= from) {
                throw new Fail(400, -10205032, "The end is before the start");
            }
            Booking change = optInt(q, "reservationId") == null ? null : booking(q.get("reservationId").getAsInt());
            Integer categoryId = optInt(q, "categoryId");
            boolean classbooked = change != null ? change.classBooked : optInt(q, "itemId") == null && categoryId != null;
            List<JsonObject> candidates = new ArrayList<>();
            if (change != null || optInt(q, "itemId") != null) {
                JsonObject item = p.item(change != null ? change.itemId : q.get("itemId").getAsInt());
                if (item == null) {
                    throw new Fail(404, -10205012, "No vehicle found");
                }
                candidates.add(item);
            } else {
                candidates.addAll(itemsAt(optInt(q, "locationId"), categoryId));
            }
            List<Integer> offerIds = new ArrayList<>();
            for (JsonObject item : candidates) {
                if (p.isFree(item.get("id").getAsInt(), from, until, change)) {
                    JsonObject offer = new JsonObject();
                    offer.addProperty("id", p.nextId++);
                    offer.addProperty("title", classbooked ? category(item).get("name").getAsString() : item.get("name").getAsString());
                    offer.addProperty("description", item.has("locationId") ? location(item).get("name").getAsString() : "Free-floating");
                    offer.addProperty("classbooked", classbooked);
                    offer.add("item", item(item));
                    offer.add("category", category(item));
                    if (item.has("locationId") || item.has("areaId")) {
                        offer.add("location", location(item));
                    }
                    offer.add("city", p.byId("cities", cityId(item)));
                    offer.addProperty("from", date(from));
                    offer.addProperty("until", date(until));
                    offer.addProperty("fromUtc", date(from));
                    offer.addProperty("untilUtc", date(until));
                    offer.add("checkResult", checks(customerId, item, from, until, change));
                    // what booking the offer needs, kept beside the answer
                    JsonObject held = pick(q, "customerId", "driverId", "reservationId");
                    held.add("offer", offer);
                    held.add("itemId", item.get("id"));
                    p.offers.put(offer.get("id").getAsInt(), held);
                    offerIds.add(offer.get("id").getAsInt());
                    if (classbooked) {
                        break;
                    }
                }
            }
            int requestId = p.nextId++;
            p.requestOffers.put(requestId, offerIds);
            return Reply.empty(201).header("Location", baseUrl() + "ReservationRequests/" + requestId);
        }

        List<JsonObject> itemsAt(Integer locationId, Integer categoryId) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : p.list("items")) {
                JsonObject item = e.getAsJsonObject();
                if (locationId != null && item.has("locationId") && item.get("locationId").getAsInt() == locationId
                        && (categoryId == null || item.get("categoryId").getAsInt() == categoryId)) {
                    items.add(item);
                }
            }
            return items;
        }

        /** The provider's rules for a booking of the item or a change of {@code change}; "summary" is the worst result. */
        JsonObject checks(int customerId, JsonObject item, long from, long until, Booking change) {
            JsonObject o = new JsonObject();
            JsonArray unusual = p.byId("customers", customerId).getAsJsonArray("unusualCategories");
            if (unusual != null && unusual.contains(item.get("categoryId"))) {
                o.addProperty("itemNormallyNotAllowedForCustomer", "Warning");
            }
            JsonObject parameter = p.reservationParameter();
            long minutes = (until - from) / MINUTE;
            boolean newStart = change == null || change.from != from;
            if (newStart && from < now - parameter.get("minutesPerUnit").getAsInt() * MINUTE) {
                o.addProperty("beginMinimum", "NotOk");
            }
            if (newStart && from > now + p.rule("beginMaximum") * MINUTE) {
                o.addProperty("beginMaximum", "NotOk");
            }
            if (parameter.has("durationMinimum") && minutes < parameter.get("durationMinimum").getAsInt()) {
                o.addProperty("durationMinimum", "NotOk");
            }
            if (minutes > p.rule("durationMaximum")) {
                o.addProperty("durationMaximum", "NotOk");
            }
            if (change != null) {
                if (change.cancelled || change.ended != null || change.until < now) {
                    o.addProperty("changeStopPostponeAfterEnd", "NotOk");
                }
            } else {
                int upcoming = 0;
                for (Booking b : p.bookings) {
                    if (b.customerId == customerId && !b.cancelled && b.ended == null && b.until > now) {
                        upcoming++;
                    }
                }
                if (upcoming >= p.rule("bookingQuota")) {
                    o.addProperty("bookingQuotaCheck", "Warning");
                }
            }
            String text = o.toString();
            o.addProperty("summary", text.contains("NotOk") ? "NotOk" : text.contains("Warning") ? "Warning" : "Ok");
            return o;
        }

        JsonObject offers(int requestId) {
            List<Integer> ids = p.requestOffers.get(requestId);
            if (ids == null) {
                throw new Fail(404, -1, "unknown reservation request " + requestId);
            }
            JsonArray list = new JsonArray();
            for (int id : ids) {
                JsonObject held = p.offers.get(id);
                if (held != null) {
                    customer(held.get("customerId").getAsInt());
                    list.add(held.get("offer"));
                }
            }
            return listResponse(list);
        }

        // ---- booking, change, revocation

        Reply book(JsonObject data) {
            JsonObject held = heldOffer(data);
            if (optInt(held, "reservationId") != null) {
                throw new Fail(400, -1, "A change offer is booked with PUT Reservations/<id>");
            }
            Booking b = new Booking();
            b.id = p.nextId++;
            b.customerId = held.get("customerId").getAsInt();
            take(b, held, data);
            p.bookings.add(b);
            return Reply.empty(201).header("Location", baseUrl() + "Reservations/" + b.id);
        }

        Reply change(Booking b, JsonObject data) {
            JsonObject held = heldOffer(data);
            if (!Integer.valueOf(b.id).equals(optInt(held, "reservationId"))) {
                throw new Fail(400, -1, "The offer does not belong to reservation " + b.id);
            }
            take(b, held, data);
            return Reply.json(200, render(b));
        }

        JsonObject heldOffer(JsonObject data) {
            JsonObject held = optInt(data, "offerId") == null ? null : p.offers.get(data.get("offerId").getAsInt());
            if (held == null || !owns(held.get("customerId").getAsInt())) {
                throw new Fail(404, -10205012, "The offer is not available anymore");
            }
            return held;
        }

        /** Books the held offer into {@code b}, with the checks the server makes at that moment. */
        void take(Booking b, JsonObject held, JsonObject data) {
            JsonObject offer = held.getAsJsonObject("offer");
            String summary = offer.getAsJsonObject("checkResult").get("summary").getAsString();
            if (summary.equals("NotOk")) {
                throw new Fail(400, -10205105, "The checks of this offer failed");
            }
            if (summary.equals("Warning") && blank(data, "callcenterComment")) {
                throw new Fail(409, -10205053, "A call-centre comment is needed");
            }
            if (data.has("availableForRideSharing") && data.get("availableForRideSharing").getAsBoolean() && blank(data, "destination")) {
                throw new Fail(400, -10205106, "A destination is needed for ride sharing");
            }
            long from = parseDate(offer.get("from").getAsString());
            long until = parseDate(offer.get("until").getAsString());
            JsonObject item = p.item(held.get("itemId").getAsInt());
            // the offered vehicle, or for a class-booked offer any free one of its category at the station
            List<JsonObject> candidates = new ArrayList<>(Arrays.asList(item));
            if (offer.get("classbooked").getAsBoolean()) {
                candidates.addAll(itemsAt(item.get("locationId").getAsInt(), item.get("categoryId").getAsInt()));
            }
            item = null;
            for (JsonObject candidate : candidates) {
                if (item == null && p.isFree(candidate.get("id").getAsInt(), from, until, b)) {
                    item = candidate;
                }
            }
            if (item == null) {
                throw new Fail(409, -10205014, "The vehicle is not available at this time");
            }
            JsonObject customer = p.byId("customers", b.customerId);
            String driverId = data.has("driver") && data.get("driver").isJsonObject() ? data.getAsJsonObject("driver").get("id").getAsString()
                    : !blank(held, "driverId") ? held.get("driverId").getAsString() : customer.get("mainDriverId").getAsString();
            if (!customer.getAsJsonArray("drivers").toString().contains("\"id\":\"" + driverId + "\"")) {
                throw new Fail(400, -1, "Unknown driver " + driverId);
            }
            String insurance = blank(data, "insuranceType") ? "NoInsurance" : data.get("insuranceType").getAsString();
            if (b.insuranceType != null && !b.insuranceType.equals(insurance) && now >= b.from) {
                throw new Fail(400, -10205104, "The insurance cannot be changed once the reservation has begun");
            }
            b.itemId = item.get("id").getAsInt();
            b.categoryId = item.get("categoryId").getAsInt();
            b.classBooked = offer.get("classbooked").getAsBoolean();
            b.from = from;
            b.until = until;
            b.driverId = driverId;
            b.insuranceType = insurance;
            b.availableForRideSharing = data.has("availableForRideSharing") ? data.get("availableForRideSharing").getAsBoolean() : null;
            b.destination = blank(data, "destination") ? null : data.get("destination").getAsString();
            b.externalRemark = blank(data, "externalRemark") ? null : data.get("externalRemark").getAsString();
            b.callcenterComment = blank(data, "callcenterComment") ? b.callcenterComment : data.get("callcenterComment").getAsString();
            b.customFieldValues = data.get("customFieldValues");
            b.modified = now;
            p.offers.remove(offer.get("id").getAsInt());
        }

        Reply revoke(Booking b) {
            if (b.cancelled || b.opened || b.ended != null || now >= b.from) {
                throw new Fail(409, -10205033, "The reservation can no longer be revoked");
            }
            String comment = r.q("callcenterComment");
            if (b.from - now < p.rule("revokeCommentWithin") * MINUTE && (comment == null || comment.trim().isEmpty())) {
                throw new Fail(409, -10205053, "Revoking this shortly before the start needs a call-centre comment");
            }
            b.cancelled = true;
            b.callcenterComment = comment;
            b.modified = now;
            return Reply.empty(200);
        }

        // ---- vehicle access and questions

        /** Opens or closes the vehicle; closing an opened one ends the trip. */
        Reply swipe(JsonObject vcs) {
            Booking b = booking(vcs.get("reservationId").getAsInt());
            if (!user.get("vcs").getAsBoolean()) {
                throw new Fail(403, -1, "No right to open vehicles");
            }
            if (!p.item(b.itemId).has("device")) {
                throw new Fail(400, -10300100, "No device found or vehicle inactive");
            }
            String action = vcs.has("action") ? vcs.get("action").getAsString() : "Default";
            if (action.equals("OnlyOpen") || action.equals("Default") && !b.opened) {
                if (b.cancelled || b.ended != null || now < openTime(b) || now > b.until) {
                    throw new Fail(409, -1, "The vehicle cannot be opened for this reservation now");
                }
                b.opened = true;
                b.openedAt = now;
            } else if (b.opened) {
                b.opened = false;
                b.ended = now;
                // about 24 km/h on average while the vehicle was open
                b.milage = Math.round((now - b.openedAt) / (double) MINUTE * 4) / 10.0;
            }
            b.modified = now;
            return Reply.empty(200);
        }

        JsonArray questions(Booking b) {
            JsonArray list = new JsonArray();
            for (JsonElement e : p.list("questions")) {
                JsonObject q = e.getAsJsonObject();
                if (q.getAsJsonArray("categories").contains(new JsonPrimitive(b.categoryId))) {
                    list.add(pick(q, "questionNo", "question", "order", "allowedAnswerOption", "allowedAnswerDigits", "whenToAsk"));
                }
            }
            if (list.size() == 0) {
                throw new Fail(404, -1, "No questions for this reservation");
            }
            return list;
        }

        Reply answer(JsonObject answer) {
            Booking b = booking(answer.get("reservationId").getAsInt());
            if (!questions(b).toString().contains("\"questionNo\":" + answer.get("questionNo").getAsInt() + ",")) {
                throw new Fail(400, -1, "Unknown question " + answer.get("questionNo"));
            }
            p.answers.add(answer);
            return Reply.empty(200);
        }

        /** The answers given for the reservation, in the order they came. */
        JsonObject answers(Booking b) {
            JsonArray list = new JsonArray();
            for (JsonObject answer : p.answers) {
                if (answer.get("reservationId").getAsInt() == b.id) {
                    list.add(answer);
                }
            }
            return listResponse(list);
        }

        /** One FeatureCollection per station: a polygon of its fence radius around it. */
        JsonObject geoFences() {
            JsonArray list = new JsonArray();
            for (String id : r.q("locationIds") == null ? new String[0] : r.q("locationIds").split(",")) {
                JsonObject location = p.byId("locations", id.trim());
                if (location == null) {
                    location = p.byId("areas", id.trim());
                }
                if (location == null || !location.has("fence")) {
                    continue;
                }
                double lat = location.getAsJsonObject("position").get("latitude").getAsDouble();
                double lng = location.getAsJsonObject("position").get("longitude").getAsDouble();
                double radius = location.get("fence").getAsDouble() / 111320;
                JsonArray ring = new JsonArray();
                for (int i = 0; i <= 16; i++) {
                    double a = Math.PI * 2 * (i % 16) / 16;
                    JsonArray point = new JsonArray();
                    point.add(lng + radius * Math.sin(a) / Math.cos(Math.toRadians(lat)));
                    point.add(lat + radius * Math.cos(a));
                    ring.add(point);
                }
                JsonArray coordinates = new JsonArray();
                coordinates.add(ring);
                JsonObject geometry = new JsonObject();
                geometry.addProperty("type", "Polygon");
                geometry.add("coordinates", coordinates);
                JsonObject properties = new JsonObject();
                properties.add("locationId", location.get("id"));
                JsonArray features = new JsonArray();
                features.add(SideServices.feature(geometry, properties));
                list.add(SideServices.featureCollection(features));
            }
            return listResponse(list);
        }

        // ---- entities as the app reads them

        String baseUrl() {
            return store.serverUrl + "/api/" + p.shortcut + "/";
        }

        long openTime(Booking b) {
            return b.from - p.rule("openBefore") * MINUTE;
        }

        int cityId(JsonObject item) {
            JsonObject city = item.has("locationId") ? p.byId("locations", item.get("locationId").getAsInt()) : null;
            return city != null ? city.get("cityId").getAsInt() : p.list("cities").get(0).getAsJsonObject().get("id").getAsInt();
        }

        JsonObject item(JsonObject item) {
            JsonObject o = pick(item, "id", "name", "licencePlate", "remark", "fuelLevel", "locationId");
            o.add("latestTripEndPosition", item.has("position") ? item.get("position") : location(item).get("position"));
            o.addProperty("isItemNotInUseAndGpsPositionUpToDate", !item.has("locationId"));
            if (item.has("areaId")) {
                // a free-floating vehicle belongs to its business area, whose fence GeoFences draws
                o.add("locationId", item.get("areaId"));
            }
            return o;
        }

        JsonObject category(JsonObject itemOrCategory) {
            JsonObject category = itemOrCategory.has("categoryId") ? p.byId("categories", itemOrCategory.get("categoryId").getAsInt()) : itemOrCategory;
            return pick(category, "id", "name", "remark");
        }

        /** The item's station, or the business area of a free-floating item. */
        JsonObject location(JsonObject item) {
            JsonObject location = item.has("locationId") ? p.byId("locations", item.get("locationId").getAsInt())
                    : p.byId("areas", item.get("areaId").getAsInt());
            JsonObject o = pick(location, "id", "name", "position", "remark", "cityId");
            o.addProperty("hasGeoFence", location.has("fence"));
            return o;
        }

        JsonObject render(Booking b) {
            JsonObject item = p.item(b.itemId);
            JsonObject customer = p.byId("customers", b.customerId);
            JsonObject o = new JsonObject();
            o.addProperty("id", b.id);
            o.add("item", item(item));
            o.add("category", category(item));
            if (item.has("locationId") || item.has("areaId")) {
                o.add("location", location(item));
            }
            o.add("city", p.byId("cities", cityId(item)));
            o.add("customer", customer);
            o.addProperty("from", date(b.from));
            o.addProperty("until", date(b.until));
            o.addProperty("fromUtc", date(b.from));
            o.addProperty("untilUtc", date(b.until));
            o.addProperty("usageState", b.usageState(now));
            o.addProperty("state", b.cancelled ? "Cancelled" : "Active");
            JsonObject behaviour = new JsonObject();
            behaviour.addProperty("utcTimeWhenCarCanBeOpened", date(openTime(b)));
            behaviour.addProperty("utcTimeUntilRevokePossible", date(b.from));
            behaviour.add("reservationUnitInMinutes", p.reservationParameter().get("minutesPerUnit"));
            o.add("behaviour", behaviour);
            if (item.has("device")) {
                JsonObject device = new JsonObject();
                device.addProperty("deviceId", 5000 + b.itemId);
                JsonArray actions = new JsonArray();
                actions.add("Default");
                if (item.get("device").getAsString().equals("Standalone")) {
                    actions.add("OnlyOpen");
                    actions.add("OnlyClose");
                }
                device.add("supportedVscActions", actions);
                device.add("deviceType", item.get("device"));
                o.add("deviceCapabilities", device);
            }
            double[] price = price(p.byId("categories", b.categoryId), b.from, b.until, b.milage == null ? 0 : b.milage, "TripInsurance".equals(b.insuranceType));
            o.add("costInfo", priceInfo(price));
            if (b.ended != null) {
                o.addProperty("milage", b.milage);
                o.addProperty("actualPrice", price[3]);
            }
            o.addProperty("externalRemark", b.externalRemark);
            o.addProperty("destination", b.destination);
            o.addProperty("tan", String.format("%04d", b.id * 7919 % 10000));
            o.addProperty("availableForRideSharing", Boolean.TRUE.equals(b.availableForRideSharing));
            o.addProperty("insuranceType", b.insuranceType);
            for (JsonElement driver : customer.getAsJsonArray("drivers")) {
                if (driver.getAsJsonObject().get("id").getAsString().equals(b.driverId)) {
                    o.add("driver", driver);
                }
            }
            o.add("customFieldValues", b.customFieldValues);
            o.addProperty("classBooked", b.classBooked);
            return o;
        }
    }
}
