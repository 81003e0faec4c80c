// Stand-in for DataFixerUpper's RecordCodecBuilder (com.mojang.serialization.codecs), written from the
// mod's callers. A record is a JSON object with one member per field.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;
import java.util.function.Function;

public record RecordCodecBuilder<O, F>(MapCodec<F> field, Function<O, F> getter) {
    public static <O> Codec<O> create(Function<Instance<O>, Built<O>> builder) {
        Built<O> built = builder.apply(new Instance<>());
        return Codec.of(value -> {
            JsonObject object = new JsonObject();
            built.encoder.apply(value, object);
            return object;
        }, json -> built.decoder.apply(json.getAsJsonObject()));
    }

    /** What {@link P2#apply} gives back: how to write and read the whole record. */
    public record Built<O>(BiFunction<O, JsonObject, JsonObject> encoder, Function<JsonObject, O> decoder) {
    }

    public static final class Instance<O> {
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) {
            return new P2<>(a, b);
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) {
        public Built<O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return new Built<>((value, object) -> {
                a.field.encode(a.getter.apply(value), object);
                b.field.encode(b.getter.apply(value), object);
                return object;
            }, object -> constructor.apply(a.field.decode(object), b.field.decode(object)));
        }
    }
}
