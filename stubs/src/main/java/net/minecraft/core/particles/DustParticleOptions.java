// Stand-in for Minecraft's DustParticleOptions: coloured dust of a given size.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s #%06X %.1f", getType(), color & 0xFFFFFF, scale);
    }
}
