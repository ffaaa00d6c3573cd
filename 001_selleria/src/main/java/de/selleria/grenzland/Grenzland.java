/*
 * Fabric entry point of the mod. onInitialize loads the config, registers items, the stat trigger,
 * network payloads, commands and event handlers, and wires every subsystem into the join, leave,
 * tick and lifecycle events. onServerTick runs each subsystem on its own schedule, staggered by
 * tick modulo offsets, and most calls go through timed, which warns about slow parts.
 * SERVER_STOPPED clears the static state the subsystems keep, so a new server in the same process
 * starts empty.
 */
package de.selleria.grenzland;

import de.selleria.borderlandse.BorderlandSE;
import de.selleria.grenzland.border.BorderEnforcer;
import de.selleria.grenzland.border.BorderSync;
import de.selleria.grenzland.border.BorderVisuals;
import de.selleria.grenzland.border.EndOpening;
import de.selleria.grenzland.border.LandSale;
import de.selleria.grenzland.border.MenuPack;
import de.selleria.grenzland.border.PlayerForget;
import de.selleria.grenzland.border.StartAreas;
import de.selleria.grenzland.border.StartChoice;
import de.selleria.grenzland.item.Gluecksrad;
import de.selleria.grenzland.item.GuideBook;
import de.selleria.grenzland.item.ModItems;
import de.selleria.grenzland.network.BorderSyncPayload;
import de.selleria.grenzland.network.StartAreasPayload;
import de.selleria.grenzland.quest.ChestRewards;
import de.selleria.grenzland.quest.LevelRewards;
import de.selleria.grenzland.quest.QuestRewards;
import de.selleria.grenzland.quest.StatTrigger;
import de.selleria.grenzland.web.LiveConsent;
import de.selleria.grenzland.web.WebBridge;
import de.selleria.grenzland.web.WebSale;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.registry.RegistryAttribute;
import net.fabricmc.fabric.api.event.registry.RegistryAttributeHolder;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Grenzland implements ModInitializer {
    public static final String MOD_ID = "grenzland";
    /**
     * Shared logger, also used by GoblinTimer and BanProtectMixin.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Borderland SE");

    /**
     * A single shared instance, registered as grenzland:stat and fired for every online player
     * every 20 ticks in onServerTick.
     */
    public static final StatTrigger STAT_TRIGGER = new StatTrigger();

    /** Oraclium-Version, für die das Reparaturpaket geladen wird. */
    private static final String BROKEN_ORACLIUM = "3.2.0";

    /**
     * Builds identifiers in the grenzland namespace; for example, id("stat") gives grenzland:stat.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Loaded first, so the settings are in place before any handler or tick reads
        // GrenzlandConfig.get().
        GrenzlandConfig.load();
        // Marks the recipe serializer and recipe type registries as synced, so Fabric's registry
        // sync covers their entries for connecting clients.
        RegistryAttributeHolder.get(BuiltInRegistries.RECIPE_SERIALIZER)
                .addAttribute(RegistryAttribute.SYNCED);
        RegistryAttributeHolder.get(BuiltInRegistries.RECIPE_TYPE)
                .addAttribute(RegistryAttribute.SYNCED);
        ModItems.register();
        registerOracliumFix();
        Registry.register(BuiltInRegistries.TRIGGER_TYPES,
                id("stat"), STAT_TRIGGER);


        BorderEnforcer.registerInteractionGuards();
        GoblinTimer.register();

        // Both payloads are registered for the clientbound play phase, meaning they go from server
        // to client only.
        PayloadTypeRegistry.clientboundPlay().register(BorderSyncPayload.TYPE,
                BorderSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartAreasPayload.TYPE,
                StartAreasPayload.CODEC);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // BorderlandSE läuft vor und nach den übrigen Beitritts-Schritten.
            BorderlandSE.beforeJoin(handler.player);
            StartAreas.onJoin(handler.player);
            BorderSync.onJoin(handler.player);
            GuideBook.onJoin(handler.player);
            MenuPack.onJoin(handler.player);
            LiveConsent.onJoin(handler.player);
            LandSale.onJoin(handler.player);
            Gluecksrad.onJoin(handler.player);
            BorderlandSE.afterJoin(handler.player);
        });
        // Runs whenever a command dispatcher is built; the environment selection is passed on to
        // GrenzlandCommands.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) ->
                GrenzlandCommands.register(dispatcher, selection));
        Bans.registerChatReason();
        LandSale.register();
        EndOpening.register();
        BorderlandSE.init();

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            MenuPack.onLeave(handler.player.getUUID());
            Gluecksrad.onLeave(handler.player.getUUID());
        });
        ServerTickEvents.END_SERVER_TICK.register(Grenzland::onServerTick);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("{} Grenzland-Aufgaben geladen",
                    QuestRewards.totalQuests(server));
            StartAreas.assignOwners(server);
            LogCleanup.onStarted(server);
        });
        // Drops the static state left by the stopped server; a subsystem missing from this list
        // would carry its state into the next start in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            BorderEnforcer.clear();
            BorderVisuals.clear();
            ChestRewards.clear();
            BorderSync.clear();
            StartAreas.clear();
            WebBridge.clear();
            GoblinTimer.clear();
            StartChoice.clear();
            LandSale.clear();
            MenuPack.clear();
            WebSale.clear();
            Gluecksrad.clear();
            PlayerForget.clear();
            EndOpening.clear();
        });
        LOGGER.info("Borderland Streamer Edition geladen");
    }

    private static void registerOracliumFix() {
        // True only when a mod with this ID is present and its friendly version string equals
        // BROKEN_ORACLIUM exactly; if the mod is absent, the Optional yields false.
        boolean broken = FabricLoader.getInstance().getModContainer("oraclium")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()
                        .equals(BROKEN_ORACLIUM))
                .orElse(false);
        // For any other version, or without that mod, nothing is registered and nothing is logged.
        if (broken) {
            // Immer aktives eingebautes Paket, das nur bei dieser Version geladen wird.
            boolean ok = ResourceLoader.registerBuiltinPack(id("oraclium_fix"),
                    FabricLoader.getInstance()
                            .getModContainer("borderland_se").orElseThrow(),
                    Component.translatable("grenzland.pack.oraclium_fix"),
                    PackActivationType.ALWAYS_ENABLED);
            // ok reports whether registerBuiltinPack accepted the pack; the orElseThrow above
            // aborts startup if no mod container named borderland_se exists.
            LOGGER.info("Reparaturpaket für Oraclium {}: {}",
                    BROKEN_ORACLIUM, ok ? "aktiv" : "konnte nicht geladen werden");
        }
    }

    // Langsame Teilschritte werden je Teil höchstens einmal pro Minute gemeldet.
    private static final long SLOW_MS = 50;
    /**
     * Time of the last warning for each part name, in epoch milliseconds; it is touched only from
     * timed, which only onServerTick calls.
     */
    private static final Map<String, Long> SLOW_LOGGED =
            new HashMap<>();

    /**
     * Measures the part with nanoTime, and integer division truncates to whole milliseconds, so
     * 49.9 ms counts as 49 and is not reported. Example: a 73 ms run logs a warning, while another
     * slow run of the same part 30 seconds later stays silent because no more than 60000 ms have
     * passed.
     */
    private static void timed(String part, Runnable run) {
        long t0 = System.nanoTime();
        run.run();
        long ms = (System.nanoTime() - t0) / 1_000_000;
        if (ms >= SLOW_MS) {
            long now = System.currentTimeMillis();
            // getOrDefault with 0 makes the first slow run of each part always log.
            if (now - SLOW_LOGGED.getOrDefault(part, 0L) > 60_000L) {
                SLOW_LOGGED.put(part, now);
                LOGGER.warn("Grenzland langsam: {} brauchte {} ms in einem Tick",
                        part, ms);
            }
        }
    }

    /**
     * Parts without a modulo check run every tick, and the offsets spread the others over
     * different ticks. For example, rewards run at ticks 5, 15, 25, the goblin display at 10, 30,
     * 50, and land sale at 600, 1800.
     */
    private static void onServerTick(MinecraftServer server) {
        int tick = server.getTickCount();

        timed("Grenzschutz", () -> BorderEnforcer.tick(server));
        if (tick % 5 == 0) {
            timed("Grenz-Sync", () -> BorderSync.tick(server));
        }
        timed("Grenzlinie", () -> BorderVisuals.tick(server, tick));
        timed("End-Öffnung", () -> EndOpening.tick(server, tick));

        if (tick % 20 == 0) {
            timed("Statistik-Aufgaben", () -> {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    STAT_TRIGGER.trigger(player);
                }
            });
        }
        if (tick % 10 == 5) {
            timed("Aufgaben-Belohnungen", () -> {
                QuestRewards.tick(server);
                LevelRewards.tick(server);
            });
        }
        if (tick % 100 == 50) {
            timed("Gemeinsam-Prüfung", () -> StartAreas.tickTogether(server));
        }
        if (tick % 5 == 3) {
            timed("Startwahl", () -> StartChoice.tick(server));
        }
        if (tick % 1200 == 600) {
            timed("Grundstücke", () -> LandSale.tick(server));
        }
        if (tick % 20 == 10) {
            timed("Goblin-Anzeige", () -> GoblinTimer.tick(server));
        }
        // WebSale, PlayerForget and LogCleanup run outside timed, so they are never reported as
        // slow.
        timed("Website/Karte", () -> WebBridge.tick(server, tick));
        WebSale.tick(server, tick);
        timed("Glücksrad", () -> Gluecksrad.tick(server, tick));
        PlayerForget.tick(server);
        LogCleanup.tick(server, tick);
        // BorderlandSE runs last in each tick, after all other subsystems.
        timed("Streamer Edition", () -> BorderlandSE.tick(server, tick));
    }
}
