// Stand-in for Minecraft's BiomeTags: the biome tags used, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    /**
     * Tag members are fixed in code here, while vanilla reads tag contents from data packs.
     */
    public static final TagKey<Biome> IS_DEEP_OCEAN = TagKey.of(Registries.BIOME, "is_deep_ocean",
            "deep_frozen_ocean", "deep_cold_ocean", "deep_ocean", "deep_lukewarm_ocean");
    public static final TagKey<Biome> IS_OCEAN = TagKey.of(Registries.BIOME, "is_ocean",
            "deep_frozen_ocean", "deep_cold_ocean", "deep_ocean", "deep_lukewarm_ocean",
            "frozen_ocean", "ocean", "cold_ocean", "lukewarm_ocean", "warm_ocean");
    public static final TagKey<Biome> IS_RIVER = TagKey.of(Registries.BIOME, "is_river", "river", "frozen_river");

    private BiomeTags() {
    }

    public static void bootstrap() {
    }
}
