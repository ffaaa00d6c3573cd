/*
 * Runs a pillager raid as a ticked event. start builds it from a group, registers it and sounds
 * the horn; tick then cycles through a countdown, a wave spawn and periodic checks until every
 * wave is cleared or the timeout passes. The mob set holds the UUIDs of the current wave. Every
 * ten ticks, dead or unloaded raiders are dropped from it and the red boss bar is scaled by what
 * is left; once the set is empty, tick either schedules the next wave or ends the raid as won. A
 * timeout or stop despawns the leftover raiders instead.
 */
package de.selleria.borderlandse.events;

import de.selleria.grenzland.GrenzlandConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Pillager wave attack. The bar stays visible only for nearby players.
 * Anyone who outlasts all waves earns a claim stone.
 */
final class RaidEvent implements Events.Running {
    /**
     * Scoreboard tag put on every raider this class spawns, so the mobs can be recognised as raid
     * mobs.
     */
    static final String TAG = "bse_raid";
    /**
     * 18000 ticks, which at 20 ticks per second is 15 minutes from the raid's first tick; after
     * that the raid ends as lost.
     */
    private static final int TIMEOUT = 20 * 60 * 15;

    private final ServerLevel level;
    private final BlockPos center;
    private final int playerCount;
    private final int waves;
    private final ServerBossEvent bar;
    /**
     * UUIDs of the current wave's raiders still alive; the wave counts as beaten only when culling
     * has emptied this set.
     */
    private final Set<UUID> mobs = new HashSet<>();
    private final RandomSource random = RandomSource.create();

    private int wave;
    /**
     * Number of raiders that actually spawned in the current wave, used as the denominator of the
     * bar's progress.
     */
    private int waveSize;
    private int age;
    /**
     * Ticks left before the next wave spawns; 100 gives the first wave a 5 second lead, and later
     * pauses are set to 200.
     */
    private int pause = 100;

    private RaidEvent(Events.Group g) {
        this.level = g.level();
        this.center = g.center();
        this.playerCount = g.players().size();
        // The configured wave count is kept within 1 to 6, so a zero or negative setting still
        // gives one wave.
        this.waves = Math.clamp(GrenzlandConfig.get().eventRaidWaves, 1, 6);
        this.bar = new ServerBossEvent(UUID.randomUUID(),
                Component.literal("Plünderer-Überfall"), BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.NOTCHED_10);
        this.bar.setDarkenScreen(true);
    }

    /**
     * Always reports a successful start; the announcement quotes the already clamped wave count.
     */
    static boolean start(Events.Group g) {
        RaidEvent raid = new RaidEvent(g);
        Events.add(raid);
        g.level().playSound(null, g.center(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 64f, 1f);
        Events.announce(g, "Plünderer-Überfall!", "Haltet " + raid.waves + " Wellen stand",
                Component.literal("Plünderer greifen " + g.names() + " an! " + raid.waves
                        + " Wellen – wer durchhält, bekommt einen 3x3-Grenzstein.").withStyle(ChatFormatting.RED));
        return true;
    }

    /**
     * Returns true once the raid has ended, won or timed out. The timeout check comes before the
     * pause, so a raid can also expire during a countdown; while pausing nothing else runs, and
     * the wave spawns on the tick the countdown reaches zero.
     */
    @Override
    public boolean tick(MinecraftServer server, int tick) {
        age++;
        if (age % 20 == 0) {
            updatePlayers();
        }
        if (age > TIMEOUT) {
            end(server, false);
            return true;
        }
        if (pause > 0) {
            pause--;
            if (pause == 0) {
                spawnWave();
            }
            return false;
        }
        if (age % 10 != 0) {
            return false;
        }
        // cull dead/missing mobs, update bar
        mobs.removeIf(id -> {
            // A raider that is unloaded or removed counts as gone just like a dead one, because
            // the lookup then yields null.
            var entity = level.getEntity(id);
            return entity == null || !entity.isAlive();
        });
        // With 6 spawned and 2 killed the bar shows 4/6, about 0.67; a wave where nothing could
        // spawn leaves waveSize at 0 and the bar at 0 instead of dividing by zero.
        bar.setProgress(waveSize == 0 ? 0f : (float) mobs.size() / waveSize);
        if (!mobs.isEmpty()) {
            // make sure the raiders are not just ignoring the defenders
            if (age % 100 == 0) {
                // Only raiders with no target are reassigned here; those already fighting keep
                // their current target.
                for (UUID id : mobs) {
                    if (level.getEntity(id) instanceof Mob mob && mob.getTarget() == null) {
                        ServerPlayer target = nearestPlayer(mob);
                        if (target != null) {
                            mob.setTarget(target);
                        }
                    }
                }
            }
            return false;
        }
        // Reaching this line means the current wave is cleared; after the last wave the raid is
        // won, otherwise a 200 tick (10 second) pause leads to the next one.
        if (wave >= waves) {
            end(server, true);
            return true;
        }
        pause = 200;
        bar.setName(Component.literal("Plünderer-Überfall – nächste Welle kommt …"));
        bar.setProgress(0f);
        return false;
    }

    private void updatePlayers() {
        // Iterates a copy because removePlayer changes the bar's player collection; this pass
        // drops players who left this dimension or were removed.
        for (ServerPlayer p : List.copyOf(bar.getPlayers())) {
            if (p.level() != level || p.isRemoved()) {
                bar.removePlayer(p);
            }
        }
        for (ServerPlayer p : level.players()) {
            // Distance is measured to the middle of the center block, and dead players are taken
            // off the bar as well.
            if (p.isAlive() && p.position().distanceTo(Vec3.atCenterOf(center)) < 96) {
                bar.addPlayer(p);
            } else {
                bar.removePlayer(p);
            }
        }
    }

    private ServerPlayer nearestPlayer(Mob mob) {
        ServerPlayer best = null;
        // Starting at 64 means only players closer than 64 blocks qualify, and null comes back if
        // none do; spectators and creative players are skipped.
        double bestDist = 64;
        for (ServerPlayer p : level.players()) {
            double d = p.distanceTo(mob);
            if (!p.isSpectator() && !p.isCreative() && d < bestDist) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    private void spawnWave() {
        // Waves count from 1. With 2 players and 3 waves: wave 1 is 3 pillagers; wave 2 is 4
        // pillagers, 2 vindicators and a witch; wave 3 is 5 pillagers, 4 vindicators, a witch, a
        // ravager and an evoker, 12 mobs in all.
        wave++;
        List<EntityType<? extends Mob>> types = new ArrayList<>();
        int n = Math.max(1, playerCount);
        for (int i = 0; i < n + wave; i++) types.add(EntityTypes.PILLAGER);
        for (int i = 0; i < (wave - 1) * Math.max(1, n / 2 + 1); i++) types.add(EntityTypes.VINDICATOR);
        if (wave >= 2) types.add(EntityTypes.WITCH);
        if (wave == waves) { // final wave: the heavyweight
            types.add(EntityTypes.RAVAGER);
            if (waves >= 3) types.add(EntityTypes.EVOKER);
        }
        for (var type : types) {
            // A spot is sought with 16, 30 and true first, then with 8, 30 and false. A mob with
            // no spot from either call, or whose spawn yields null, is skipped, so a wave can be
            // smaller than its list.
            BlockPos pos = EventUtil.spotNear(level, center, 16, 30, random, true);
            if (pos == null) pos = EventUtil.spotNear(level, center, 8, 30, random, false);
            if (pos == null) continue;
            Mob mob = type.spawn(level, pos, EntitySpawnReason.EVENT);
            if (mob == null) continue;
            mob.addTag(TAG);
            // The UUID also goes into the shared Events.ACTIVE set; persistence keeps the raider
            // from despawning naturally while the raid waits for it to die.
            Events.ACTIVE.add(mob.getUUID());
            mob.setPersistenceRequired();
            ServerPlayer target = nearestPlayer(mob);
            if (target != null) {
                mob.setTarget(target);
            }
            mobs.add(mob.getUUID());
            level.sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY() + 0.5, mob.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
        }
        // The mob set was empty before this spawn, so its size is exactly the number that appeared
        // in this wave.
        waveSize = mobs.size();
        bar.setName(Component.literal("Plünderer-Überfall – Welle " + wave + "/" + waves));
        bar.setProgress(1f);
        level.playSound(null, center, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 64f, 1f);
    }

    /**
     * The bar is hidden in both outcomes. A loss despawns the leftover raiders and tells the whole
     * server; a win needs no cleanup because the mob set is already empty.
     */
    private void end(MinecraftServer server, boolean won) {
        bar.removeAllPlayers();
        if (!won) {
            discardMobs();
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("✦ Die Plünderer sind abgezogen.").withStyle(ChatFormatting.GRAY), false);
            return;
        }
        List<String> names = new ArrayList<>();
        // Rewards go to every living player within 96 blocks at this moment, whether or not they
        // were in the starting group; if nobody qualifies, the message still goes out with an
        // empty name list.
        for (ServerPlayer p : level.players()) {
            if (p.isAlive() && p.position().distanceTo(Vec3.atCenterOf(center)) < 96) {
                p.getInventory().placeItemBackInInventory(Events.stone(2, 1));
                p.getInventory().placeItemBackInInventory(new ItemStack(Items.EMERALD, 12));
                // 12000 ticks is 10 minutes of Hero of the Village.
                p.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 12000, 0));
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        SoundSource.PLAYERS, 0.8f, 1f);
                names.add(p.getName().getString());
            }
        }
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("🏆 Überfall abgewehrt! " + String.join(", ", names)
                        + (names.size() == 1 ? " bekommt" : " bekommen je") + " einen 3x3-Grenzstein, 12 Smaragde und „Held des Dorfes“.").withStyle(ChatFormatting.GOLD),
                false);
    }

    private void discardMobs() {
        // Raiders that are not loaded are only forgotten, not removed from the world.
        for (UUID id : mobs) {
            var entity = level.getEntity(id);
            if (entity != null) {
                level.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY() + 0.5, entity.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
                entity.discard();
            }
        }
        mobs.clear();
    }

    /**
     * Hides the bar and despawns the current wave without any message or reward.
     */
    @Override
    public void stop(MinecraftServer server) {
        bar.removeAllPlayers();
        discardMobs();
    }
}
