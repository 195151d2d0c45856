// Stand-in: firebase-encoders-json's JsonDataEncoderBuilder (its encoder tables) under the name the callers use.
package json;

import encoding.EncodingFailure;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderConfig {
    /** Writes an object's fields (with JsonObjectWriter.add(name, value)); the writer opens and closes the object. */
    public interface ObjectEncoder {
        void encode(Object value, JsonObjectWriter writer) throws IOException;
    }

    /** Writes one plain JSON value to writer.output. */
    public interface ValueEncoder {
        void encode(Object value, JsonObjectWriter writer) throws IOException;
    }

    /** The DataEncoder that build() returns; config is the builder it was built from. */
    public static final class Encoder {
        public final JsonEncoderConfig config;

        Encoder(JsonEncoderConfig config) {
            this.config = config;
        }
    }

    public final Map<Class<?>, ObjectEncoder> objectEncoders = new HashMap<>();
    public final Map<Class<?>, ValueEncoder> valueEncoders = new HashMap<>();
    public final ObjectEncoder fallbackEncoder = (value, writer) -> {
        throw new EncodingFailure("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    };
    public final boolean ignoreNullValues;

    /**
     * Null handling is fixed here; the library's builder starts with it off and sets it through
     * ignoreNullValues(boolean).
     */
    public JsonEncoderConfig(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        valueEncoders.put(String.class, (value, writer) -> writer.output.value((String) value));
        valueEncoders.put(Boolean.class, (value, writer) -> writer.output.value((Boolean) value));
        // Dates are RFC 3339 timestamps in UTC.
        valueEncoders.put(Date.class, (value, writer) -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            writer.output.value(format.format((Date) value));
        });
    }

    public Encoder build() {
        return new Encoder(this);
    }
}
