// Stand-in for Minecraft's ServerChunkCache: chunks count as loaded near players (view distance 10) or while a ticket holds them.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;
    private final Map<Long, Long> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    // Keeps the chunks within radius of pos loaded until the ticket times out.
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        long until = level.getGameTime() + type.timeout();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                tickets.merge(ChunkPos.pack(pos.x() + dx, pos.z() + dz), until, Math::max);
            }
        }
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        if (tickets.containsKey(ChunkPos.pack(chunkX, chunkZ))) {
            return true;
        }
        for (ServerPlayer player : level.players()) {
            BlockPos p = player.blockPosition();
            if (Math.abs((p.getX() >> 4) - chunkX) <= VIEW_DISTANCE && Math.abs((p.getZ() >> 4) - chunkZ) <= VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    // The chunk if it is loaded, else null (never loads one).
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    // Drops the tickets that have run out.
    void tick() {
        long now = level.getGameTime();
        tickets.values().removeIf(until -> until <= now);
    }
}
