// Stand-in for Fabric API's RegistryAttributeHolder: the attributes set on each registry.
package net.fabricmc.fabric.api.event.registry;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;

public final class RegistryAttributeHolder {
    private static final Map<Registry<?>, RegistryAttributeHolder> HOLDERS = new IdentityHashMap<>();

    private final Set<RegistryAttribute> attributes = EnumSet.noneOf(RegistryAttribute.class);

    public static RegistryAttributeHolder get(Registry<?> registry) {
        return HOLDERS.computeIfAbsent(registry, r -> new RegistryAttributeHolder());
    }

    /**
     * Attributes are only stored here and nothing in this stub reads them back, whereas Fabric's
     * use them to decide how a registry is synced and saved.
     */
    public RegistryAttributeHolder addAttribute(RegistryAttribute attribute) {
        attributes.add(attribute);
        return this;
    }
}
