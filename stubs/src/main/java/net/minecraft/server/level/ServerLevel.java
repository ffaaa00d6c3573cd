// Stand-in for Minecraft's ServerLevel: a Level run by the server; keeps its players, fires entity load events, prints particles.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final EndDragonFight dragonFight;
    private final List<ServerPlayer> players = new ArrayList<>();
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dragonFight = dimension == END ? getDataStorage().computeIfAbsent(EndDragonFight.TYPE) : null;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        return new ArrayList<>(players);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        super.getAllEntities().forEach(all::add);
        all.addAll(players);
        return all;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        // This always returns true and fires the load event, whatever the super call did; the real
        // method returns false when the entity cannot be added.
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(player, this);
    }

    // An entity arriving from another dimension.
    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            addNewPlayer(player);
        } else {
            addFreshEntity(entity);
        }
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        // The reason is ignored, and the player is only dropped from the list; the real method
        // also removes the player entity with that reason.
        players.remove(player);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    // Saved data of this dimension, under <world>/data (nether DIM-1/data, end DIM1/data).
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            Path root = server.getWorldPath(LevelResource.ROOT);
            Path dir = dimension() == NETHER ? root.resolve("DIM-1") : dimension() == END ? root.resolve("DIM1") : root;
            dataStorage = new DimensionDataStorage(dir.resolve("data"));
        }
        return dataStorage;
    }

    // Null outside the End.
    public EndDragonFight getDragonFight() {
        return dragonFight;
    }

    // One tick: time moves on, tickets run out, entities other than players tick.
    public void tick(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored, and day time always advances; the real tick also runs weather,
        // block and fluid ticks and chunk ticking, and it advances day time only while the
        // daylight cycle rule is on.
        gameTime++;
        dayTime++;
        chunkSource.tick();
        for (Entity e : super.getAllEntities()) {
            if (!(e instanceof ServerPlayer)) {
                e.tick();
            }
        }
    }

    // Shown to the players within 32 blocks; one summary line per call.
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        System.out.println("[server] particle: " + describe(type, x, y, z, count));
        int sent = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) {
                sent++;
            }
        }
        return sent;
    }

    // Shown to one player when within 32 blocks (512 with overrideLimiter).
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist,
            double speed) {
        double range = overrideLimiter ? 512.0 : 32.0;
        if (player.level() != this || player.distanceToSqr(x, y, z) >= range * range) {
            return false;
        }
        System.out.println("[" + player.getName().getString() + "] particle: " + describe(type, x, y, z, count));
        return true;
    }

    private static String describe(ParticleOptions type, double x, double y, double z, int count) {
        return String.format(Locale.ROOT, "%s at %.2f %.2f %.2f x%d", type, x, y, z, count);
    }
}
