package de.selleria.grenzland;

import com.mojang.math.Transformation;

import de.selleria.grenzland.mixin.DisplayAccessor;
import de.selleria.grenzland.mixin.TextDisplayAccessor;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Goblin Traders shows no remaining lifetime — there is only the despawnDelay field.
 * We read it via reflection and mount a text display on the goblin: a ten-segment
 * progress bar and, beneath it, roughly when it will vanish.
 *
 * If the field cannot be read, the timer switches itself off once with a warning.
 * Admins can turn the bar off in the configuration file.
 */
public final class GoblinTimer {

    /**
     * Marks the displays this class spawns. It is used to find the bar among a goblin's passengers
     * and to discard strays on load.
     */
    private static final String TAG = "grenzland_goblin_timer";
    /**
     * Serves both as the mod id checked with the loader and as the registry namespace that
     * identifies goblin entity types.
     */
    private static final String MOD = "goblintraders";
    /** Number of segments in the bar. */
    private static final int SEGMENTS = 10;
    /** Search radius around each player. */
    private static final double RANGE = 48;
    /** Delays at or above this are not shown. */
    private static final int MAX_SHOWN = 1_728_000;

    /** Displays created by us — others carrying our tag are discarded on load. */
    private static final Set<UUID> CREATED = new HashSet<>();
    /** Largest despawnDelay seen per goblin — the full length of the bar. */
    private static final Map<UUID, Integer> START = new HashMap<>();
    /** Key of the last bar per display — the text is only rewritten when it changes. */
    private static final Map<UUID, String> SHOWN = new HashMap<>();

    /**
     * Resolved once from the first goblin's class and reused for every later goblin.
     */
    private static Field despawnDelay;
    /**
     * Once set, tick does nothing. clear() does not reset it.
     */
    private static boolean broken;

    private GoblinTimer() {}

    public static void register() {
        // Without Goblin Traders no listener is registered; tick checks the same condition again.
        if (!FabricLoader.getInstance().isModLoaded(MOD)) return;
        // Displays with our tag that we did not create are discarded as soon as they load.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // CREATED lives only in memory, so after a restart tagged displays from saved chunks
            // are not in it and are removed.
            if (entity instanceof Display.TextDisplay && entity.entityTags().contains(TAG)
                    && !CREATED.contains(entity.getUUID())) entity.discard();
        });
    }

    /**
     * Called when the server stops, so UUIDs from one server run do not carry into the next run in
     * the same process.
     */
    public static void clear() {
        CREATED.clear();
        START.clear();
        SHOWN.clear();
    }

    public static void tick(MinecraftServer server) {
        if (broken || !GrenzlandConfig.get().goblinTimer
                || !FabricLoader.getInstance().isModLoaded(MOD)) return;
        for (ServerLevel level : server.getAllLevels()) {
            // A set, so a goblin near several players is updated only once per pass.
            Set<Mob> goblins = new HashSet<>();
            for (ServerPlayer player : level.players())
                goblins.addAll(level.getEntitiesOfClass(Mob.class,
                        player.getBoundingBox().inflate(RANGE), GoblinTimer::isGoblin));
            goblins.forEach(goblin -> update(level, goblin));

            // This runs per level. A display that this level cannot find may belong to another
            // level or an unloaded chunk, so it is kept for now.
            CREATED.removeIf(id -> {
                Entity display = level.getEntity(id);
                if (display == null) return false;      // not in this level — keep it
                if (display.isRemoved()) { SHOWN.remove(id); return true; }
                if (display.getVehicle() instanceof Mob goblin && goblin.isAlive()) return false;
                display.discard();                      // Goblin gone — don't leave an orphaned bar
                SHOWN.remove(id);
                return true;
            });
        }
    }

    private static boolean isGoblin(Entity entity) {
        return entity.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals(MOD);
    }

    private static void update(ServerLevel level, Mob goblin) {
        Integer delay = despawnDelay(goblin);
        Display.TextDisplay display = null;
        for (Entity passenger : goblin.getPassengers())
            if (passenger instanceof Display.TextDisplay text && text.entityTags().contains(TAG))
                display = text;

        // Zero or negative delays, an unreadable field and delays of MAX_SHOWN or more get no bar.
        boolean show = delay != null && delay > 0 && delay < MAX_SHOWN
                && !goblin.hasCustomName();   // no bar on named goblins
        if (!show) {
            if (display != null) {            // remove a leftover bar
                CREATED.remove(display.getUUID());
                SHOWN.remove(display.getUUID());
                display.discard();
            }
            // Forgetting the start makes the bar begin full again if the goblin becomes eligible
            // later.
            START.remove(goblin.getUUID());
            return;
        }
        // The bar's full length is the largest delay seen. For example, a goblin first seen at
        // 24000 ticks and now at 12000 shows 5 of 10 segments.
        int start = START.merge(goblin.getUUID(), delay, Math::max);

        if (display == null) {
            display = create(level, goblin);
            if (display == null) return;
        }
        String key = bar(delay, start);             // only rewrite the text when the bar changes
        // put returns the previous key, so the text is written on the first pass and afterwards
        // only when segments or minutes change.
        if (!key.equals(SHOWN.put(display.getUUID(), key)))
            ((TextDisplayAccessor) display).grenzland$setText(text(delay, start));
    }

    private static Display.TextDisplay create(ServerLevel level, Mob goblin) {
        var display = EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
        if (display == null) return null;
        display.addTag(TAG);
        display.setPos(goblin.getX(), goblin.getY() + goblin.getBbHeight(), goblin.getZ());

        var settings = (DisplayAccessor) display;
        settings.grenzland$setBillboard(Display.BillboardConstraints.CENTER);
        // Lower the text a little and scale it down.
        settings.grenzland$setTransformation(new Transformation(
                new Vector3f(0, -0.45F, 0), new Quaternionf(), new Vector3f(0.55F, 0.55F, 0.55F), new Quaternionf()));
        settings.grenzland$setViewRange(0.5F);      // short view range —
        ((TextDisplayAccessor) display).grenzland$setBackgroundColor(0x40000000); // the bar need not be seen from afar
        CREATED.add(display.getUUID());            // before addFreshEntity — the load event would discard it otherwise

        // If spawning or mounting fails, the display is discarded and CREATED forgets it. update
        // tries again on a later pass.
        if (!level.addFreshEntity(display) || !display.startRiding(goblin, true, false)) {
            CREATED.remove(display.getUUID());
            display.discard();
            return null;
        }
        return display;
    }

    /** Compact key of what the bar shows, used to detect changes. */
    private static String bar(int delay, int start) {
        return filled(delay, start) + "/" + minutes(delay);
    }

    private static int filled(int delay, int start) {
        // Math.max(1, start) avoids division by zero. Clamping keeps at least one segment while
        // time remains: delay 1 against start 24000 gives ceil(0.0004) = 1.
        return Math.clamp((int) Math.ceil((double) SEGMENTS * delay / Math.max(1, start)), 1, SEGMENTS);
    }

    /** Remaining time rounded up to whole minutes (1200 ticks each). */
    private static int minutes(int delay) {
        // For example, 1201 ticks gives 2 minutes and 1200 gives 1.
        return (int) Math.ceil(delay / 1200.0);
    }

    private static Component text(int delay, int start) {
        int filled = filled(delay, start);
        int minutes = minutes(delay);
        var bar = Component.literal("█".repeat(filled)).withStyle(ChatFormatting.GREEN)
                .append(Component.literal("█".repeat(SEGMENTS - filled)).withStyle(ChatFormatting.DARK_GRAY));
        // With one minute or less left, a fixed phrase replaces the count.
        var time = minutes <= 1
                ? Component.translatableWithFallback("grenzland.goblin.soon", "verschwindet gleich")
                : Component.translatableWithFallback("grenzland.goblin.minutes", "noch ~%s min", minutes);
        return bar.append("\n").append(time.copy().withStyle(ChatFormatting.GRAY));
    }

    private static Integer despawnDelay(Mob goblin) {
        try {
            // Only the first lookup walks the hierarchy. A later goblin whose class lacks that
            // field makes getInt throw, which switches the whole timer off.
            if (despawnDelay == null) {
                // getField() only sees public fields, so walk up the class hierarchy.
                Class<?> type = goblin.getClass();
                while (type != null && despawnDelay == null) {
                    try {
                        despawnDelay = type.getDeclaredField("despawnDelay");
                        despawnDelay.setAccessible(true);
                    } catch (NoSuchFieldException ignored) {
                        type = type.getSuperclass();
                    }
                }
                // The walk reached the top of the hierarchy without finding the field.
                if (despawnDelay == null) throw new NoSuchFieldException("despawnDelay");
            }
            return despawnDelay.getInt(goblin);
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;                          // switch off and warn only once
            Grenzland.LOGGER.warn("Goblin-Leiste abgeschaltet: Goblin Traders hat kein Feld despawnDelay mehr ({})", e.toString());
            return null;
        }
    }
}
