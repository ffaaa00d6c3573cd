// Stand-in for Minecraft's ObjectiveCriteria: what drives an objective's scores (only "dummy": set by commands/code).
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy");
    private final String name;

    private ObjectiveCriteria(String name) {
        this.name = name;
    }

    public enum RenderType {
        INTEGER, HEARTS
    }
}
