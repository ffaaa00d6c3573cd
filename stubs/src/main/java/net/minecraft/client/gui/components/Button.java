// Stand-in for Minecraft's Button: a labelled widget on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public Button(Component message) {
        super(message);
    }
}
