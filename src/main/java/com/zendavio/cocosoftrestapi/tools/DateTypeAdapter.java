/*
 * Converts java.util.Date to and from JSON strings for Gson with Joda-Time formatters. Both
 * formatters are package-visible, so Tools.newParam and UTCDateTimeTypeAdapter produce and accept
 * the same text.
 */
package com.zendavio.cocosoftrestapi.tools;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;
import java.util.Date;

/**
 * Dates travel as ISO 8601 in UTC, e.g. "2024-05-01T08:00:00Z". Reading also accepts millis and offsets; a
 * value without zone counts as UTC.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    /**
     * Prints to the second, so milliseconds are dropped on write: a Date at 08:00:00.750 UTC is
     * written as 08:00:00Z.
     */
    static final DateTimeFormatter PRINTER = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();
    static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser().withZoneUTC();

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null)
            out.nullValue();
        else
            out.value(PRINTER.print(value.getTime()));
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // A JSON null has to be consumed with nextNull, because nextString throws on a null token.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return PARSER.parseDateTime(in.nextString()).toDate();
    }
}
