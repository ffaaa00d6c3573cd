/*
 * An item that, used on the server, passes its size and its length() to BorderManager.expand,
 * takes one from the held stack unless the player has infinite materials, and reports the added
 * amount with the facing direction. Line stones come only from the line factory with size 1 and
 * take their length from the config, floored at 1; area stones use size as their length. Size and
 * the line flag also decide the glint, the tooltip lines and whether the big-stone quest reward is
 * granted.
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
 * Der Grenzstein: erweitert die Grenze um eine Flaeche der Groesse size, oder
 * als Linie um die in der Config eingestellte Laenge.
 */
public class ExpanderItem extends Item {

    /**
     * Edge value handed to BorderManager.expand; ModItems registers stones with 1, 3 and 5, and
     * the line stone with 1.
     */
    private final int size;
    /**
     * Only the line factory sets this, so the public constructor always builds area stones.
     */
    private final boolean line;

    public ExpanderItem(int size, Properties properties) {
        this(size, false, properties);
    }

    private ExpanderItem(int size, boolean line, Properties properties) {
        super(properties);
        this.size = size;
        this.line = line;
    }

    public static ExpanderItem line(Properties properties) {
        return new ExpanderItem(1, true, properties);
    }

    public int size() {
        return size;
    }

    /**
     * Example: a config length of 0 still gives 1 for a line stone, while the 2x2 stone (size 3)
     * returns 3.
     */
    public int length() {
        return line ? Math.max(1, GrenzlandConfig.get().lineStoneLength) : size;
    }

    public boolean isLine() {
        return line;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client nothing is expanded or consumed; the server does all the work.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        int added = BorderManager.expand(serverLevel, player, size, length());
        // Zero or less means the border did not grow, so the stone is kept and FAIL is returned.
        if (added <= 0) {
            player.sendOverlayMessage(Component.translatable("grenzland.msg.no_target")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
        /* Grosse Steine zaehlen fuer die Quest-Belohnung. */
        if (size >= 2 && player instanceof ServerPlayer serverPlayer) {
            // The line stone has size 1, so only the area stones of size 3 and 5 count here.
            QuestRewards.grant(serverPlayer, "big_stone");
        }
        // The facing direction names the translation key, e.g. facing north gives
        // grenzland.dir.north.
        Component dir = Component.translatable("grenzland.dir." + player.getDirection().getName());
        player.sendOverlayMessage(Component.translatable("grenzland.msg.expanded", added, dir)
                .withStyle(ChatFormatting.GREEN));
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Grosse Steine und die Linie glaenzen. */
    @Override
    public boolean isFoil(ItemStack stack) {
        // The line stone glints even though its size is 1.
        return size >= 2 || line;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        if (line) {
            builder.accept(Component.translatable("grenzland.tooltip.expander_line", length())
                    .withStyle(ChatFormatting.GRAY));
        } else {
            builder.accept(Component.translatable("grenzland.tooltip.expander", size, size)
                    .withStyle(ChatFormatting.GRAY));
        }
        builder.accept(Component.translatable("grenzland.tooltip.expander_use")
                .withStyle(ChatFormatting.DARK_GRAY));
        // The line stone also has size 1, so the !line check keeps the trade hint on the plain 1x1
        // stone only.
        if (size == 1 && !line) {
            builder.accept(Component.translatable("grenzland.tooltip.expander_trade")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }
}
