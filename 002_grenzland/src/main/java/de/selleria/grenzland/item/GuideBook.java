/*
 * Builds the guide as a vanilla written book whose twelve pages come from translation keys, and
 * tags it in custom data so it can be recognised later. onJoin hands one out once per player and
 * records that in GrenzlandState before giving it; command hands out a fresh copy only when no
 * tagged book is found in the inventory. Both paths deliver the stack through
 * placeItemBackInInventory.
 */
package de.selleria.grenzland.item;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.GrenzlandState;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Die Anleitung, gedruckt als normales beschriebenes Buch.
 */
public final class GuideBook {

    /**
     * Link targets for page one, each shown as hover text and opened on click.
     */
    public static final String LIVE_URL = "https://live.example/grenzland";
    public static final String DISCORD_URL = "https://invite.example/grenzland";

    /** Seiten des Buchs, von p1 bis p12. */
    private static final int PAGES = 12;

    /** Kennzeichnung im CUSTOM_DATA: nur diese Buecher sind "das Buch". */
    private static final String TAG = "grenzland_guide";

    /**
     * Static helpers only; never instantiated.
     */
    private GuideBook() {
    }

    /**
     * Das Buch. Der Inhalt kommt aus der Lokalisierung.
     */
    public static ItemStack create() {
        List<Filterable<Component>> pages = new ArrayList<>();
        // Keys run from p1 to p12, e.g. i = 3 reads grenzland.book.p3.title and
        // grenzland.book.p3.text.
        for (int i = 1; i <= PAGES; i++) {
            MutableComponent page = Component.empty()
                    .append(Component.translatable("grenzland.book.p" + i + ".title")
                            .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD))
                    .append("\n\n")
                    .append(Component.translatable("grenzland.book.p" + i + ".text"));
            // Only the first page carries the two links.
            if (i == 1) {
                page.append("\n\n")
                        .append(link("grenzland.book.link_live", LIVE_URL))
                        .append("\n")
                        .append(link("grenzland.book.link_discord", DISCORD_URL));
            }
            // passThrough gives no separate filtered text, so every reader sees the same page.
            pages.add(Filterable.passThrough(page));
        }
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Generation 0 with the resolved flag set to true, so the pages are stored as the finished
        // components built above.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Grenzland – Anleitung"),
                "Grenzwart", 0, pages, true));
        CompoundTag tag = new CompoundTag();
        // This flag is what isGuide checks; a written book with the same title but without it does
        // not count as the guide.
        tag.putBoolean(TAG, true);
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return book;
    }

    private static Component link(String key, String url) {
        return Component.translatable(key).withStyle(style -> style
                .withColor(ChatFormatting.BLUE)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
    }

    private static boolean isGuide(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        // A missing custom data component or a missing key both yield false.
        return custom != null && custom.copyTag().getBooleanOr(TAG, false);
    }

    /**
     * Gibt das Buch einmal pro Spieler beim Beitreten, sofern in der Config aktiv.
     * Wer das Buch verliert, bekommt hier keins zurueck.
     */
    public static void onJoin(ServerPlayer player) {
        // When the config switch is off or the player is a spectator nothing is given or recorded,
        // so that player can still get the book on a later join.
        if (!GrenzlandConfig.get().guideBook || player.isSpectator()) {
            return;
        }
        GrenzlandState state = GrenzlandState.get(player.level().getServer());
        if (state.guideGiven(player.getUUID())) {
            return;
        }
        // The flag is stored before the book is placed, so a lost book is never replaced here,
        // only through command.
        state.setGuideGiven(player.getUUID());
        player.getInventory().placeItemBackInInventory(create());
        player.sendSystemMessage(Component.translatable("grenzland.book.received")
                .withStyle(ChatFormatting.GOLD));
    }

    /** Fuer verlorene Buecher: gibt ein neues, falls keins im Inventar ist. */
    public static int command(ServerPlayer player) {
        // Scans every stack of the player's inventory for the tag.
        for (ItemStack stack : player.getInventory()) {
            if (isGuide(stack)) {
                player.sendSystemMessage(Component.translatable("grenzland.book.already")
                        .withStyle(ChatFormatting.YELLOW));
                // 0 tells the command caller that nothing was given; 1 below means a book was
                // handed out.
                return 0;
            }
        }
        player.getInventory().placeItemBackInInventory(create());
        player.sendSystemMessage(Component.translatable("grenzland.book.given")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }
}
