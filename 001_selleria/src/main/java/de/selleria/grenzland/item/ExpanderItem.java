/*
 * An item that, when used on the server, asks BorderManager to free land in the player's facing
 * direction, then consumes one unless the player has infinite materials. A normal stone frees a
 * square of its size. The line variant, made only through line(), has size 1 and a length read
 * from the config on each call. Size and line flag also decide the foil effect, the tooltip text
 * and the quest reward for larger stones.
 */
package de.selleria.grenzland.item;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.quest.QuestRewards;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Grenzstein. Rechtsklick gibt das Gebiet in Blickrichtung frei; im Creative wird nichts verbraucht.
 * Das End ist ganz frei, hier werden keine Grenzsteine gebraucht.
 */
public class ExpanderItem extends Item {
    /**
     * Width passed to BorderManager.expand; 1 for the line variant.
     */
    private final int size;
    /** Grenzlinie: feste Strecke in Blickrichtung statt eines Quadrats. */
    private final boolean line;

    public ExpanderItem(int size, Properties props) {
        this(size, false, props);
    }

    /**
     * Private, so line stones can only come from line().
     */
    private ExpanderItem(int size, boolean line, Properties props) {
        super(props);
        this.size = size;
        this.line = line;
    }

    public static ExpanderItem line(Properties props) {
        return new ExpanderItem(1, true, props);
    }

    public int size() {
        return size;
    }

    /** Länge in Blickrichtung; bei der Linie aus der Config (mindestens 1). */
    public int length() {
        // For a normal stone the length equals size, giving a size by size field. The line length
        // is re-read on every call, and a config value of 0 or less becomes 1.
        return line ? Math.max(1, GrenzlandConfig.get().lineStoneLength) : size;
    }

    public boolean isLine() {
        return line;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // All border logic runs only on the server; the client side just reports success.
        if (level instanceof ServerLevel sl) {
            // In an open dimension the use fails and nothing is consumed.
            if (BorderManager.isOpen(sl)) {
                player.sendOverlayMessage(Component.translatableWithFallback("grenzland.end.no_stone",
                        "Das End ist ganz frei – hier brauchst du keine Grenzsteine.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                return InteractionResult.FAIL;
            }
            // Returns how many blocks became free; zero or less counts as no target, and the stone
            // is kept.
            int expanded = BorderManager.expand(sl, player, size, length());
            if (expanded <= 0) {
                player.sendOverlayMessage(Component.translatable("grenzland.msg.no_target")
                        .withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            ItemStack stack = player.getItemInHand(hand);
            // Shrinking only after a successful expand means a failed use never costs a stone.
            if (!player.hasInfiniteMaterials()) {
                stack.shrink(1);
            }
            // Only stones of size 2 or more earn this reward; the line stone has size 1 and does
            // not.
            if (size >= 2 && player instanceof ServerPlayer sp) QuestRewards.grant(sp, "big_stone");
            // The direction name becomes part of a translation key, so every direction needs its
            // own grenzland.dir entry.
            var dir = Component.translatable("grenzland.dir." + player.getDirection().getName());
            player.sendOverlayMessage(Component.translatable("grenzland.msg.expanded", expanded, dir)
                    .withStyle(ChatFormatting.GREEN));
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return size >= 2 || line; // große Steine und Linien glänzen
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tip, TooltipFlag advanced) {
        if (line) {
            tip.accept(Component.translatable("grenzland.tooltip.expander_line", length()).withStyle(ChatFormatting.GRAY));
        } else {
            // size is passed twice to fill both dimensions of the square in the text.
            tip.accept(Component.translatable("grenzland.tooltip.expander", size, size).withStyle(ChatFormatting.GRAY));
        }
        tip.accept(Component.translatable("grenzland.tooltip.expander_use").withStyle(ChatFormatting.DARK_GRAY));
        // The trade hint appears only on the plain 1x1 stone.
        if (size == 1 && !line) {
            tip.accept(Component.translatable("grenzland.tooltip.expander_trade").withStyle(ChatFormatting.DARK_AQUA));
        }
    }

}
