/*
 * Keeps the mod's books inside the player's own inventory along three paths. Item entities
 * carrying a book are discarded as they load. Right-clicks that would put a book into a frame,
 * allay, armor stand, lectern, chiseled bookshelf, decorated pot or shelf are refused. A sweep on
 * every tick removes books from the container slots of any open menu. The sweep stores each
 * player's last non-inventory menu in a shared map, so that menu is cleaned once more after the
 * player switches away. register must run at startup, tick once per server tick, and clear after
 * the server stops.
 */
package de.selleria.borderlandse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.ShelfBlockEntity;

/**
 * Admin-Buch und Streamer-Buch werden nie aufgelegt oder abgelegt.
 * Unabhängig davon, woher sie kommen: wir entfernen sie, sobald ein Spieler
 * sie irgendwo anders als in seinem Inventar hat.
 * <p>
 * Dazu gehören Slots von Boxen, Öfen oder Truhen – und auch die Inhalte
 * von Bündeln und Kisten in den Slots.
 */
public final class BookGuard {
    private BookGuard() {}

    /** Merkt sich, welches Kistenmenü ein Spieler zuletzt offen hatte. */
    private static final Map<UUID, AbstractContainerMenu> LAST = new HashMap<>();

    public static void register() {
        // Eine geworfene oder gedropte Kopie lösen wir direkt auf.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Every item entity that loads with a mod book is discarded before anyone can pick it
            // up, whether it was thrown, dropped or spilled.
            if (entity instanceof ItemEntity item && Books.isModBook(item.getItem())) {
                vanish(item);
            }
        });

        // Das Buch nicht in Rahmen, an Hilfsgeister oder an Rüstungsständer geben.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Only these three entity kinds are checked; using a book on any other entity passes
            // through unchanged.
            boolean holdsItems = entity instanceof ItemFrame || entity instanceof Allay
                    || entity instanceof ArmorStand;
            if (holdsItems && Books.isModBook(player.getItemInHand(hand))) {
                // FAIL is returned on both sides so the interaction is cancelled, but the message
                // goes only to the server-side player, so it appears once.
                if (player instanceof ServerPlayer sp) refuse(sp);
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });

        // Kein Ablegen auf Verzierte Vase, Regal, Pult oder ins Bücherregal.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // This is checked first, so ordinary block use never needs a block entity lookup.
            if (!Books.isModBook(player.getItemInHand(hand))) return InteractionResult.PASS;
            BlockEntity be = level.getBlockEntity(hit.getBlockPos());
            if (be instanceof LecternBlockEntity
                    || be instanceof ChiseledBookShelfBlockEntity
                    || be instanceof DecoratedPotBlockEntity
                    || be instanceof ShelfBlockEntity) {
                if (player instanceof ServerPlayer sp) refuse(sp);
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
    }

    /** Ein Satz reicht – Block und Entität liefern dieselbe Meldung. */
    private static void refuse(ServerPlayer player) {
        player.sendOverlayMessage(Component.literal(
                "📖 Dieses Buch bleibt in deinem Inventar – lesen kannst du es mit Rechtsklick.")
                .withStyle(ChatFormatting.YELLOW));
    }

    public static void clear() {
        LAST.clear();
    }

    /** Eine Buchkopie verschwindet direkt wieder. */
    private static void vanish(ItemEntity item) {
        // The owner is read before discard so the player who threw the book can still be told.
        Entity owner = item.getOwner();
        item.discard();
        if (owner instanceof ServerPlayer player) tell(player);
    }

    private static void tell(ServerPlayer player) {
        player.sendOverlayMessage(Component.literal(
                "📖 Das Buch hat sich aufgelöst – mit /buch bekommst du es jederzeit wieder.")
                .withStyle(ChatFormatting.YELLOW));
    }

    public static void tick(MinecraftServer server, int tick) {
        // Wer den Server verlassen hat, braucht keinen Eintrag mehr.
        LAST.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            AbstractContainerMenu menu = player.containerMenu;
            AbstractContainerMenu last = LAST.get(player.getUUID());

            boolean removed = false;

            // Beim Wechsel des Menüs wird das zuletzt offene noch einmal leergeräumt.
            if (last != null && last != menu) {
                removed = clean(player, last);
                LAST.remove(player.getUUID());
            }

            // Nur echte Truhen/Öfen – nicht das Spielerinventar.
            if (menu != player.inventoryMenu) {
                LAST.put(player.getUUID(), menu);
                // Sofort entfernen und den neuen Stand an den Client schicken.
                if (clean(player, menu)) {
                    // Only the current menu is broadcast, because the previous one is no longer
                    // shown to the player.
                    menu.broadcastChanges();
                    removed = true;
                }
            }

            // At most one notice per tick, even when both the old and the current menu had books
            // removed.
            if (removed) tell(player);
        }
    }

    /** Entfernt verbotene Bücher aus den Menüslots. {@code true}, wenn etwas entfernt wurde. */
    private static boolean clean(ServerPlayer player, AbstractContainerMenu menu) {
        boolean removed = false;
        for (Slot slot : menu.slots) {
            // Das Spielerinventar selbst dürfen wir nicht anrühren –
            // im Inventar ist das Buch ja erlaubt.
            if (slot.container == player.getInventory()) continue;

            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;

            if (Books.isModBook(stack)) {
                // The book stack is deleted, not moved back into the player's inventory.
                slot.set(ItemStack.EMPTY);
                removed = true;
            } else if (cleanNested(stack)) {
                // cleanNested changed the stack's components in place, so the slot is only marked
                // changed rather than replaced.
                slot.setChanged();
                removed = true;
            }
        }
        return removed;
    }

    // --- Bündel und Kisten ---

    /**
     * Prüft den Inhalt von Bündeln und kastenartigen Behältern. Ein Bündel darf
     * kein Buch halten. Gibt {@code true}, wenn etwas daraus entfernt wurde.
     */
    static boolean cleanNested(ItemStack stack) {
        // Bündel
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            // Rebuilds the bundle from the templates that are not books; each template is turned
            // into a stack only to test it.
            List<ItemStackTemplate> keep = new ArrayList<>();
            boolean found = false;
            for (ItemStackTemplate inner : bundle.items()) {
                if (Books.isModBook(inner.create())) found = true;
                else keep.add(inner);
            }
            if (found) {
                stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(keep));
                // A stack whose bundle held a book returns here, so its container contents are not
                // checked in the same call.
                return true;
            }
        }

        // Behälter mit gespeichertem Inhalt (z. B. Shulkerkisten)
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            // A fixed 27-slot list is filled from the stored contents, books are emptied at their
            // positions, and the whole list is written back, so other items keep their slot
            // indices.
            NonNullList<ItemStack> list = NonNullList.withSize(27, ItemStack.EMPTY);
            container.copyInto(list);
            boolean found = false;
            for (int i = 0; i < list.size(); i++) {
                if (Books.isModBook(list.get(i))) {
                    list.set(i, ItemStack.EMPTY);
                    found = true;
                }
            }
            if (found) {
                stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
                return true;
            }
        }

        // false when neither component is present or neither held a book. Bundles or containers
        // stored inside these contents are not searched.
        return false;
    }
}
