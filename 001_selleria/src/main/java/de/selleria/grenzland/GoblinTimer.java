/*
 * Shows a text display riding each goblin near a player, with a ten-segment bar and a minute count
 * for the goblin's remaining countdown. tick gathers the goblins within RANGE of every player in
 * each level and lets update create, refresh or remove each goblin's display. It then sweeps
 * CREATED to drop displays whose goblin is gone. CREATED, START and SHOWN are static maps keyed by
 * UUID that live until clear runs at server stop. register's load listener discards tagged
 * displays missing from CREATED, so displays left in saved chunks never survive a restart.
 */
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Display.TextDisplay;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Kleine Leiste über dem Kopf eines Goblins aus Goblin Traders, die zeigt,
 * wie lange der Goblin noch bleibt, bevor er verschwindet.
 *
 * Der Countdown wird per Reflexion aus dem Feld "despawnDelay" gelesen.
 * Fehlt das Feld, wird die Leiste abgeschaltet und einmal ins Log geschrieben.
 *
 * Es werden nur Goblins in der Nähe eines Spielers betrachtet.
 */
public final class GoblinTimer {
    /**
     * Displays are recognised only by this tag, both by the load listener and by update.
     */
    private static final String TAG = "grenzland_goblin_timer";
    private static final String MOD = "goblintraders";
    private static final int SEGMENTS = 10;
    private static final double RANGE = 48.0;
    private static final int MAX_SHOWN = 1728000;
    /**
     * UUIDs of the displays spawned since the last clear; any tagged display not listed here is
     * discarded when it loads.
     */
    private static final Set<UUID> CREATED = new HashSet<>();
    /**
     * Largest countdown seen for each goblin UUID, used as the full length of the bar.
     */
    private static final Map<UUID, Integer> START = new HashMap<>();
    /**
     * Last bar key written for each display UUID, so the text is rebuilt only when the key
     * changes.
     */
    private static final Map<UUID, String> SHOWN = new HashMap<>();
    /**
     * Looked up once from the first goblin and reused for every later goblin.
     */
    private static Field despawnDelay;
    /**
     * Set on the first reflection failure and not reset by clear, so the feature stays off until
     * the process ends.
     */
    private static boolean broken;

    private GoblinTimer() {}

    public static void register() {
        // Without that mod no listener is registered; tick checks the same condition again.
        if (!FabricLoader.getInstance().isModLoaded(MOD)) {
            return;
        }
        // Anzeigen, die nicht in dieser Sitzung erzeugt wurden, gleich beim
        // Laden entfernen.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof TextDisplay
                    && entity.entityTags().contains(TAG)
                    && !CREATED.contains(entity.getUUID())) {
                entity.discard();
            }
        });
    }

    public static void clear() {
        CREATED.clear();
        START.clear();
        SHOWN.clear();
    }

    public static void tick(MinecraftServer server) {
        if (broken || !GrenzlandConfig.get().goblinTimer
                || !FabricLoader.getInstance().isModLoaded(MOD)) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Set<Mob> goblins = new HashSet<>();
            for (ServerPlayer player : level.players()) {
                // A goblin near two players turns up in both searches, and the set keeps one entry
                // so update runs once per goblin.
                goblins.addAll(level.getEntitiesOfClass(Mob.class,
                        player.getBoundingBox().inflate(RANGE),
                        GoblinTimer::isGoblin));
            }
            goblins.forEach(goblin -> update(level, goblin));

            CREATED.removeIf(id -> {
                Entity display = level.getEntity(id);
                // Displays not found in this level are kept, since they are checked on the pass of
                // their own level.
                if (display == null) {
                    return false;
                }
                if (display.isRemoved()) {
                    SHOWN.remove(id);
                    return true;
                }
                Entity vehicle = display.getVehicle();
                // A display riding a living mob is kept. One that has been dismounted, or whose
                // vehicle has died, is discarded.
                if (vehicle instanceof Mob goblin && goblin.isAlive()) {
                    return false;
                }
                display.discard();
                SHOWN.remove(id);
                return true;
            });
        }
    }

    private static boolean isGoblin(Entity entity) {
        // Any living entity whose type key lies in the mod's namespace counts, except entities
        // tagged bse_event_goblin.
        return entity.isAlive()
                && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                        .getNamespace().equals(MOD)
                && !entity.entityTags().contains("bse_event_goblin");
    }

    private static void update(ServerLevel level, Mob goblin) {
        Integer delay = despawnDelay(goblin);
        TextDisplay display = null;
        // If several tagged displays ride the goblin, the last one found is used.
        for (Entity passenger : goblin.getPassengers()) {
            if (passenger instanceof TextDisplay text
                    && text.entityTags().contains(TAG)) {
                display = text;
            }
        }

        // A null countdown, a zero or negative one, one at or above MAX_SHOWN, or a goblin with a
        // custom name each remove the display and the remembered start.
        boolean show = delay != null && delay > 0 && delay < MAX_SHOWN
                && !goblin.hasCustomName();
        if (!show) {
            if (display != null) {
                CREATED.remove(display.getUUID());
                SHOWN.remove(display.getUUID());
                display.discard();
            }
            // Ohne Anzeige wird auch der gemerkte Startwert verworfen.
            START.remove(goblin.getUUID());
            return;
        }

        // Der größte gesehene Countdown gilt als Start, so läuft der Balken
        // nur abwärts.
        int start = START.merge(goblin.getUUID(), delay, Math::max);
        // A new display has no SHOWN entry yet, so the key check below always writes its text. If
        // spawning fails, the goblin is retried on the next pass.
        if (display == null) {
            TextDisplay created = create(level, goblin);
            if (created == null) {
                return;
            }
            display = created;
        }

        String key = bar(delay, start);
        // Map.put returns the previous key, or null for a new display. Example: delay 3000 with
        // start 6000 gives the key 5/3, and the text is set again only when the segment or minute
        // count changes.
        if (!key.equals(SHOWN.put(display.getUUID(), key))) {
            ((TextDisplayAccessor) display).grenzland$setText(
                    text(delay, start));
        }
    }

    private static TextDisplay create(ServerLevel level, Mob goblin) {
        TextDisplay display = EntityTypes.TEXT_DISPLAY.create(level,
                EntitySpawnReason.TRIGGERED);
        if (display == null) {
            return null;
        }
        display.addTag(TAG);
        // Placed at the top of the goblin's bounding box; the transformation below shifts the text
        // down by 0.45 and scales it to 0.55.
        display.setPos(goblin.getX(), goblin.getY() + goblin.getBbHeight(),
                goblin.getZ());
        DisplayAccessor settings = (DisplayAccessor) display;
        settings.grenzland$setBillboard(Display.BillboardConstraints.CENTER);
        settings.grenzland$setTransformation(new Transformation(
                new Vector3f(0.0F, -0.45F, 0.0F), new Quaternionf(),
                new Vector3f(0.55F, 0.55F, 0.55F), new Quaternionf()));
        settings.grenzland$setViewRange(0.5F);
        ((TextDisplayAccessor) display)
                .grenzland$setBackgroundColor(0x40000000);
        // The UUID is registered before addFreshEntity so the load listener, which discards tagged
        // displays absent from CREATED, keeps this one.
        CREATED.add(display.getUUID());
        if (level.addFreshEntity(display)
                && display.startRiding(goblin, true, false)) {
            return display;
        }
        // If spawning or mounting fails, the display is unregistered and discarded so no loose
        // display stays behind.
        CREATED.remove(display.getUUID());
        display.discard();
        return null;
    }

    private static String bar(int delay, int start) {
        return filled(delay, start) + "/" + minutes(delay);
    }

    private static int filled(int delay, int start) {
        // Rounds up and clamps to 1..SEGMENTS, so any remaining time shows at least one green
        // segment. Example: delay 3000 with start 6000 gives ceil(5.0) = 5, while delay 10 with
        // start 6000 gives 1.
        return Math.clamp(
                (int) Math.ceil(SEGMENTS * (double) delay / Math.max(1, start)),
                1, SEGMENTS);
    }

    private static int minutes(int delay) {
        // Rounds up, so 2500 gives ceil(2.08) = 3 and any positive delay gives at least 1.
        return (int) Math.ceil(delay / 1200.0);
    }

    private static Component text(int delay, int start) {
        int filled = filled(delay, start);
        int minutes = minutes(delay);
        MutableComponent bar = Component.literal("█".repeat(filled))
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal("█".repeat(SEGMENTS - filled))
                        .withStyle(ChatFormatting.DARK_GRAY));
        // At one minute or less, a fixed message replaces the count; the fallback text appears
        // where the key has no translation.
        Component time = minutes <= 1
                ? Component.translatableWithFallback("grenzland.goblin.soon",
                        "verschwindet gleich")
                : Component.translatableWithFallback(
                        "grenzland.goblin.minutes", "noch ~%s min", minutes);
        return bar.append("\n")
                .append(time.copy().withStyle(ChatFormatting.GRAY));
    }

    private static Integer despawnDelay(Mob goblin) {
        try {
            // Walks from the goblin's runtime class up through its superclasses until one declares
            // a field of that name.
            if (despawnDelay == null) {
                Class<?> type = goblin.getClass();
                while (type != null && despawnDelay == null) {
                    try {
                        despawnDelay = type.getDeclaredField("despawnDelay");
                        despawnDelay.setAccessible(true);
                    } catch (NoSuchFieldException ignored) {
                        type = type.getSuperclass();
                    }
                }
                if (despawnDelay == null) {
                    throw new NoSuchFieldException("despawnDelay");
                }
            }
            return despawnDelay.getInt(goblin);
        } catch (ReflectiveOperationException | RuntimeException cause) {
            // Any failure, including a later getInt error on the cached field, disables the
            // feature and returns null, which update treats as no bar.
            broken = true;
            Grenzland.LOGGER.warn(
                    "Goblin-Leiste abgeschaltet: Goblin Traders hat kein Feld despawnDelay mehr ({})",
                    cause.toString());
            return null;
        }
    }

}
