/*
 * Client entry point that feeds the two sync packets into ClientBorders and gives BorderEnforcer a
 * lookup into the client's border columns. It clears that data on disconnect and hooks
 * BorderRenderer into every frame. It also removes a menu button from the title and pause screens
 * by matching the button's translated label.
 */
package de.selleria.grenzland.client;

import de.selleria.grenzland.border.BorderEnforcer;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.network.BorderSyncPayload;
import de.selleria.grenzland.network.StartAreasPayload;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public class GrenzlandClient implements ClientModInitializer {
    /** Übersetzungsschlüssel des Cobblestudio-Buttons. */
    private static final String COBBLESTUDIO = "menu.oraclium.cobblestudio";

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(BorderSyncPayload.TYPE, (payload, context) ->
                ClientBorders.update(payload.dimension(), BorderSyncPayload.unpack(payload.chunks()), payload.clientRender()));
        ClientPlayNetworking.registerGlobalReceiver(StartAreasPayload.TYPE, (payload, context) ->
                ClientBorders.updateStartAreas(payload.dimension(), payload.radius(), payload.homes()));

        // Returns null when no set exists for the dimension; otherwise it returns true for a
        // column absent from the set and false for one in it.
        BorderEnforcer.clientColumns = (dimension, x, z) -> {
            LongOpenHashSet columns = ClientBorders.get(dimension);
            return columns == null ? null : !columns.contains(DimBorder.key(x, z));
        };

        // Clearing is queued onto the client thread with execute rather than run inside the
        // disconnect callback.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ClientBorders::clear));
        LevelRenderEvents.COLLECT_SUBMITS.register(BorderRenderer::collect);

        // Den Cobblestudio-Button aus Titel- und Pausenmenü entfernen
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof TitleScreen || screen instanceof PauseScreen) {
                // When no language defines the key, getString returns the key itself, and the
                // check then leaves the screen untouched; otherwise every widget whose text equals
                // the label is removed.
                String label = Component.translatable(COBBLESTUDIO).getString();
                if (!label.equals(COBBLESTUDIO)) {
                    Screens.getWidgets(screen).removeIf(widget -> label.equals(widget.getMessage().getString()));
                }
            }
        });
    }
}
