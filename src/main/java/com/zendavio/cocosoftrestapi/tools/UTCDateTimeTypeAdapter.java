/*
 * Gson adapter for Joda DateTime that reuses DateTypeAdapter's printer and parser, so both types
 * share one text form. Written values are shifted to UTC before printing.
 */
package com.zendavio.cocosoftrestapi.tools;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;

import java.io.IOException;

/**
 * Same wire format as {@link DateTypeAdapter}; values are read in DateTimeZone.UTC.
 */
public class UTCDateTimeTypeAdapter extends TypeAdapter<DateTime> {

    @Override
    public void write(JsonWriter out, DateTime value) throws IOException {
        if (value == null)
            out.nullValue();
        else
            out.value(DateTypeAdapter.PRINTER.print(value));
    }

    @Override
    public DateTime read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // The parser carries the UTC zone, so a string with an offset such as 10:00+02:00 comes
        // back as 08:00 in UTC.
        return DateTypeAdapter.PARSER.parseDateTime(in.nextString());
    }
}
