// Stand-in for Minecraft's LivingEntity: health, effects, held items; dying fires Fabric's AFTER_DEATH.
package net.minecraft.world.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        // Fixed here; Minecraft reads the max health attribute.
        return 20.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved() || isInvulnerable() && !source.bypassesInvulnerability();
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) {
            return false;
        }
        // The full amount comes off; Minecraft first applies armour, effects and the hurt
        // cooldown.
        setHealth(health - amount);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, new DamageSource("genericKill", null), Float.MAX_VALUE);
    }

    public void die(DamageSource source) {
        if (source.getEntity() instanceof ServerPlayer killer) {
            killer.getStats().increment(killer, Stats.ENTITY_KILLED.get(getType()), 1);
        }
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        if (!(this instanceof Player)) {
            // Removed at once, no loot; Minecraft waits out a death animation.
            remove(RemovalReason.KILLED);
        }
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any same effect; Minecraft merges them and can refuse one.
        activeEffects.put(effect.getEffect(), effect);
        System.out.println("[" + getName().getString() + "] effect: "
                + BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()) + " level "
                + (effect.getAmplifier() + 1) + " for " + effect.getDuration() / 20 + "s");
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) {
                it.remove();
            }
        }
    }
}
