// Stand-in for Minecraft's AbstractTexture: a loaded texture, or the missing-texture pattern in its place.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class AbstractTexture {
    private final Identifier location;
    private final boolean missing;

    public AbstractTexture(Identifier location, boolean missing) {
        this.location = location;
        this.missing = missing;
    }

    public Identifier location() {
        return location;
    }

    @Override
    public String toString() {
        return location + (missing ? " (missing)" : "");
    }
}
