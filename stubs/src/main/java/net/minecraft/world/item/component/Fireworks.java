// Stand-in for Minecraft's Fireworks: flight duration and explosions of a rocket.
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
}
