/*
 * Builds a Gson whose only custom adapter converts Joda DateTime values. The same factory is used
 * for stored preferences and for Retrofit, so both read and write dates the same way.
 */
package lct.vdispatch.appBase.busServices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * The Gson that reads and writes the server's JSON: DateTime as an ISO 8601 string (a number is
 * read as epoch milliseconds).
 */
public class GsonFactory {

    public static Gson create() {
        return new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
                    @Override
                    public void write(JsonWriter out, DateTime value) throws IOException {
                        // Joda's toString writes ISO 8601 with the zone offset, for example
                        // 2020-01-02T03:04:05.000+07:00.
                        if (value == null) out.nullValue();
                        else out.value(value.toString());
                    }

                    @Override
                    public DateTime read(JsonReader in) throws IOException {
                        // A JSON null must be consumed before returning, or the reader would be
                        // left on the null token.
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        if (in.peek() == JsonToken.NUMBER) {
                            // A number is taken as epoch milliseconds in the default time zone.
                            return new DateTime(in.nextLong());
                        }
                        // Any other token must be an ISO 8601 string; a malformed one makes parse
                        // throw.
                        return DateTime.parse(in.nextString());
                    }
                })
                .create();
    }
}
