// Replacement for DataFixerUpper's Codec: writes a value into a DynamicOps form and parses it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.LongStream;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        public <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };
    Codec<Boolean> BOOL = new Codec<>() {
        public <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<LongStream> LONG_STREAM = LONG.listOf().xmap(
            list -> list.stream().mapToLong(Long::longValue), stream -> stream.boxed().toList());

    <T> T write(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /**
     * Always succeeds here; in DataFixerUpper, encoding returns a DataResult that can carry an
     * error.
     */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return DataResult.success(write(ops, value));
    }

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            public <T> T write(DynamicOps<T> ops, N value) {
                return ops.createNumeric(value);
            }

            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> T write(DynamicOps<T> ops, S value) {
                return self.write(ops, from.apply(value));
            }

            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> T write(DynamicOps<T> ops, List<A> value) {
                return ops.createList(value.stream().map(v -> self.write(ops, v)));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(elements -> {
                    List<A> out = new ArrayList<>();
                    for (T element : (Iterable<T>) elements::iterator) {
                        DataResult<A> r = self.parse(ops, element);
                        // Stops at the first bad element and returns no partial list;
                        // DataFixerUpper's list codec goes on decoding and returns an error
                        // holding the good elements as a partial result.
                        if (r.isError()) return r.map(x -> null);
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> T write(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> fields = new LinkedHashMap<>();
                value.forEach((k, v) -> fields.put(ops.getStringValue(keyCodec.write(ops, k)).getOrThrow(),
                        valueCodec.write(ops, v)));
                return ops.createMap(fields);
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : fields.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        // A bad key or value ends decoding with no partial map, unlike
                        // DataFixerUpper, which keeps the entries that decoded.
                        if (k.isError()) return k.map(x -> null);
                        if (v.isError()) return v.map(x -> null);
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name) : self.parse(ops, value);
            }

            public <T> void encode(A value, DynamicOps<T> ops, Map<String, T> output) {
                output.put(name, self.write(ops, value));
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : self.parse(ops, value).map(Optional::of);
            }

            public <T> void encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> output) {
                value.ifPresent(v -> output.put(name, self.write(ops, v)));
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Encoding a null value throws a NullPointerException here because equals is called on it;
        // DataFixerUpper compares with Objects.equals.
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
