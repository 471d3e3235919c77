/*
 * Tests the REST client's request classes: most tests log in through the app's LoginActivity and
 * send requests to a server on localhost port 18080 under the "demo" API. Each request is an
 * anonymous subclass whose delivery callbacks fill an Answer; send polls that Answer until it is
 * done, and await also turns a delivered error into an AssertionError. Some requests are only
 * built, to check their URL or body, and are never sent. One test chains four requests: post a
 * reservation request, read its offers, book the first offer, and read the reservation back. The
 * date test needs no server: a local Caller supplies the RequestParameter, and setUp moves both
 * default time zones to Berlin, which tearDown restores.
 */
package com.zendavio.cocosoftrestapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.zendavio.basebookingapp.AppTestSupport;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.c2_25.EstimateResult;
import com.zendavio.cocosoftrestapi.requests.DeleteReservation;
import com.zendavio.cocosoftrestapi.requests.GetBookingData;
import com.zendavio.cocosoftrestapi.requests.GetExtendedProfile;
import com.zendavio.cocosoftrestapi.requests.GetMapElements;
import com.zendavio.cocosoftrestapi.requests.GetProviderConfiguration;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservation;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.requests.c2_25.GetEstimates;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the REST client (URLs, 201 ids, error bodies, dates), through the request classes as the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * Every expected URL is built from this, so it must match the base URL that the "demo" login
     * gives to the requests.
     */
    private static final String BASE = "http://localhost:18080/api/demo/";
    private static final Date FROM = Date.from(Instant.parse("2024-05-01T08:00:00Z"));
    private static final Date UNTIL = Date.from(Instant.parse("2024-05-01T10:30:00Z"));
    /**
     * The query form of FROM and UNTIL that several URL assertions splice in; it has to change
     * whenever either date does.
     */
    private static final String DATES = "from=2024-05-01T08%3A00%3A00Z&until=2024-05-01T10%3A30%3A00Z";

    /**
     * Saved defaults for tearDown; there are two because java.util and Joda-Time each keep their
     * own default zone.
     */
    private TimeZone zone;
    private DateTimeZone jodaZone;

    /** A local zone away from UTC, so that a date written in local time shows. */
    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
        // Berlin in May is UTC+2, so a request that formatted dates in local time would write
        // 10%3A00 instead of 08%3A00 and fail the URL checks.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));
    }

    /** Each test is a fresh app process: Picasso's singleton of this one goes. */
    @After
    public void tearDown() throws Exception {
        // Restores the saved zones so later tests in the same JVM do not inherit Berlin.
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
        // Reflection on a private static field: if Picasso renamed "singleton", getDeclaredField
        // would throw NoSuchFieldException and fail every test in tearDown.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // The target is null because the field is static.
        picasso.set(null, null);
    }

    @Test
    public void urlsCarryEncodedParametersAndLeaveOutNulls() throws Exception {
        LoginActivity login = loggedIn();
        Customer customer = login.getSelectedCustomer();
        String customerBase = BASE + "Customers/" + customer.getId() + "/";

        Answer<Profile> profile = new Answer<>();
        // The arguments map in order to the query: no customer (so no includeCustomer parameter),
        // reservations false, inactive customers false, configuration true, and a locale written
        // with a hyphen.
        GetExtendedProfile withoutCustomer = new GetExtendedProfile(login, null, false, false, true, Locale.GERMANY) {
            @Override protected void deliverResponse(Profile r) { profile.ok(r); }
            @Override public void deliverRequestError(RequestError e) { profile.fail(e); }
        };
        assertEquals(BASE + "Profile?includeReservationsForCustomers=false&includeInactiveCustomer=false"
                + "&includeProviderConfiguration=true&locale=de-DE", withoutCustomer.getUrl());
        // The header is the HTTP Basic form of the logged-in user's credentials, compared as a
        // fixed string.
        assertEquals("Basic YW5uYTphbm5hMTIz", withoutCustomer.getHeaders().get("Authorization"));
        // the server reads the booleans as sent: configuration asked for, reservations not
        assertNotNull(await(login, withoutCustomer, profile).getProviderConfiguration());
        // profile.value is the same object that await returned just above.
        assertNull(profile.value.getCurrentReservations());

        // With a customer given, includeCustomer comes first, and all three flags are flipped;
        // this request is only built, not sent.
        assertEquals(BASE + "Profile?includeCustomer=2&includeReservationsForCustomers=true&includeInactiveCustomer=true"
                + "&includeProviderConfiguration=false&locale=en-US",
                new GetExtendedProfile(login, 2, true, true, false, Locale.US) {
                    @Override protected void deliverResponse(Profile r) { }
                    @Override public void deliverRequestError(RequestError e) { }
                }.getUrl());

        // dates in UTC without millis, whatever the local zone; the colons encoded
        Answer<ListResponse<MapElement>> elements = new Answer<>();
        GetMapElements mapElements = new GetMapElements(login, customer.getId(), FROM, UNTIL) {
            @Override protected void deliverResponse(ListResponse<MapElement> r) { elements.ok(r); }
            @Override public void deliverRequestError(RequestError e) { elements.fail(e); }
        };
        assertEquals(customerBase + "MapElements?" + DATES, mapElements.getUrl());
        // The demo data must hold at least one map element in this window for customer 1's base.
        assertFalse(await(login, mapElements, elements).getListData().isEmpty());

        // The comma in "3,7" becomes %2C, and a negative distance is passed through unchanged as
        // -1000; parameter order is categories, dates, distance, insurance.
        assertEquals(customerBase + "Estimates?categoryIds=3%2C7&" + DATES + "&distance=-1000&insurance=true",
                new GetEstimates(login, customer, "3,7", FROM, UNTIL, -1000, true) {
                    @Override protected void deliverResponse(EstimateResult r) { }
                    @Override public void deliverRequestError(RequestError e) { }
                }.getUrl());
        // an optional value left null drops its parameter; text is URL-encoded
        assertEquals(BASE + "Reservations/7", revocation(login, null).getUrl());
        // Form-style encoding: spaces become '+', '&' becomes %26, and ä becomes its two UTF-8
        // bytes %C3%A4.
        assertEquals(BASE + "Reservations/7?callcenterComment=Kunde+ruft+an+%26+zahlt+sp%C3%A4ter",
                revocation(login, "Kunde ruft an & zahlt später").getUrl());
    }

    @Test
    public void createdAnswerGivesTheIdOfItsLocation() throws Exception {
        LoginActivity login = loggedIn();
        // whole hours some days ahead, free for vehicle 101; customer 2 of anna has no upcoming bookings
        long hour = 3600000L;
        // Dividing by an hour drops the minutes, and adding 127 puts the start 127 hours ahead on
        // a whole hour, with no millis or seconds. That matters because dates travel without
        // millis, so the equality checks against from below only hold for a second-exact start.
        Date from = new Date((System.currentTimeMillis() / hour + 127) * hour);
        Date until = new Date(from.getTime() + 2 * hour);

        Answer<Integer> requestId = new Answer<>();
        PostReservationRequest postRequest = new PostReservationRequest(login, new ReservationRequest()
                .setCustomerId(2).setItemId(101).setFrom(from).setUntil(until).setDriverId("d4")) {
            @Override public void deliverRequestId(int id) { requestId.ok(id); }
            @Override public void deliverRequestError(RequestError e) { requestId.fail(e); }
        };
        // The id arrives through deliverRequestId, read from the 201 answer rather than from a
        // body.
        await(login, postRequest, requestId);

        // the id leads to the offers the server made for exactly this request
        Answer<ListResponse<ReservationOffer>> offers = new Answer<>();
        // requestId.value is unboxed here; it is null only if the request failed, and in that case
        // await has already thrown.
        ReservationOffer offer = await(login, new GetReservationOffers(login, requestId.value) {
            @Override protected void deliverResponse(ListResponse<ReservationOffer> r) { offers.ok(r); }
            @Override public void deliverRequestError(RequestError e) { offers.fail(e); }
        }, offers).getListData().get(0);
        assertEquals(101, offer.getItem().getId());
        assertEquals(from, offer.getFrom());

        PostReservationData data = new PostReservationData();
        // The offer id alone is enough to book it; the item and times come from the offer.
        data.setOfferId(offer.getId());
        Answer<Integer> reservationId = new Answer<>();
        await(login, new PostReservation(login, data) {
            @Override protected void deliverResponse(int id) { reservationId.ok(id); }
            @Override public void deliverRequestError(RequestError e) { reservationId.fail(e); }
        }, reservationId);

        Answer<Reservation> booked = new Answer<>();
        Reservation reservation = await(login, new GetReservation(login, reservationId.value) {
            @Override protected void deliverResponse(Reservation r) { booked.ok(r); }
            @Override public void deliverRequestError(RequestError e) { booked.fail(e); }
        }, booked);
        assertEquals(reservationId.value, reservation.getId());
        assertEquals(101, reservation.getItem().getId());
        // Joda's equals compares the zone as well as the instant, so the expected value is built
        // in UTC: the parsed fromUtc must be in UTC, not in Berlin time.
        assertEquals(new DateTime(from.getTime(), DateTimeZone.UTC), reservation.getFromUtc());

        // a 201 without Location gives no id but an error
        Answer<Integer> none = new Answer<>();
        // Runs parsing and delivery on the test thread with a made-up response, so no server or
        // queue is involved.
        new NoLocation(login, none).answer201();
        assertNull(none.value);
        assertNotNull(none.error.getVolleyError());
    }

    @Test
    public void errorBodyBecomesRequestErrorWithSuccessCode() throws Exception {
        LoginActivity login = loggedIn();
        Answer<BookingData> reversed = new Answer<>();
        // UNTIL and FROM are swapped on purpose, so the server rejects the range.
        GetBookingData bookingData = new GetBookingData(login, 1, UNTIL, FROM) {
            @Override protected void deliverResponse(BookingData r) { reversed.ok(r); }
            @Override public void deliverRequestError(RequestError e) { reversed.fail(e); }
        };
        // send rather than await, because await would throw on the error this check expects.
        send(login, bookingData, reversed);
        assertEquals(-10205032, reversed.error.getCocosoftErrorResponse().getSuccessCode());
        assertEquals("The end is before the start", reversed.error.getCocosoftErrorResponse().getMessage());
        assertEquals(400, reversed.error.getVolleyError().networkResponse.statusCode);
        // The RequestError records which request failed: its URL and HTTP method.
        assertEquals(bookingData.getUrl(), reversed.error.getUrl());
        assertEquals("GET", reversed.error.getMethod());

        // a wrong password: 401 with its body, delivered at once instead of retried
        RequestParameter parameter = login.getRequestParameter();
        // Guards the retry check at the end of this test: with zero retries configured, a retry
        // count of 0 would prove nothing.
        assertTrue(parameter.getRetries() > 0);
        // Copies every setting of the logged-in user except the password, so only the credentials
        // differ.
        RequestCaller wrongLogin = new Caller(new RequestParameter(new Login("anna", "wrong"), parameter.getBaseURL(),
                parameter.getTimeout(), parameter.getRetries(), false, parameter.getAppVersion()));
        Answer<ProviderConfiguration> refused = new Answer<>();
        GetProviderConfiguration configuration = new GetProviderConfiguration(wrongLogin, Locale.GERMANY) {
            @Override protected void deliverResponse(ProviderConfiguration r) { refused.ok(r); }
            @Override public void deliverRequestError(RequestError e) { refused.fail(e); }
        };
        // Sent straight to the shared Volley queue, so the request uses the wrong credentials of
        // its own caller.
        VolleySingleton.getInstance().addRequestToQueue(configuration, login);
        AppTestSupport.waitFor("401", () -> refused.done);
        assertEquals(401, refused.error.getVolleyError().networkResponse.statusCode);
        // The 401's error body is still parsed into a success code, here -1.
        assertEquals(-1, refused.error.getCocosoftErrorResponse().getSuccessCode());
        // A count of 0 shows the 401 was delivered without any retry.
        assertEquals(0, configuration.getRetryPolicy().getCurrentRetryCount());
    }

    @Test
    public void datesTravelAsUtcWithoutMillisAndReadWithOffsets() throws Exception {
        // Timeout 30000, one retry; the test only reads the body and the Gson instance, so nothing
        // is sent.
        Caller caller = new Caller(new RequestParameter(new Login("anna", "anna123"), BASE, 30000, 1, false, "A - 1.0"));
        // 999 ms past 08:00:00 still writes 08:00:00Z, so millis are cut off, not rounded up to
        // :01. Unset fields do not appear in the body.
        PostReservationRequest request = new PostReservationRequest(caller, new ReservationRequest()
                .setFrom(new Date(FROM.getTime() + 999)).setUntil(UNTIL)) {
            @Override public void deliverRequestId(int id) { }
            @Override public void deliverRequestError(RequestError e) { }
        };
        assertEquals("{\"from\":\"2024-05-01T08:00:00Z\",\"until\":\"2024-05-01T10:30:00Z\"}",
                new String(request.getBody(), "UTF-8"));

        Gson gson = request.getGson();
        DateTime berlin = new DateTime(2024, 5, 1, 10, 0, 0, 123, DateTimeZone.forID("Europe/Berlin"));
        // Berlin 10:00:00.123 is moved to UTC (08:00) and loses its millis.
        assertEquals("\"2024-05-01T08:00:00Z\"", gson.toJson(berlin));

        // "from" carries millis and a +02:00 offset, so it reads as 08:00Z, which equals FROM;
        // "fromUtc" reads as the same instant, kept in the UTC zone; a JSON null stays null.
        Reservation read = gson.fromJson("{\"from\":\"2024-05-01T10:00:00.000+02:00\",\"until\":\"2024-05-01T10:30:00\","
                + "\"fromUtc\":\"2024-05-01T10:00:00+02:00\",\"untilUtc\":null}", Reservation.class);
        assertEquals(FROM, read.getFrom());
        assertEquals(UNTIL, read.getUntil()); // no zone counts as UTC
        assertEquals(new DateTime(2024, 5, 1, 8, 0, DateTimeZone.UTC), read.getFromUtc());
        assertNull(read.getUntilUtc());
    }

    private static LoginActivity loggedIn() throws Exception {
        LoginActivity login = AppTestSupport.openLogin("demo");
        AppTestSupport.logIn(login, "anna", "anna123");
        return login;
    }

    /** Sends the request as the app does and waits for its answer. */
    private static void send(LoginActivity caller, Request<?> request, Answer<?> answer) throws Exception {
        caller.addRequestToQueue(request);
        // The URL is only the label for the wait; completion is seen through the done flag that
        // the callbacks set.
        AppTestSupport.waitFor(request.getUrl(), () -> answer.done);
    }

    private static <T> T await(LoginActivity caller, Request<?> request, Answer<T> answer) throws Exception {
        send(caller, request, answer);
        if (answer.error != null) {
            // The message carries the server's error response; a successful answer may still
            // return null if the request delivered null.
            throw new AssertionError(request.getUrl() + ": " + answer.error.getCocosoftErrorResponse());
        }
        return answer.value;
    }

    private static DeleteReservation revocation(RequestCaller caller, String comment) {
        // Reservation 7 is fixed; the tests only read the URL of this request.
        return new DeleteReservation(caller, 7, comment) {
            @Override protected void deliverResponse(String r) { }
            @Override public void deliverRequestError(RequestError e) { }
        };
    }

    /**
     * The callbacks of a request fill either value or error and then set done, which send waits
     * on; after fail, value stays null, and after ok, error stays null.
     */
    private static final class Answer<T> {
        T value;
        RequestError error;
        boolean done;

        void ok(T response) {
            value = response;
            done = true;
        }

        void fail(RequestError requestError) {
            error = requestError;
            done = true;
        }
    }

    /**
     * A RequestCaller backed only by a RequestParameter, for requests built or sent without an
     * activity; network logging is dropped.
     */
    private static final class Caller implements RequestCaller {
        private final RequestParameter parameter;

        Caller(RequestParameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public RequestParameter getRequestParameter() {
            return parameter;
        }

        @Override
        public void logNetworkRequest(int method, String url, long networkTimeInMilliseconds, boolean success) {
        }
    }

    /** Feeds a 201 without Location header through the request's own parsing and delivery. */
    private static final class NoLocation extends PostReservationRequest {
        private final Answer<Integer> answer;

        NoLocation(RequestCaller caller, Answer<Integer> answer) {
            // An empty ReservationRequest is enough, since this request is never sent.
            super(caller, new ReservationRequest());
            this.answer = answer;
        }

        void answer201() {
            // Builds a 201 with an empty body and no headers, then passes the parsed result on as
            // Volley would. Whether deliverRequestId or deliverRequestError is called is left to
            // the request's own code.
            deliverResponse(parseNetworkResponse(new NetworkResponse(201, new byte[0], Collections.emptyMap(), false)).result);
        }

        @Override
        public void deliverRequestId(int id) {
            answer.ok(id);
        }

        @Override
        public void deliverRequestError(RequestError error) {
            answer.fail(error);
        }
    }
}
