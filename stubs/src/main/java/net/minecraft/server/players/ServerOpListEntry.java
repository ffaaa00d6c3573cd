// Stand-in for Minecraft's ServerOpListEntry: an operator with permission level and player-limit bypass.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.util.UUID;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;

public class ServerOpListEntry extends StoredUserEntry<NameAndId> {
    private final LevelBasedPermissionSet permissions;
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(NameAndId user, LevelBasedPermissionSet permissions, boolean bypassesPlayerLimit) {
        super(user);
        this.permissions = permissions;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    /**
     * A missing or malformed uuid, name or level throws here; Minecraft's entry reads a missing
     * level as 0 and gives a null user, which load skips.
     */
    ServerOpListEntry(JsonObject json) {
        this(new NameAndId(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString()),
                LevelBasedPermissionSet.forLevel(PermissionLevel.byId(json.get("level").getAsInt())),
                json.has("bypassesPlayerLimit") && json.get("bypassesPlayerLimit").getAsBoolean());
    }

    public LevelBasedPermissionSet permissions() {
        return permissions;
    }

    public boolean getBypassesPlayerLimit() {
        return bypassesPlayerLimit;
    }

    @Override
    protected void serialize(JsonObject json) {
        json.addProperty("uuid", getUser().id().toString());
        json.addProperty("name", getUser().name());
        json.addProperty("level", permissions.level().id());
        json.addProperty("bypassesPlayerLimit", bypassesPlayerLimit);
    }
}
