// Stand-in for DataFixerUpper's Codec (com.mojang.serialization), written from the mod's callers.
// A codec turns a value into a plain JSON tree and back; a bad tree throws IllegalArgumentException.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.LongStream;

public interface Codec<A> {
    JsonElement encode(A value);

    A decode(JsonElement json);

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            public JsonElement encode(A value) {
                return encoder.apply(value);
            }

            public A decode(JsonElement json) {
                try {
                    return decoder.apply(json);
                } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
                    // Bad input throws IllegalArgumentException in this stub, unlike
                    // DataFixerUpper, whose codecs report a failed decode in a DataResult instead
                    // of throwing.
                    throw new IllegalArgumentException("Cannot decode " + json, e);
                }
            }
        };
    }

    Codec<String> STRING = of(JsonPrimitive::new, JsonElement::getAsString);
    Codec<Integer> INT = of(JsonPrimitive::new, JsonElement::getAsInt);
    Codec<Long> LONG = of(JsonPrimitive::new, JsonElement::getAsLong);
    Codec<Double> DOUBLE = of(JsonPrimitive::new, JsonElement::getAsDouble);
    Codec<Boolean> BOOL = of(JsonPrimitive::new, JsonElement::getAsBoolean);
    Codec<LongStream> LONG_STREAM = of(stream -> {
        JsonArray array = new JsonArray();
        stream.forEach(array::add);
        return array;
    }, json -> {
        JsonArray array = json.getAsJsonArray();
        long[] out = new long[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsLong();
        }
        return LongStream.of(out);
    });

    static Codec<Integer> intRange(int min, int max) {
        return INT.xmap(value -> {
            if (value < min || value > max) {
                // An out-of-range value throws here, whereas DataFixerUpper's intRange returns an
                // error DataResult.
                throw new IllegalArgumentException(value + " outside " + min + ".." + max);
            }
            return value;
        }, Function.identity());
    }

    /** Keys must encode to strings: they become the JSON object's member names. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return of(map -> {
            JsonObject object = new JsonObject();
            map.forEach((k, v) -> object.add(keys.encode(k).getAsString(), values.encode(v)));
            return object;
        }, json -> {
            Map<K, V> map = new HashMap<>();
            json.getAsJsonObject().entrySet().forEach(e ->
                    map.put(keys.decode(new JsonPrimitive(e.getKey())), values.decode(e.getValue())));
            return map;
        });
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray array = new JsonArray();
            list.forEach(value -> array.add(encode(value)));
            return array;
        }, json -> {
            List<A> list = new ArrayList<>();
            json.getAsJsonArray().forEach(element -> list.add(decode(element)));
            return list;
        });
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(value -> encode(from.apply(value)), json -> to.apply(decode(json)));
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this);
    }
}
