/*
 * Gson adapters for every enum: a constant is written as its name, and read back through
 * EnumUtils.from, so a string the SDK does not know becomes the enum's UNKNOWN constant (or null
 * for an enum without one) instead of failing the whole response.
 */
package com.beltaza.android.utils.gson;

import com.beltaza.android.utils.EnumUtils;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class EnumTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        if (!Enum.class.isAssignableFrom(raw) || raw == Enum.class) {
            return null;
        }
        if (!raw.isEnum()) {
            raw = raw.getSuperclass(); // a constant with a body is a subclass of its enum
        }
        return (TypeAdapter<T>) new EnumAdapter((Class<Enum>) raw);
    }

    private static final class EnumAdapter<E extends Enum<E>> extends TypeAdapter<E> {
        private final Class<E> enumClass;
        private final E unknown;

        EnumAdapter(Class<E> enumClass) {
            this.enumClass = enumClass;
            this.unknown = EnumUtils.from(enumClass, "UNKNOWN", null);
        }

        @Override
        public void write(JsonWriter out, E value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.name());
            }
        }

        @Override
        public E read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return EnumUtils.from(enumClass, in.nextString(), unknown);
        }
    }
}
