// Stand-in for Minecraft's client: the one attached client (player name, level view, screen, textures); tasks run at once.
package net.minecraft.client;

import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** Name of the player this client plays as; set by the start when it attaches the client. */
    public String playerName = "client";
    public ClientLevel level;
    public Screen screen;
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        task.run();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Opens a screen: builds its widgets, fires AFTER_INIT and prints it with its buttons. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) {
            return;
        }
        screen.init(427, 240);
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, 427, 240);
        System.out.println("[" + playerName + "] menu: " + screen.getTitle().getString() + " ["
                + screen.children().stream().map(w -> w.getMessage().getString()).collect(Collectors.joining(", ")) + "]");
    }
}
