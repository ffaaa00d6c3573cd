// Stand-in for Minecraft's Display entities: billboard, view range, transformation; a text display prints its text.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
    private float viewRange = 1.0F;
    private Transformation transformation;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    private void setBillboardConstraints(BillboardConstraints billboardConstraints) {
        this.billboardConstraints = billboardConstraints;
    }

    private void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    private void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public enum BillboardConstraints {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    public static class TextDisplay extends Display {
        private Component text;
        private int backgroundColor = 0x40000000;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private void setText(Component text) {
            this.text = text;
            // The text and position are printed to standard output, which vanilla's TextDisplay
            // does not do; line breaks appear as " | ".
            System.out.println("[server] display: \"" + text.getString().replace("\n", " | ") + "\" at "
                    + String.format(Locale.ROOT, "%.1f %.1f %.1f", getX(), getY(), getZ()));
        }

        private void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }
    }
}
