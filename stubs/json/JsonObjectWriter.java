// Stand-in: firebase-encoders-json's JsonValueObjectEncoderContext under the name the callers use.
package json;

import android.util.Base64;
import android.util.JsonWriter;

import encoding.EncodingFailure;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class JsonObjectWriter {
    public final JsonWriter output;
    private final Map<Class<?>, JsonEncoderConfig.ObjectEncoder> objectEncoders;
    private final Map<Class<?>, JsonEncoderConfig.ValueEncoder> valueEncoders;
    private final JsonEncoderConfig.ObjectEncoder fallbackEncoder;
    private final boolean ignoreNullValues;

    public JsonObjectWriter(Writer writer, Map<Class<?>, JsonEncoderConfig.ObjectEncoder> objectEncoders,
            Map<Class<?>, JsonEncoderConfig.ValueEncoder> valueEncoders, JsonEncoderConfig.ObjectEncoder fallbackEncoder,
            boolean ignoreNullValues) {
        this.output = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Writes one value: numbers, byte arrays (Base64), arrays, collections, maps, registered types, enums by name. */
    public JsonObjectWriter add(Object value) throws IOException {
        if (value == null) {
            output.nullValue();
            return this;
        }
        if (value instanceof Number) {
            output.value((Number) value);
            return this;
        }
        if (value instanceof byte[]) {
            output.value(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
            return this;
        }
        if (value.getClass().isArray()) {
            output.beginArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                add(Array.get(value, i));
            }
            output.endArray();
            return this;
        }
        if (value instanceof Collection) {
            output.beginArray();
            for (Object item : (Collection<?>) value) {
                add(item);
            }
            output.endArray();
            return this;
        }
        if (value instanceof Map) {
            output.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                if (!(key instanceof String)) {
                    throw new EncodingFailure(String.format("Only String keys are currently supported in maps, got %s of type %s instead.",
                            key, key == null ? null : key.getClass()));
                }
                add((String) key, entry.getValue());
            }
            output.endObject();
            return this;
        }
        JsonEncoderConfig.ObjectEncoder objectEncoder = objectEncoders.get(value.getClass());
        if (objectEncoder != null) {
            return addObject(objectEncoder, value);
        }
        JsonEncoderConfig.ValueEncoder valueEncoder = valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(value, this);
            return this;
        }
        if (value instanceof Enum) {
            output.value(((Enum<?>) value).name());
            return this;
        }
        return addObject(fallbackEncoder, value);
    }

    /** Writes one named field; with ignoreNullValues a null field is left out. */
    public JsonObjectWriter add(String name, Object value) throws IOException {
        if (value == null && ignoreNullValues) {
            return this;
        }
        output.name(name);
        return add(value);
    }

    public void finish() throws IOException {
        output.flush();
    }

    /**
     * Nested objects go through this same writer, whereas the library's context writes each one
     * through a child context.
     */
    private JsonObjectWriter addObject(JsonEncoderConfig.ObjectEncoder encoder, Object value) throws IOException {
        output.beginObject();
        encoder.encode(value, this);
        output.endObject();
        return this;
    }
}
