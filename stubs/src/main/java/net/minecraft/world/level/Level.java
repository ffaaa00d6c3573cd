// Stand-in for Minecraft's Level: blocks in a map by packed position over a flat default terrain, block entities, entities in a list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("the_end"));
    private static final int SURFACE = 63;
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")), new Biome());

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final DimensionType dimensionType;
    private final RandomSource random = RandomSource.create();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private int highestSet = Integer.MIN_VALUE;
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.dimensionType = dimension == NETHER ? new DimensionType(true, 0, 256)
                : dimension == END ? new DimensionType(false, 0, 256) : new DimensionType(false, -64, 384);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    // The server running this level; a client level has none.
    public MinecraftServer getServer() {
        // Always null here, even for a server-side level, while Minecraft's server level returns
        // its server.
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public int getMinY() {
        return dimensionType.minY();
    }

    public int getHeight() {
        return dimensionType.height();
    }

    public int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    public int getSeaLevel() {
        // 63 in every dimension here, while Minecraft takes it from the dimension's generator
        // settings, giving 32 in the Nether.
        return SURFACE;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    // ---- blocks ----

    // The flat default terrain: bedrock floor, stone (netherrack, end stone) up to y 63, grass on top.
    private BlockState terrain(int y) {
        if (y < getMinY() || y > SURFACE) {
            return Blocks.AIR.defaultBlockState();
        }
        if (dimension == NETHER) {
            return (y == getMinY() ? Blocks.BEDROCK : Blocks.NETHERRACK).defaultBlockState();
        }
        if (dimension == END) {
            return Blocks.END_STONE.defaultBlockState();
        }
        return (y == getMinY() ? Blocks.BEDROCK : y == SURFACE ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : terrain(pos.getY());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /**
     * The flags are ignored here, so no neighbour updates or client sync happen as they do in
     * Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (isOutsideBuildHeight(pos.getY()) || old.equals(state)) {
            return false;
        }
        long key = pos.asLong();
        blocks.put(key, state);
        highestSet = Math.max(highestSet, pos.getY());
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            BlockEntity blockEntity = state.getBlock().newBlockEntity(pos, state);
            if (blockEntity != null) {
                blockEntities.put(key, blockEntity);
            }
        }
        return true;
    }

    // Breaks the block, dropping its item when asked.
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // One item of the block itself is dropped, and air is set even over a held fluid, while
        // Minecraft drops the block's loot and leaves the fluid's block behind.
        ItemStack drop = new ItemStack(state.getBlock());
        if (dropBlock && !drop.isEmpty()) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    // First free y above the topmost block of the given kind (min y for an empty column).
    public int getHeight(Heightmap.Types type, int x, int z) {
        Predicate<BlockState> opaque = type.isOpaque();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Math.min(getMaxY(), Math.max(highestSet, SURFACE)); y >= getMinY(); y--) {
            if (opaque.test(getBlockState(pos.set(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinY();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gives plains here, while Minecraft looks up the biome stored for that
        // position.
        return PLAINS;
    }

    // ---- chunks ----

    // Whether the chunk is loaded; a client level has the whole flat world.
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Always true here, while Minecraft asks its chunk source, which gives false for chunks
        // that are not loaded.
        return true;
    }

    public boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunkAt(pos.getX(), pos.getZ());
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && hasChunkAt(pos);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // A new LevelChunk is built on each call here, while Minecraft returns the level's own
        // chunk object.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        // Always accepted and logged to standard out here, even a second entity with the same
        // UUID, while Minecraft's server level refuses a duplicate UUID and returns false.
        entities.add(entity);
        System.out.println(String.format(Locale.ROOT, "[server] spawn: %s at %.1f %.1f %.1f in %s",
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), entity.getX(), entity.getY(), entity.getZ(),
                dimension.identifier()));
        return true;
    }

    // Every live entity in this level (removed ones and ones moved to another level are dropped).
    public Iterable<Entity> getAllEntities() {
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
        return new ArrayList<>(entities);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(id)) {
                return e;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    // ---- sounds and rays ----

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    // Heard by every player within range (16 blocks, more when louder) except the one given.
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        double range = volume > 1.0F ? 16.0 * volume : 16.0;
        for (Entity e : getAllEntities()) {
            if (e instanceof Player p && p != except && p.distanceToSqr(x, y, z) < range * range) {
                // Printed here, while Minecraft sends the sound to that player.
                System.out.println("[" + p.getName().getString() + "] sound: " + sound.location());
            }
        }
    }

    // Walks the ray block by block and stops at the first block the context counts.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        int sx = (int) Math.signum(dx);
        int sy = (int) Math.signum(dy);
        int sz = (int) Math.signum(dz);
        double tx = boundary(from.x, x, sx, dx);
        double ty = boundary(from.y, y, sy, dy);
        double tz = boundary(from.z, z, sz, dz);
        double t = 0;
        Direction face = null;
        while (t <= 1.0) {
            BlockPos pos = new BlockPos(x, y, z);
            if (context.stopsAt(getBlockState(pos))) {
                Vec3 hit = new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t);
                return new BlockHitResult(hit, face != null ? face : Direction.UP, pos, face == null);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += Math.abs(1 / dx);
                x += sx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                ty += Math.abs(1 / dy);
                y += sy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                tz += Math.abs(1 / dz);
                z += sz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, face != null ? face : Direction.UP, BlockPos.containing(to));
    }

    // Ray fraction at which the first block boundary on one axis is crossed.
    private static double boundary(double start, int block, int step, double delta) {
        return step > 0 ? (block + 1 - start) / delta : step < 0 ? (start - block) / -delta : Double.POSITIVE_INFINITY;
    }
}
