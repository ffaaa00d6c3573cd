// Stand-in for Minecraft's EnderDragon: a hostile mob with 200 health; its death is recorded in the End's dragon fight.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    @Override
    public float getMaxHealth() {
        return 200.0F;
    }

    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel end && end.getDragonFight() != null) {
            end.getDragonFight().setDragonKilled(this);
        }
        super.die(source);
    }
}
