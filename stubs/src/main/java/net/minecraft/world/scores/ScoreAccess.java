// Stand-in for Minecraft's ScoreAccess: read/write handle on one holder's score in one objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public interface ScoreAccess {
    void set(int value);

    void display(Component display);

    void numberFormatOverride(NumberFormat format);
}
