// Stand-in for Minecraft's UserBanListEntry: a ban of one player (NameAndId), kept in banned-players.json.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.util.Date;
import java.util.UUID;

public class UserBanListEntry extends BanListEntry<NameAndId> {
    public UserBanListEntry(NameAndId user, Date created, String source, Date expires, String reason) {
        super(user, created, source, expires, reason);
    }

    /**
     * A missing or malformed uuid or name throws here; Minecraft's entry gets a null user instead,
     * which load skips.
     */
    UserBanListEntry(JsonObject json) {
        super(new NameAndId(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString()), json);
    }

    @Override
    protected void serialize(JsonObject json) {
        json.addProperty("uuid", getUser().id().toString());
        json.addProperty("name", getUser().name());
        super.serialize(json);
    }
}
