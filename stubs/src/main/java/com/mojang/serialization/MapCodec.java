// Replacement for DataFixerUpper's MapCodec: reads and writes named fields of a map-shaped value.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /**
     * Decodes from a plain map of field values, whereas DataFixerUpper's MapCodec decodes from a
     * MapLike.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /**
     * Writes into the given map and returns nothing, whereas DataFixerUpper's MapCodec adds fields
     * to a RecordBuilder and returns it.
     */
    public abstract <T> void encode(A value, DynamicOps<T> ops, Map<String, T> output);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }

            public <T> void encode(S value, DynamicOps<T> ops, Map<String, T> output) {
                self.encode(from.apply(value), ops, output);
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> T write(DynamicOps<T> ops, A value) {
                Map<String, T> fields = new LinkedHashMap<>();
                self.encode(value, ops, fields);
                return ops.createMap(fields);
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> self.decode(ops, fields));
            }
        };
    }
}
