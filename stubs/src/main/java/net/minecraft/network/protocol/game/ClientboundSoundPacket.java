// Stand-in for Minecraft's ClientboundSoundPacket: plays a sound for one client at a position.
package net.minecraft.network.protocol.game;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Keeps exact doubles; Minecraft's packet stores coordinates in eighth-block steps.
 */
public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                     float volume, float pitch, long seed) implements Packet<Object> {
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "sound: %s (%s) at %.1f %.1f %.1f volume %.2f pitch %.2f",
                sound.value().location(), source, x, y, z, volume, pitch);
    }
}
