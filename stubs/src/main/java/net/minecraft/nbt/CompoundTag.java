// Stand-in for Minecraft's CompoundTag: named values (strings, ints, longs, booleans as bytes) in a map.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public String getStringOr(String key, String defaultValue) {
        return values.get(key) instanceof String s ? s : defaultValue;
    }

    public boolean getBooleanOr(String key, boolean defaultValue) {
        return values.get(key) instanceof Number n ? n.byteValue() != 0 : defaultValue;
    }

    public int getIntOr(String key, int defaultValue) {
        return values.get(key) instanceof Number n ? n.intValue() : defaultValue;
    }

    public long getLongOr(String key, long defaultValue) {
        return values.get(key) instanceof Number n ? n.longValue() : defaultValue;
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // Prints as a Java map, such as {name=x, flag=1}, in this stub, not as Minecraft's SNBT
        // text, such as {name:"x",flag:1b}.
        return values.toString();
    }
}
