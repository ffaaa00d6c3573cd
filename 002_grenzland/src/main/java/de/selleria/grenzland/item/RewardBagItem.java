/*
 * Opens a ChoiceMenu whose choices RewardPool rolls from a seed stored in the bag's custom data.
 * The seed is assigned on the first call to seed if the bag has none, so reopening the same bag
 * shows the same choices as long as the reward config is unchanged. The menu gets the hand and the
 * seed so that it can check that this bag is still held before consuming it.
 */
package de.selleria.grenzland.item;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Der Belohnungsbeutel: Rechtsklick zieht aus der Seed des Beutels bis zu 9
 * Belohnungen und oeffnet die Auswahl; der Spieler darf eine davon nehmen.
 */
public class RewardBagItem extends Item {

    /**
     * Custom data key under which the bag's seed is stored.
     */
    private static final String SEED_KEY = "grenzland_seed";

    public RewardBagItem(Properties properties) {
        super(properties);
    }

    /**
     * Assigns the seed at once, so a freshly created bag already has fixed choices.
     */
    public static ItemStack create() {
        ItemStack stack = new ItemStack(ModItems.BELOHNUNGSBEUTEL);
        seed(stack);
        return stack;
    }

    /** Die Seed des Beutels, eine frische, wenn er noch keine hat. */
    public static long seed(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom != null) {
            // A stored 0, or a missing key that reads as 0, is treated as no seed yet.
            long seed = custom.copyTag().getLongOr(SEED_KEY, 0L);
            if (seed != 0L) {
                return seed;
            }
        }
        // OR with 1 makes the value odd and so never 0, which would read as unset next time; e.g.
        // a draw of 4 becomes 5.
        long seed = ThreadLocalRandom.current().nextLong() | 1L;
        // Writes the seed into the passed stack itself, so the bag in the player's hand keeps it.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong(SEED_KEY, seed));
        return seed;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; the menu is opened on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack bag = player.getItemInHand(hand);
        // On first use this also stores a new seed on the held bag.
        long seed = seed(bag);
        List<ItemStack> choices = RewardPool.roll(seed, ChoiceMenu.SLOTS);
        // Empty when no config entry resolves to an item with a positive weight; the bag is kept.
        if (choices.isEmpty()) {
            player.sendOverlayMessage(Component.translatable("grenzland.msg.pool_empty")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        // The lambda captures the rolled choices, hand and seed; ChoiceMenu compares this seed
        // with the bag in that hand before it consumes the bag.
        serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new ChoiceMenu(containerId, inventory, choices, hand, seed),
                Component.translatable("grenzland.choice.title")));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("grenzland.tooltip.bag")
                .withStyle(ChatFormatting.GRAY));
    }
}
