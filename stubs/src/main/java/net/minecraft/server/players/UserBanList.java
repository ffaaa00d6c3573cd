// Stand-in for Minecraft's UserBanList: the player ban list (banned-players.json in the run folder).
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.io.File;

public class UserBanList extends StoredUserList<NameAndId, UserBanListEntry> {
    public UserBanList(File file) {
        super(file);
    }

    @Override
    protected StoredUserEntry<NameAndId> createEntry(JsonObject json) {
        return new UserBanListEntry(json);
    }

    public boolean isBanned(NameAndId user) {
        return contains(user);
    }

    @Override
    protected String getKeyForUser(NameAndId user) {
        return user.id().toString();
    }
}
