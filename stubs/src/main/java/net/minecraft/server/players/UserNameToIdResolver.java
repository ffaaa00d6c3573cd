// Stand-in for Minecraft's UserNameToIdResolver: looks up a player's UUID by name.
package net.minecraft.server.players;

import java.util.Optional;

public interface UserNameToIdResolver {
    void add(NameAndId nameAndId);

    Optional<NameAndId> get(String name);
}
