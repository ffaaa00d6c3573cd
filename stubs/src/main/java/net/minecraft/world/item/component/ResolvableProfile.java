// Stand-in for Minecraft's ResolvableProfile: the player profile of a head, here only its UUID.
package net.minecraft.world.item.component;

import java.util.UUID;

public record ResolvableProfile(UUID id) {
    public static ResolvableProfile createUnresolved(UUID id) {
        return new ResolvableProfile(id);
    }
}
