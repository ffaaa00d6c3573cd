// Stand-in for Minecraft's title screen: the vanilla buttons, plus Oraclium's Cobblestudio button when that mod is loaded.
package net.minecraft.client.gui.screens;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        addButton("menu.singleplayer");
        addButton("menu.multiplayer");
        addButton("menu.online");
        if (FabricLoader.getInstance().isModLoaded("oraclium")) {
            addButton("menu.oraclium.cobblestudio");
        }
        addButton("menu.options");
        addButton("menu.quit");
    }
}
