package com.zendavio.cocosoftrestapi.tools;

import android.util.Pair;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.GPSPosition;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

public class Tools {

    /**
     * @param baseURL ends with "/"
     * @param name    path relative to the base URL, e.g. "Reservations/42"
     * @return the URL with the query of all params that have a value, values URL-encoded
     */
    @SafeVarargs
    public static String createURL(String baseURL, String name, Pair<String, String>... params) {
        StringBuilder url = new StringBuilder(baseURL).append(name);
        char separator = '?';
        for (Pair<String, String> param : params) {
            if (param == null || param.second == null)
                continue;
            url.append(separator).append(param.first).append('=').append(encode(param.second));
            // Only the first parameter actually written gets '?', even when earlier ones were
            // skipped.
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Dates become ISO 8601 in UTC (as {@link DateTypeAdapter} writes them), locales language tags ("de-DE"),
     * anything else its String value; null stays null, so the parameter is left out.
     */
    public static Pair<String, String> newParam(String name, Object value) {
        String text;
        if (value == null)
            text = null;
        else if (value instanceof Date)
            text = DateTypeAdapter.PRINTER.print(((Date) value).getTime());
        else if (value instanceof Locale)
            text = ((Locale) value).toLanguageTag();
        else
            text = String.valueOf(value);
        // A Boolean or Integer ends up as e.g. "true" or "5000".
        return new Pair<>(name, text);
    }

    public static String getNameOfMethod(int volleyMethod) {
        switch (volleyMethod) {
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            // Any other code, such as Volley's deprecated GET-or-POST (-1), becomes GET.
            default:
                return "GET";
        }
    }

    /**
     * False for null, coordinates out of range and 0/0, which the server sends for an unknown position.
     */
    public static boolean isGPSPositionLegal(GPSPosition position) {
        if (position == null)
            return false;
        double latitude = position.getLatitude();
        double longitude = position.getLongitude();
        // A NaN coordinate fails the range checks, so such a position is illegal too.
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && !(latitude == 0 && longitude == 0);
    }

    /**
     * A reservation shows its item when one is assigned, otherwise its category.
     */
    public static boolean showItemForReservation(Reservation reservation) {
        // The reservation must not be null.
        return reservation.getItem() != null;
    }

    /**
     * Turns BBCode ([b], [i], [u], [url], [url=...], line breaks) into HTML for Html.fromHtml; other text is
     * HTML-escaped.
     */
    public static String bbcode(String text) {
        if (text == null)
            return "";
        // Escaping comes first so only the tags added below become HTML, e.g. "[b]a[/b] <3"
        // becomes "<b>a</b> &lt;3".
        String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        html = html.replaceAll("(?i)\\[(/?)([biu])\\]", "<$1$2>");
        // This pattern needs "]" right after "url", so [url=...] is left for the next line.
        html = html.replaceAll("(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>");
        html = html.replaceAll("(?is)\\[url=\"?(.*?)\"?\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>");
        return html.replace("\n", "<br>");
    }
}
