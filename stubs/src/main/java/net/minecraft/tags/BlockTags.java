// Stand-in for Minecraft's BlockTags: the block tags used, with their vanilla members.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_OVERWORLD = TagKey.of(Registries.BLOCK, "base_stone_overworld",
            "stone", "granite", "diorite", "andesite", "tuff", "deepslate");
    public static final TagKey<Block> BASE_STONE_NETHER = TagKey.of(Registries.BLOCK, "base_stone_nether",
            "netherrack", "basalt", "blackstone");
    /**
     * The log list is built in code, so a data pack that changes the logs tag changes vanilla's
     * LOGS but not this one.
     */
    public static final TagKey<Block> LOGS = TagKey.of(Registries.BLOCK, "logs", logs());

    private BlockTags() {
    }

    public static void bootstrap() {
    }

    private static String[] logs() {
        List<String> out = new ArrayList<>();
        for (String w : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "pale_oak")) {
            out.addAll(List.of(w + "_log", w + "_wood", "stripped_" + w + "_log", "stripped_" + w + "_wood"));
        }
        for (String w : List.of("crimson", "warped")) {
            out.addAll(List.of(w + "_stem", w + "_hyphae", "stripped_" + w + "_stem", "stripped_" + w + "_hyphae"));
        }
        return out.toArray(String[]::new);
    }
}
