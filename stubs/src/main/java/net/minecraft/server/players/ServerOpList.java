// Stand-in for Minecraft's ServerOpList: the operator list (ops.json in the run folder).
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.io.File;

public class ServerOpList extends StoredUserList<NameAndId, ServerOpListEntry> {
    public ServerOpList(File file) {
        super(file);
    }

    @Override
    protected StoredUserEntry<NameAndId> createEntry(JsonObject json) {
        return new ServerOpListEntry(json);
    }

    public boolean canBypassPlayerLimit(NameAndId user) {
        ServerOpListEntry entry = get(user);
        return entry != null && entry.getBypassesPlayerLimit();
    }

    @Override
    protected String getKeyForUser(NameAndId user) {
        return user.id().toString();
    }
}
