/*
 * Runs a timed mining race among an event group's nearby players, scoring each by how many blocks
 * of one chosen set they mine. The constructor picks the blocks from the dimension and a coin
 * flip, records each player's mined statistics as a baseline and shows a boss bar. start registers
 * the event only if someone takes part. Each tick advances the age and shows scores now and then,
 * and at the end finish ranks the online players, hands out prizes and announces the result.
 */
package de.selleria.borderlandse.events;

import de.selleria.grenzland.GrenzlandConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Block-mining race: whoever mines the most during the event wins. */
final class ContestEvent implements Events.Running {
    private final List<ServerPlayer> players;
    /**
     * Per-player mined total when the race began; scores are measured from it, so earlier mining
     * never counts.
     */
    private final Map<UUID, Integer> baseline = new HashMap<>();
    private final List<Block> blocks = new ArrayList<>();
    private final String what;
    private final int duration;
    private final ServerBossEvent bar;
    private int age;

    private ContestEvent(Events.Group g) {
        this.players = new ArrayList<>(Events.near(g));
        boolean nether = g.level().dimension() == Level.NETHER;
        // Outside the Nether a random flip chooses logs or overworld stone; in the Nether it is
        // always nether stone.
        boolean wood = !nether && g.level().getRandom().nextBoolean();
        TagKey<Block> tag = nether ? BlockTags.BASE_STONE_NETHER
                : wood ? BlockTags.LOGS : BlockTags.BASE_STONE_OVERWORLD;
        for (Holder<Block> h : BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) {
            blocks.add(h.value());
        }
        // In the stone variant cobblestone is counted as well as the overworld stone tag entries.
        if (!nether && !wood) blocks.add(Blocks.COBBLESTONE);
        this.what = nether ? "Netherrack & Nether-Stein" : wood ? "Holzstämme" : "Stein";
        // Config minutes converted to ticks at 20 per second, with a floor of one minute: 5
        // minutes gives 5*20*60 = 6000 ticks.
        this.duration = Math.max(1, GrenzlandConfig.get().eventContestMinutes) * 20 * 60;
        this.bar = new ServerBossEvent(UUID.randomUUID(),
                Component.literal("Wettrennen: " + what + " abbauen"),
                BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);
        for (ServerPlayer p : players) {
            // Taken before any scoring; a player missing from the map would be scored from zero
            // through getOrDefault.
            baseline.put(p.getUUID(), mined(p));
            bar.addPlayer(p);
        }
    }

    static boolean start(Events.Group g) {
        ContestEvent c = new ContestEvent(g);
        // With no nearby players the event is dropped and false returned, so nothing is registered
        // or announced.
        if (c.players.isEmpty()) return false;
        Events.add(c);
        Events.announce(g, "Wettrennen!",
                "Baut in " + GrenzlandConfig.get().eventContestMinutes + " Min. am meisten " + c.what + " ab",
                Component.literal("Wettrennen bei " + g.names() + ": "
                        + "Wer in " + GrenzlandConfig.get().eventContestMinutes + " Minuten am meisten " + c.what
                        + " abbaut, gewinnt einen 3x3-Grenzstein!")
                        .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Sums the mined statistic over every block in the list, so all tag variants count toward one
     * total.
     */
    private int mined(ServerPlayer p) {
        int sum = 0;
        for (Block b : blocks) sum += p.getStats().getValue(Stats.BLOCK_MINED.get(b));
        return sum;
    }

    private int score(ServerPlayer p) {
        // Clamped so a statistic below the baseline scores 0 rather than going negative.
        return Math.max(0, mined(p) - baseline.getOrDefault(p.getUUID(), 0));
    }

    @Override
    public boolean tick(MinecraftServer server, int tick) {
        age++;
        // The bar drains from full to empty: with duration 6000, age 1500 gives 0.75.
        bar.setProgress(Math.max(0F, 1F - age / (float) duration));

        // Every 100 ticks each online participant sees their own score, plus the leader's once the
        // leader has scored.
        if (age % 100 == 0) {
            ServerPlayer leader = leader(server);
            for (ServerPlayer p : online(server)) {
                MutableComponent text = Component.literal("⛏ Du: " + score(p) + " " + what)
                        .withStyle(ChatFormatting.GREEN);
                if (leader != null && score(leader) > 0) {
                    text.append(Component.literal("   Vorne: " + leader.getName().getString()
                            + " (" + score(leader) + ")").withStyle(ChatFormatting.GOLD));
                }
                p.sendOverlayMessage(text);
            }
        }

        // Returns false while running; on the tick where age reaches duration it finishes and
        // returns true.
        if (age < duration) return false;
        finish(server);
        return true;
    }

    /**
     * Looks each participant up again by UUID, so players who left are skipped and the current
     * player object is used.
     */
    private List<ServerPlayer> online(MinecraftServer server) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer p : players) {
            ServerPlayer now = server.getPlayerList().getPlayer(p.getUUID());
            if (now != null) result.add(now);
        }
        return result;
    }

    private ServerPlayer leader(MinecraftServer server) {
        ServerPlayer best = null;
        for (ServerPlayer p : online(server)) {
            // Strict comparison keeps the earlier player on a tie.
            if (best == null || score(p) > score(best)) best = p;
        }
        return best;
    }

    private void finish(MinecraftServer server) {
        bar.removeAllPlayers();
        List<ServerPlayer> ranking = new ArrayList<>(online(server));
        // Only online players with a positive score are ranked; the rest get no prize.
        ranking.removeIf(entry -> score(entry) <= 0);
        ranking.sort((a, b) -> Integer.compare(score(b), score(a)));

        MutableComponent msg = Component.literal("🏁 Wettrennen vorbei (" + what + "): ")
                .withStyle(ChatFormatting.GOLD);
        if (ranking.isEmpty()) {
            msg.append(Component.literal("Niemand hat mitgemacht …").withStyle(ChatFormatting.GRAY));
        }
        for (int i = 0; i < ranking.size(); i++) {
            ServerPlayer p = ranking.get(i);
            msg.append(Component.literal((i == 0 ? "" : ", ") + (i + 1) + ". "
                    + p.getName().getString() + " (" + score(p) + ")")
                    .withStyle(i == 0 ? ChatFormatting.YELLOW : ChatFormatting.WHITE));
            List<ItemStack> prize = new ArrayList<>();
            // Place-based extras: first gets Events.stone(2, 1) and 8 emeralds, second
            // Events.stone(1, 3), third Events.stone(1, 1), later places nothing extra.
            switch (i) {
                case 0 -> { prize.add(Events.stone(2, 1)); prize.add(new ItemStack(Items.EMERALD, 8)); }
                case 1 -> prize.add(Events.stone(1, 3));
                case 2 -> prize.add(Events.stone(1, 1));
                default -> {}
            }
            // Every ranked player also gets Events.stone(1, 1), so fourth place receives only
            // this.
            prize.add(Events.stone(1, 1));
            prize.forEach(stack -> p.getInventory().placeItemBackInInventory(stack));
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    i == 0 ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.8F, 1F);
        }
        server.getPlayerList().broadcastSystemMessage(msg, false);
    }

    @Override
    public void stop(MinecraftServer server) {
        // Hides the bar without ranking or prizes.
        bar.removeAllPlayers();
    }
}
