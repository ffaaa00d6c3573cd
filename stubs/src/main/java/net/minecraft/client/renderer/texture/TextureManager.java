// Stand-in for Minecraft's TextureManager: textures by location, loaded from assets/<ns>/<path> on the classpath on first use.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class TextureManager {
    public static final Identifier INTENTIONAL_MISSING_TEXTURE = Identifier.withDefaultNamespace("");

    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    /** Loads on first use; a texture that can't be found is logged and shown as the missing pattern. */
    public AbstractTexture getTexture(Identifier location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            boolean builtIn = location.equals(MissingTextureAtlasSprite.getLocation());
            boolean found = builtIn || TextureManager.class.getClassLoader()
                    .getResource("assets/" + location.getNamespace() + "/" + location.getPath()) != null;
            if (!found) {
                System.out.println("[" + Minecraft.getInstance().playerName + "] log: Failed to load texture: " + location);
            }
            texture = new AbstractTexture(location, !found || builtIn);
            byPath.put(location, texture);
        }
        return texture;
    }
}
