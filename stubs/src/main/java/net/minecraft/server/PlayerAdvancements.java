// Stand-in for Minecraft's PlayerAdvancements: one player's progress per advancement; completion is printed.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> {
            AdvancementProgress started = new AdvancementProgress();
            started.update(h.value().requirements());
            return started;
        });
    }

    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress current = getOrStartProgress(holder);
        boolean wasDone = current.isDone();
        if (!current.grantProgress(criterion)) {
            return false;
        }
        if (!wasDone && current.isDone()) {
            System.out.println("[" + player.getGameProfile().name() + "] advancement: " + holder.id());
        }
        return true;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }
}
