// Stand-in for Minecraft's pause screen: the vanilla buttons, plus Oraclium's Cobblestudio button when that mod is loaded.
package net.minecraft.client.gui.screens;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) {
            return;
        }
        addButton("menu.returnToGame");
        addButton("gui.advancements");
        addButton("gui.stats");
        // Vanilla has no such check; there the mod itself adds this button.
        if (FabricLoader.getInstance().isModLoaded("oraclium")) {
            addButton("menu.oraclium.cobblestudio");
        }
        addButton("menu.options");
        addButton("menu.disconnect");
    }
}
