// Stand-in for Minecraft's TagKey: a tag id in a registry; members are kept as entry ids per tag, filled by the tag classes.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    static {
        BlockTags.bootstrap();
        BiomeTags.bootstrap();
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, String name, String... members) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(name));
        Set<Identifier> ids = MEMBERS.computeIfAbsent(tag, k -> ConcurrentHashMap.newKeySet());
        for (String m : members) {
            ids.add(Identifier.withDefaultNamespace(m));
        }
        return tag;
    }

    // Whether the registry entry with this id is in the tag.
    public boolean contains(Identifier id) {
        return MEMBERS.getOrDefault(this, Set.of()).contains(id);
    }
}
