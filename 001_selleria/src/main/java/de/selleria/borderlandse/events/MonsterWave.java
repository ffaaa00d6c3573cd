/*
 * Runs a scheduled monster night in the overworld as a state number kept in SeState.monsterNight.
 * The values are 0 idle, 1 waiting for the next night, 3 waiting for a night already in progress
 * to end, and 2 wave active. schedule moves 0 to 1 or 3 and announces the wave. tick checks the
 * overworld clock once per second and walks 3 to 1 to 2 to 0, calling begin, active and end along
 * the way. While the state is 2, the sleep callback refuses beds, and active keeps a shared boss
 * bar and a survivor set up to date and spawns tagged mobs every 20 s. end removes those mobs and
 * rewards the survivors.
 */
package de.selleria.borderlandse.events;

import de.selleria.borderlandse.SeState;
import de.selleria.grenzland.Grenzland;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Monsterwelle: in der geplanten Nacht kommen überall Monster, und serverweit kann niemand schlafen. */
final class MonsterWave {

    /**
     * Put on every wave mob; used to count mobs near a player and to find all of them at the end.
     */
    static final String TAG = "bse_welle";
    private static final int NIGHT_START = 12000;
    /**
     * Night is 12000 up to but not including 23500, in ticks of a 24000-tick day.
     */
    private static final int NIGHT_END = 23500;
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * UUIDs of players seen in the overworld during the active night. The set lives only in memory
     * and is cleared by begin, end and clear.
     */
    private static final Set<UUID> SURVIVORS = new HashSet<>();
    /**
     * Created on the first active call and reused for every later night.
     */
    private static ServerBossEvent bar;

    private MonsterWave() {
    }

    static void register() {
        EntitySleepEvents.ALLOW_SLEEPING.register((player, pos) -> {
            // Applies to any player on any server level, but only in state 2; returning null
            // leaves the decision to other checks.
            if (player.level() instanceof ServerLevel level
                    && SeState.get(level.getServer()).monsterNight() == 2) {
                return new Player.BedSleepingProblem(
                        Component.literal("Heute Nacht kommt die Monsterwelle – Schlafen geht nicht!")
                                .withStyle(ChatFormatting.RED));
            }
            return null;
        });
    }

    private static long time(MinecraftServer server) {
        // floorMod keeps the result in 0..23999, even for a negative clock value; 36000 maps to
        // 12000.
        return Math.floorMod(server.overworld().getOverworldClockTime(), 24000L);
    }

    private static boolean night(long t) {
        return t >= NIGHT_START && t < NIGHT_END;
    }

    /** true, wenn die Monsterwelle angekündigt wurde. */
    static boolean schedule(MinecraftServer server, Events.Group group) {
        SeState seState = SeState.get(server);
        // Any non-zero state means a wave is already pending or running, so nothing is announced
        // twice.
        if (seState.monsterNight() != 0) {
            return false;
        }
        boolean nowNight = night(time(server));
        seState.setMonsterNight(nowNight ? 3 : 1); // 3: laufende Nacht erst abwarten, 1: kommende Nacht
        Events.announce(group, "Monsterwelle!",
                nowNight ? "In der nächsten Nacht" : "Heute Nacht – kein Schlafen",
                Component.literal("Bei " + group.names()
                        + " wurde eine Monsterwelle ausgelöst: In der "
                        + (nowNight ? "nächsten" : "kommenden")
                        + " Nacht kommen überall Monster, und auf dem ganzen Server kann niemand schlafen."
                        + " Bereitet euch vor!").withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    static void tick(MinecraftServer server, int tick) {
        // Runs once per second, at tick offset 13.
        if (tick % 20 != 13) {
            return;
        }
        SeState seState = SeState.get(server);
        int state = seState.monsterNight();
        if (state == 0) {
            return;
        }
        long t = time(server);
        switch (state) {
            // Example: scheduled at 13000, the state is 3; after 23500 it becomes 1, and once the
            // clock reaches 12000 the next night starts the wave.
            case 3 -> { if (!night(t)) seState.setMonsterNight(1); } // laufende Nacht vorbei: auf die nächste warten
            case 1 -> {
                if (night(t)) {
                    // The state is set to 2 in the same step that calls begin, so begin runs once
                    // per wave.
                    seState.setMonsterNight(2);
                    begin(server);
                }
            }
            default -> { // 2: aktive Nacht
                if (!night(t)) {
                    end(server);
                    seState.setMonsterNight(0);
                } else {
                    active(server, t, tick);
                }
            }
        }
    }

    /**
     * Starts each wave with an empty survivor set; the bar and survivors are filled by the next
     * active call a second later.
     */
    private static void begin(MinecraftServer server) {
        SURVIVORS.clear();
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("☠ Die Monsterwelle beginnt! Überlebt bis zum Morgen –"
                        + " Schlafen geht heute Nacht nicht.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        for (ServerPlayer p : server.overworld().players()) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.5F, 0.7F);
        }
    }

    private static ServerBossEvent bar() {
        if (bar == null) {
            bar = new ServerBossEvent(UUID.randomUUID(),
                    Component.literal("☠ Monsterwelle – überlebt bis zum Morgen"),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
            bar.setCreateWorldFog(true);
        }
        return bar;
    }

    private static void active(MinecraftServer server, long t, int tick) {
        ServerLevel level = server.overworld();
        ServerBossEvent b = bar();
        // Progress is the share of the night still to come: at t 17750 it is 5750 / 11500 = 0.5.
        b.setProgress(Math.clamp((NIGHT_END - t) / (float) (NIGHT_END - NIGHT_START), 0F, 1F));
        // Every second, overworld non-spectators join the bar and are recorded; all other players
        // are taken off the bar but stay in SURVIVORS if already recorded.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.level() == level && !p.isSpectator()) {
                b.addPlayer(p);
                SURVIVORS.add(p.getUUID());
            } else {
                b.removePlayer(p);
            }
        }
        // tick % 400 == 13 is also one of the once-per-second calls, so spawning happens every 20
        // s.
        if (tick % (20 * 20) != 13) { // alle 20 s Nachschub
            return;
        }
        // Counts every overworld player, including spectators and creative players, when sizing
        // the spawn batch.
        int online = level.players().size();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.isCreative() || !p.isAlive()) {
                continue;
            }
            List<Mob> near = level.getEntitiesOfClass(Mob.class,
                    new AABB(p.blockPosition()).inflate(48),
                    m -> m.entityTags().contains(TAG));
            // Caps tagged mobs within 48 blocks at 10 and adds at most 2 + online/3: with 4 online
            // and 7 nearby, min(3, 3) = 3. With 10 or more nearby the count is 0 or negative, so
            // nothing spawns.
            int count = Math.min(10 - near.size(), 2 + online / 3);
            for (int i = 0; i < count; i++) {
                // Tries spotNear with the last argument true, then again with false; the spawn is
                // skipped if neither call finds a spot.
                BlockPos pos = EventUtil.spotNear(level, p.blockPosition(), 10, 22, RANDOM, true);
                if (pos == null) {
                    pos = EventUtil.spotNear(level, p.blockPosition(), 10, 22, RANDOM, false);
                }
                if (pos == null) {
                    continue;
                }
                Mob mob = pick().spawn(level, pos, EntitySpawnReason.EVENT);
                if (mob != null) {
                    mob.addTag(TAG);
                    mob.setPersistenceRequired();
                    // Each new mob is aimed straight at the player it was spawned for.
                    mob.setTarget(p);
                    level.sendParticles(ParticleTypes.SMOKE, mob.getX(), mob.getY() + 0.5, mob.getZ(),
                            8, 0.3, 0.5, 0.3, 0.01);
                }
            }
        }
    }

    private static EntityType<? extends Mob> pick() {
        // Weights out of 100: 35 zombie, 25 skeleton, 20 spider, 15 creeper, 5 witch.
        int r = RANDOM.nextInt(100);
        if (r < 35) return EntityTypes.ZOMBIE;
        if (r < 60) return EntityTypes.SKELETON;
        if (r < 80) return EntityTypes.SPIDER;
        if (r < 95) return EntityTypes.CREEPER;
        return EntityTypes.WITCH;
    }

    private static void end(MinecraftServer server) {
        // The bar is hidden from everyone but kept for the next night.
        if (bar != null) {
            bar.removeAllPlayers();
        }
        ServerLevel level = server.overworld();
        int removed = 0;
        // Removes every living tagged entity in the loaded overworld, however far it is from
        // players; tagged mobs in unloaded chunks are removed when they load again.
        List<Entity> all = new ArrayList<>();
        level.getAllEntities().forEach(all::add);
        for (Entity e : all) {
            if (e.entityTags().contains(TAG) && e.isAlive()) {
                level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(),
                        6, 0.3, 0.4, 0.3, 0.02);
                e.discard();
                removed++;
            }
        }
        int rewarded = 0;
        // Only recorded players who are online and alive at the end get a stone, one each.
        for (UUID id : SURVIVORS) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && p.isAlive()) {
                p.getInventory().placeItemBackInInventory(Events.stone(1, 1));
                rewarded++;
            }
        }
        SURVIVORS.clear();
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("☀ Die Monsterwelle ist vorbei! " + rewarded
                        + (rewarded == 1 ? " Überlebender bekommt" : " Überlebende bekommen je")
                        + " einen 1x1-Grenzstein.").withStyle(ChatFormatting.GOLD), false);
        Grenzland.LOGGER.info("Monsterwelle vorbei ({} Monster entfernt)", removed);
    }

    /**
     * Hides the bar and forgets survivors; the SeState value and any spawned mobs are left as they
     * are.
     */
    static void clear() {
        if (bar != null) {
            bar.removeAllPlayers();
        }
        SURVIVORS.clear();
    }
}
