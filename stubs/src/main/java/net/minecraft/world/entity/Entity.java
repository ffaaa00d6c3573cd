// Stand-in for Minecraft's Entity: uuid, type, level, position, rotation, tags, name, riding and removal kept as plain state; standing in a portal block takes it through.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    private boolean invulnerable;
    private boolean glowing;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int portalTime;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public boolean hurtMarked;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockY() {
        return Mth.floor(y);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Passengers are moved at once to the top of this entity's box, while vanilla places them
        // by the vehicle's attachment points during its tick.
        for (Entity passenger : passengers) {
            passenger.setPos(x, y + getBbHeight(), z);
        }
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Direction getDirection() {
        return switch (Mth.floor(yRot / 90.0 + 0.5) & 3) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public RandomSource getRandom() {
        return random;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other.x, other.y, other.z));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        this.deltaMovement = new Vec3(dx, dy, dz);
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == this || vehicle == this.vehicle || vehicle.isRemoved() || isRemoved()) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        setPos(vehicle.x, vehicle.y + vehicle.getBbHeight(), vehicle.z);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        stopRiding();
        for (Entity passenger : getPassengers()) {
            passenger.stopRiding();
        }
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public boolean onGround() {
        // The block just below the feet is checked on each call, while vanilla keeps a flag that
        // movement collision sets.
        return level.getBlockState(BlockPos.containing(x, y - 1.0E-4, z)).blocksMotion();
    }

    public boolean isInWater() {
        // Only a water block at the feet counts here, while vanilla checks the fluid over the
        // hitbox, so waterlogged blocks count there too.
        return level.getBlockState(blockPosition()).is(Blocks.WATER);
    }

    public boolean isInLava() {
        return level.getBlockState(blockPosition()).is(Blocks.LAVA);
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        printTeleport();
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? this.x + x : x;
        double ny = relatives.contains(Relative.Y) ? this.y + y : y;
        double nz = relatives.contains(Relative.Z) ? this.z + z : z;
        this.yRot = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        this.xRot = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        // Only this object's level field changes here, while vanilla adds the entity to the target
        // level and copies it there if it is not a player.
        if (level != this.level) {
            stopRiding();
            setLevel(level);
        }
        setPos(nx, ny, nz);
        printTeleport();
        return true;
    }

    private void printTeleport() {
        // Every teleport is logged to standard output, which vanilla does not do.
        System.out.println("[" + getName().getString() + "] teleport: "
                + String.format(Locale.ROOT, "%.2f %.2f %.2f", x, y, z) + " in " + level.dimension().identifier());
    }

    // Standing in a portal block: after 80 ticks in it the entity is taken to the other dimension (x and z by 8).
    public void setAsInsidePortal(Portal portal, BlockPos pos) {
        if (portalTime++ == 0) {
            System.out.println("[" + getName().getString() + "] portal: inside " + portal.getClass().getSimpleName()
                    + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
        if (portalTime < 80) {
            return;
        }
        // The entity lands on top of the column at the scaled x and z, and no portal is searched
        // for or built, unlike vanilla. For example, x=100 in the overworld gives 100*0.125=12.5,
        // floored to block 12, so the entity lands at x=12.5 in the Nether.
        portalTime = 0;
        ServerLevel to = level.getServer().getLevel(level.dimension() == Level.NETHER ? Level.OVERWORLD : Level.NETHER);
        double scale = to.dimension() == Level.NETHER ? 0.125 : 8;
        int bx = Mth.floor(x * scale);
        int bz = Mth.floor(z * scale);
        teleportTo(to, bx + 0.5, to.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz), bz + 0.5, Set.of(), yRot, xRot, true);
    }

    public void sendSystemMessage(Component message) {
    }

    public void tick() {
        tickCount++;
        if (level.getBlockState(blockPosition()).getBlock() instanceof Portal portal) {
            setAsInsidePortal(portal, blockPosition());
        } else {
            portalTime = 0;
        }
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
