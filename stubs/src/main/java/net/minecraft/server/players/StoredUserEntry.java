// Stand-in for Minecraft's StoredUserEntry: one entry of a JSON user list, keyed by its user.
package net.minecraft.server.players;

import com.google.gson.JsonObject;

public abstract class StoredUserEntry<T> {
    private final T user;

    public StoredUserEntry(T user) {
        this.user = user;
    }

    public T getUser() {
        return user;
    }

    boolean hasExpired() {
        return false;
    }

    protected abstract void serialize(JsonObject json);
}
