/*
 * Wires the mod into the server. init registers the book guard, events, commands and lifecycle
 * hooks once. The join methods set up roles before handing out books and commands. tick forwards
 * each server tick to the gate, the book guard and the events, in that order.
 */
package de.selleria.borderlandse;

import de.selleria.borderlandse.events.Events;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Einstieg der Streamer-Edition: registriert Buchschutz, Ereignisse, Befehle
 * und die Hooks für Serverstart, -stopp, Betreten und Tick.
 */
public final class BorderlandSE {
    public static final String MOD_ID = "borderland_se";

    private BorderlandSE() {}

    public static void init() {
        BookGuard.register();
        Events.register();
        // On each registration callback the mod's commands are registered first, and the op
        // restriction is then applied to the same dispatcher.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> {
            SeCommands.register(dispatcher);
            Rights.restrictOp(dispatcher);
        });
        ServerLifecycleEvents.SERVER_STARTED.register(NetherGate::onStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(Events::clear);
        // Per-server state is cleared only after the server has fully stopped, so nothing from one
        // run carries into the next in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            NetherGate.clear();
            BookGuard.clear();
        });
    }

    /** Vor dem Betreten: Rechte und Streamer-Daten zuerst. */
    public static void beforeJoin(ServerPlayer player) {
        // Roles must be known before afterJoin, because Books.onJoin chooses the book from admin
        // and streamer status.
        Rights.onJoin(player);
        Streamers.onJoin(player);
    }

    /** Nach dem Betreten: Bücher und Befehle danach. */
    public static void afterJoin(ServerPlayer player) {
        Books.onJoin(player);
        SeCommands.onJoin(player);
    }

    public static void tick(MinecraftServer server, int tick) {
        NetherGate.tick(server, tick);
        BookGuard.tick(server, tick);
        Events.tick(server, tick);
    }
}
