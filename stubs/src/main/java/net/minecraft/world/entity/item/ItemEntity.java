// Stand-in for Minecraft's ItemEntity: a dropped stack that falls, waits out its pickup delay and goes to a touching player.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2,
                level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack,
                      double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        this.item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower.getUUID();
    }

    public Entity getOwner() {
        return thrower != null && level() instanceof ServerLevel level ? level.getEntity(thrower) : null;
    }

    @Override
    public void tick() {
        super.tick();
        // No age is counted, so the stack never despawns or merges with neighbours, unlike
        // Minecraft's.
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!onGround()) {
            Vec3 motion = getDeltaMovement().add(0, -0.04, 0);
            setDeltaMovement(motion.scale(0.98));
            double y = getY() + motion.y;
            BlockPos below = BlockPos.containing(getX(), y, getZ());
            if (level().getBlockState(below).blocksMotion()) {
                y = below.getY() + 1;
                setDeltaMovement(Vec3.ZERO);
            }
            setPos(getX(), y, getZ());
        }
        // Pickup comes from this scan of players; in Minecraft a player's own tick touches the
        // item.
        if (pickupDelay == 0 && !isRemoved() && level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                if (!player.isSpectator() && player.isAlive()
                        && player.getBoundingBox().inflate(1.0).intersects(getBoundingBox())) {
                    playerTouch(player);
                    return;
                }
            }
        }
    }

    public void playerTouch(Player player) {
        Item type = item.getItem();
        int before = item.getCount();
        // No pickup delay or owner check here, unlike Minecraft's playerTouch.
        player.getInventory().add(item);
        int taken = before - item.getCount();
        if (taken > 0 && player instanceof ServerPlayer sp) {
            sp.getStats().increment(sp, Stats.ITEM_PICKED_UP.get(type), taken);
        }
        if (item.isEmpty()) {
            discard();
        }
    }
}
