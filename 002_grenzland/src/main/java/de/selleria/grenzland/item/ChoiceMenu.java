package de.selleria.grenzland.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * GUI mit bis zu 9 Belohnungen. Auswaehlen kostet den Beutel: Klicken gibt das
 * Item, das GUI schliesst, der Beutel ist weg. Wer die GUI ohne Auswahl schliesst,
 * behaelt den Beutel.
 */
public class ChoiceMenu extends ChestMenu {

    /** 9 Belohnungen = eine Inventarreihe. */
    public static final int SLOTS = 9;

    /**
     * The list as handed in; the slots only show copies of it, and a click always pays out a fresh
     * copy from here, so neither the shown stacks nor this list ever change.
     */
    private final List<ItemStack> choices;
    private final InteractionHand hand;
    /**
     * The seed of the bag that opened the menu; a choice counts only while a bag with this seed is
     * still in the hand.
     */
    private final long seed;
    private boolean chosen;

    public ChoiceMenu(int id, Inventory playerInventory, List<ItemStack> choices, InteractionHand hand, long seed) {
        // One row of nine slots, matching SLOTS.
        super(MenuType.GENERIC_9x1, id, playerInventory, container(choices), 1);
        this.choices = choices;
        this.hand = hand;
        this.seed = seed;
    }

    /** Die Belohnungen auf den Slots 0-8, der Rest bleibt leer. */
    private static SimpleContainer container(List<ItemStack> choices) {
        SimpleContainer container = new SimpleContainer(SLOTS);
        // Beyond nine choices the rest is dropped; fewer than nine leaves the remaining slots
        // empty.
        for (int i = 0; i < Math.min(SLOTS, choices.size()); i++) {
            container.setItem(i, choices.get(i).copy());
        }
        return container;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        /* Nur ein Klick auf einen gefuellten Slot zaehlt als Auswahl; alles andere
         * wird verworfen und die Ansicht des Clients zurueckgesetzt. */
        if (chosen || slotId < 0 || slotId >= Math.min(SLOTS, choices.size())
                || !(player instanceof ServerPlayer serverPlayer)) {
            // The client may already show a moved stack, so the full state is resent to undo it.
            sendAllDataToRemote();
            return;
        }
        choose(serverPlayer, choices.get(slotId).copy());
    }

    private void choose(ServerPlayer player, ItemStack reward) {
        ItemStack bag = player.getItemInHand(hand);
        // Compares the seed because another bag in the same hand opens its own menu with different
        // choices.
        if (!(bag.getItem() instanceof RewardBagItem) || RewardBagItem.seed(bag) != seed) {
            player.closeContainer();
            return; /* Beutel wurde getauscht oder ist weg */
        }
        // Set before anything is handed out, so a second click is refused and stillValid closes
        // the menu.
        this.chosen = true;
        // Only one bag is consumed, even though a stack would hold several.
        bag.shrink(1);
        player.sendSystemMessage(Component.translatable("grenzland.msg.chosen",
                reward.getCount(), reward.getHoverName()).withStyle(ChatFormatting.GOLD));
        player.getInventory().placeItemBackInInventory(reward);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 1.5F);
        player.closeContainer();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; /* nichts rausnehmen ausser durch Auswahl */
    }

    @Override
    public boolean stillValid(Player player) {
        // After a choice the menu is no longer valid and gets closed.
        return !chosen;
    }
}
