// Stand-in for Minecraft's BanListEntry: a stored ban with creation date, source, expiry and reason.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.minecraft.network.chat.Component;

public abstract class BanListEntry<T> extends StoredUserEntry<T> {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    private static final String FOREVER = "forever";
    protected final Date created;
    protected final String source;
    protected final Date expires;
    protected final String reason;

    public BanListEntry(T user, Date created, String source, Date expires, String reason) {
        super(user);
        this.created = created == null ? new Date() : created;
        this.source = source == null ? "(Unknown)" : source;
        this.expires = expires;
        this.reason = reason == null ? "Banned by an operator." : reason;
    }

    protected BanListEntry(T user, JsonObject json) {
        this(user, parse(json, "created"), json.has("source") ? json.get("source").getAsString() : null,
                parse(json, "expires"), json.has("reason") ? json.get("reason").getAsString() : null);
    }

    private static Date parse(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).getAsString().equals(FOREVER)) {
            return null;
        }
        try {
            return DATE_FORMAT.parse(json.get(key).getAsString());
        } catch (ParseException e) {
            return null;
        }
    }

    public Date getExpires() {
        return expires;
    }

    public Component getReasonMessage() {
        return Component.literal(reason);
    }

    @Override
    boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }

    @Override
    protected void serialize(JsonObject json) {
        json.addProperty("created", DATE_FORMAT.format(created));
        json.addProperty("source", source);
        json.addProperty("expires", expires == null ? FOREVER : DATE_FORMAT.format(expires));
        json.addProperty("reason", reason);
    }
}
