// Stand-in for Minecraft's Screen: a title and the widget list built on init.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Widgets are only collected, never drawn or clickable; addButton is a helper that Minecraft's
 * Screen lacks.
 */
public abstract class Screen {
    protected final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Adds a button labelled by a translation key. */
    protected void addButton(String key) {
        addRenderableWidget(new Button(Component.translatable(key)));
    }

    public List<AbstractWidget> children() {
        return widgets;
    }
}
