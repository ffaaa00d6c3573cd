// Stand-in for Fabric API's ResourceLoader: built-in packs found under resourcepacks/<name> on the classpath, kept in a list.
package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ResourceLoader {
    public record BuiltinPack(Identifier id, ModContainer mod, Component name, PackActivationType activation) {
    }

    public static final List<BuiltinPack> PACKS = new ArrayList<>();

    private ResourceLoader() {
    }

    /** False (nothing registered) when the mod has no folder resourcepacks/<path>. */
    public static boolean registerBuiltinPack(Identifier id, ModContainer mod, Component name,
            PackActivationType activation) {
        if (ResourceLoader.class.getClassLoader().getResource("resourcepacks/" + id.getPath() + "/pack.mcmeta") == null) {
            return false;
        }
        PACKS.add(new BuiltinPack(id, mod, name, activation));
        return true;
    }
}
