/*
 * Entry point of the mod. onInitialize loads the configuration first, then registers registries,
 * items, the optional repair pack, the stat trigger, network payload types, join handlers,
 * commands, the ban chat listener, the tick handler and lifecycle hooks. The tick handler
 * onServerTick fans work out to the subsystems at staggered tick offsets. SERVER_STARTED logs the
 * quest count and assigns start-area owners, and SERVER_STOPPED calls the subsystems' clear
 * methods, such as GoblinTimer.clear, which empties its display and delay maps.
 */
package de.selleria.grenzland;

import de.selleria.grenzland.border.BorderEnforcer;
import de.selleria.grenzland.border.BorderSync;
import de.selleria.grenzland.border.StartAreas;
import de.selleria.grenzland.border.StartChoice;
import de.selleria.grenzland.item.GuideBook;
import de.selleria.grenzland.item.ModItems;
import de.selleria.grenzland.network.BorderSyncPayload;
import de.selleria.grenzland.network.StartAreasPayload;
import de.selleria.grenzland.quest.LevelRewards;
import de.selleria.grenzland.quest.QuestRewards;
import de.selleria.grenzland.quest.StatTrigger;
import de.selleria.grenzland.web.LiveConsent;
import de.selleria.grenzland.web.WebBridge;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.registry.RegistryAttributeHolder;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Grenzland implements ModInitializer {
    public static final String MOD_ID = "grenzland";
    public static final Logger LOGGER = LoggerFactory.getLogger("Grenzland");

    /**
     * One shared instance: it is registered under grenzland:stat below and fired for every online
     * player once per second from onServerTick.
     */
    public static final StatTrigger STAT_TRIGGER = new StatTrigger();
    /**
     * Compared for exact equality with Oraclium's friendly version string, so "3.2.1" or "3.2"
     * does not match and gets no repair pack.
     */
    private static final String BROKEN_ORACLIUM = "3.2.0";

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Loaded before anything else is registered, so handlers such as GoblinTimer.tick, which
        // reads GrenzlandConfig.get(), find it in place.
        GrenzlandConfig.load();

        // Recipe serializers and recipe types are marked as synced registries.
        RegistryAttributeHolder.get(net.minecraft.core.registries.BuiltInRegistries.RECIPE_SERIALIZER)
                .addAttribute(net.fabricmc.fabric.api.event.registry.RegistryAttribute.SYNCED);
        RegistryAttributeHolder.get(net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE)
                .addAttribute(net.fabricmc.fabric.api.event.registry.RegistryAttribute.SYNCED);

        ModItems.register();
        registerOracliumFix();

        // The stat trigger is registered as grenzland:stat.
        Registry.register(net.minecraft.core.registries.BuiltInRegistries.TRIGGER_TYPES, id("stat"), STAT_TRIGGER);
        BorderEnforcer.registerInteractionGuards();
        // Returns early when Goblin Traders is not loaded, so no entity-load listener exists then;
        // GoblinTimer.tick repeats the same check each time it runs.
        GoblinTimer.register();

        // Both payload types are registered during initialization, before any player can join and
        // be sent one.
        PayloadTypeRegistry.clientboundPlay().register(BorderSyncPayload.TYPE, BorderSyncPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartAreasPayload.TYPE, StartAreasPayload.CODEC);
        // Each joining player passes through the four handlers in this order: start areas, border
        // sync, guide book, live consent.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            StartAreas.onJoin(handler.player);
            BorderSync.onJoin(handler.player);
            GuideBook.onJoin(handler.player);
            LiveConsent.onJoin(handler.player);
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection)
                -> GrenzlandCommands.register(dispatcher, selection));

        // Adds the chat listener that takes an admin's next message as the ban reason while a
        // request from Bans.askReason is open.
        Bans.registerChatReason();

        ServerTickEvents.END_SERVER_TICK.register(Grenzland::onServerTick);

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("{} Grenzland-Aufgaben geladen", QuestRewards.totalQuests(server));
            StartAreas.assignOwners(server);
            LogCleanup.onStarted(server);
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            de.selleria.grenzland.border.BorderEnforcer.clear();
            de.selleria.grenzland.border.BorderVisuals.clear();
            de.selleria.grenzland.quest.ChestRewards.clear();
            de.selleria.grenzland.border.BorderSync.clear();
            de.selleria.grenzland.border.StartAreas.clear();
            WebBridge.clear();
            GoblinTimer.clear();
            de.selleria.grenzland.border.StartChoice.clear();
        });

        LOGGER.info("Grenzland geladen");
    }

    /**
     * Oraclium 3.2.0 needs a repair pack. It is registered as an always-enabled built-in pack,
     * but only for exactly that version, so other versions run without it.
     */
    private static void registerOracliumFix() {
        // An absent mod gives an empty Optional and so false; only an installed Oraclium with
        // exactly version 3.2.0 gives true.
        boolean broken = net.fabricmc.loader.api.FabricLoader.getInstance()
                .getModContainer("oraclium")
                .map(m -> m.getMetadata().getVersion().getFriendlyString().equals(BROKEN_ORACLIUM))
                .orElse(false);
        if (broken) {
            // The mod's own container is always present while its initializer runs, so orElseThrow
            // does not fire here; ok reports whether the pack was registered and only changes the
            // log message.
            boolean ok = ResourceLoader.registerBuiltinPack(id("oraclium_fix"),
                    net.fabricmc.loader.api.FabricLoader.getInstance()
                            .getModContainer(MOD_ID).orElseThrow(),
                    net.minecraft.network.chat.Component.translatable("grenzland.pack.oraclium_fix"),
                    PackActivationType.ALWAYS_ENABLED);
            LOGGER.info("Reparaturpaket für Oraclium {}: {}", BROKEN_ORACLIUM, ok ? "aktiv" : "konnte nicht geladen werden");
        }
    }

    private static void onServerTick(MinecraftServer server) {
        // The offsets spread work across ticks. Example: tick 50 runs BorderSync (50 % 5 == 0),
        // StartAreas.tickTogether (50 % 100 == 50) and GoblinTimer (50 % 20 == 10), but not the
        // stat trigger (50 % 20 != 0).
        int tick = server.getTickCount();
        de.selleria.grenzland.border.BorderEnforcer.tick(server);
        if (tick % 5 == 0) de.selleria.grenzland.border.BorderSync.tick(server);
        de.selleria.grenzland.border.BorderVisuals.tick(server, tick);
        if (tick % 20 == 0) // einmal pro Sekunde
            for (ServerPlayer player : server.getPlayerList().getPlayers()) STAT_TRIGGER.trigger(player);
        if (tick % 10 == 5) { QuestRewards.tick(server);
                              LevelRewards.tick(server); } // zweimal pro Sekunde
        if (tick % 100 == 50) StartAreas.tickTogether(server);
        if (tick % 5 == 3) StartChoice.tick(server);            // viermal pro Sekunde
        // Offset 10 keeps the goblin scan off the ticks where the stat trigger fires for all
        // players (offset 0).
        if (tick % 20 == 10) GoblinTimer.tick(server);          // einmal pro Sekunde
        // WebBridge and LogCleanup are called on every tick with the tick count passed along.
        WebBridge.tick(server, tick);
        LogCleanup.tick(server, tick);
    }
}
