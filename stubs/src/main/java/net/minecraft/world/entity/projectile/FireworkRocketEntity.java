// Stand-in for Minecraft's FireworkRocketEntity: a rocket that bursts (printed as particles) when its flight ends.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Entity {
    private int life;
    private int lifetime;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
        int flight = 1 + (fireworks != null ? fireworks.flightDuration() : 0);
        this.lifetime = 10 * flight + random.nextInt(6) + random.nextInt(7);
    }

    @Override
    public void tick() {
        super.tick();
        // Fixed climb; Minecraft accelerates the rocket along its motion.
        setPos(getX(), getY() + 0.5, getZ());
        if (++life > lifetime) {
            if (level() instanceof ServerLevel level) {
                // One particle, no damage; Minecraft's burst can hurt nearby entities.
                level.sendParticles(ParticleTypes.FIREWORK, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
            }
            discard();
        }
    }
}
