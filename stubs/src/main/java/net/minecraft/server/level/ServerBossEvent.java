// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to a set of players; what they see is printed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    private int percent() {
        return Math.round(progress * 100);
    }

    private void show(ServerPlayer player) {
        System.out.println("[" + player.getGameProfile().name() + "] bossbar: " + name.getString()
                + " " + percent() + "% (" + color.name().toLowerCase(Locale.ROOT) + ")");
    }

    @Override
    public void setName(Component name) {
        boolean changed = !name.getString().equals(this.name.getString());
        super.setName(name);
        if (changed) {
            players.forEach(this::show);
        }
    }

    @Override
    public void setProgress(float progress) {
        int before = percent();
        // Players see a new line only when the rounded percent changes, and color, overlay or flag
        // changes show nothing; the real class sends an update packet to its players for each such
        // change.
        super.setProgress(progress);
        if (percent() != before) {
            players.forEach(this::show);
        }
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) {
            show(player);
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) {
            System.out.println("[" + player.getGameProfile().name() + "] bossbar: removed " + name.getString());
        }
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            removePlayer(player);
        }
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
