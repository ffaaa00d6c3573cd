// Stand-in for Minecraft's DamageSource: the damage type name and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;

    public DamageSource(String msgId, Entity entity) {
        this.msgId = msgId;
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean bypassesInvulnerability() {
        return msgId.equals("genericKill") || msgId.equals("outOfWorld");
    }
}
