/*
 * Opens the End's border once the Ender Dragon is dead, triggered either by a dragon death event
 * in the End or by a periodic check that finds an earlier kill. open is the single entry point:
 * the persisted state decides whether this call is the one that opens. The opening call logs and
 * requests a web push. When celebrating, it also messages everyone, rewards players currently in
 * the End, and starts a firework show. The show's end tick and the first-check flag are static
 * state: tick drives them and clear resets them.
 */
package de.selleria.grenzland.border;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.web.WebBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Öffnet das End ohne Grenze, sobald der Enderdrache besiegt ist: Nachricht an alle, für die
 * Spieler im End 24 h Rabatt im Shop und ein Buch, dazu ein Feuerwerks-Schaubild.
 */
public final class EndOpening {

    private EndOpening() {
    }

    /** Ca. 2 Minuten Schaubild. */
    private static final int SHOW_TICKS = 2400;
    /**
     * Used both for the stored discount and as the number shown in the reward message.
     */
    private static final int DISCOUNT_PERCENT = 60;
    /**
     * 24 hours in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DISCOUNT_MS = 24L * 3_600_000L;



    /**
     * Server tick at which the show ends; -1 means no show is running.
     */
    private static int showUntil = -1;
    /**
     * Stays false until the first periodic check after start or clear; that check opens the End
     * without celebration.
     */
    private static boolean checkedOnce = false;

    public static void register() {
        // Tod eines Enderdrachen im End öffnet das End mit Feier
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only a dragon dying in the End dimension counts; deaths elsewhere are ignored.
            if (entity instanceof EnderDragon && entity.level() instanceof ServerLevel level
                    && "minecraft:the_end".equals(BorderManager.dimKey(level))) {
                open(level, true);
            }
        });
    }

    public static void clear() {
        // Resetting checkedOnce makes the next periodic check count as the first again, so it will
        // not celebrate.
        showUntil = -1;
        checkedOnce = false;
    }

    /** Jeden Tick: Feuerwerks-Schaubild. Alle 100 Ticks prüfen, ob der Drache schon früher
     * besiegt wurde und das End noch eine Grenze hat. */
    public static void tick(MinecraftServer server, int tick) {
        // The show runs every tick, while the dragon check runs every 100 ticks, which is 5
        // seconds at 20 ticks per second.
        if (showUntil >= 0) {
            show(server, tick);
        }
        if (tick % 100 != 0) {
            return;
        }
        ServerLevel end = server.getLevel(Level.END);
        if (end == null) {
            return;
        }
        // checkedOnce is set even when the End is already open, so only the very first check after
        // start or clear is silent.
        boolean first = !checkedOnce;
        checkedOnce = true;
        if (GrenzlandState.get(server).isOpen("minecraft:the_end")) {
            return;
        }
        var fight = end.getDragonFight();
        // A kill found on the first check opens the End without rewards or show; a kill found on a
        // later check celebrates.
        if (fight != null && fight.hasPreviouslyKilledDragon()) {
            open(end, !first); // beim ersten Check nach dem Start ohne Feier
        }
    }

    /**
     * Opens the End border.
     *
     * @param celebrate broadcast, rewards for the players in the End and the firework show
     * @return did THIS call actually open the End?
     */
    public static boolean open(ServerLevel end, boolean celebrate) {
        MinecraftServer server = end.getServer();
        GrenzlandState st = GrenzlandState.get(server);
        // st.open returns false when the End is already open, so repeated calls from the event and
        // from tick do nothing further, and only one of them celebrates.
        if (!st.open("minecraft:the_end")) {
            return false; // already done
        }
        Grenzland.LOGGER.info("Das End ist jetzt ohne Grenze{}",
                celebrate ? " – Enderdrache besiegt" : " (Drache war schon früher besiegt, ohne Feier)");
        WebBridge.requestPush();
        if (!celebrate) {
            return true; // dragon died earlier - no celebration
        }
        // A copy of the players in the End at this moment; they are named in the broadcast and
        // each of them gets the rewards.
        List<ServerPlayer> heroes = new ArrayList<>(end.players());
        String names = heroes.stream().map(p -> p.getName().getString()).collect(Collectors.joining(", "));
        // With no players in the End, the message uses the variant without names.
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("🐉 ").append(names.isEmpty()
                        ? Component.translatableWithFallback("grenzland.end.won_nobody", "Der Enderdrache ist besiegt! Herzlichen Glückwunsch!")
                        : Component.translatableWithFallback("grenzland.end.won", "Der Enderdrache ist besiegt! Herzlichen Glückwunsch an %s!", names))
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
        server.getPlayerList().broadcastSystemMessage(
                Component.translatableWithFallback("grenzland.end.open",
                        "Das End ist ab jetzt ganz ohne Grenze – erkundet es frei! Oberwelt und Nether bleiben, wie sie sind.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);

        // Rabatt, Buch und Sound für alle Spieler, die gerade im End sind
        long until = System.currentTimeMillis() + DISCOUNT_MS;
        for (ServerPlayer p : heroes) {
            st.addShopDiscount(p.getUUID(), DISCOUNT_PERCENT, until);
            p.sendSystemMessage(Component.translatableWithFallback("grenzland.end.reward", "🎁 Für dich als Dank: 24 Stunden %s %% Rabatt im /shop – und ein Buch in deinem Inventar.", DISCOUNT_PERCENT).withStyle(ChatFormatting.GOLD));
            p.getInventory().placeItemBackInInventory(book());
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
        }
        // The show lasts SHOW_TICKS from the server's current tick count; show stops it once the
        // tick passed to tick reaches this value.
        showUntil = server.getTickCount() + SHOW_TICKS;
        return true;
    }

    /** Das Dankesbuch mit den Seiten aus BOOK; die erste Seite bekommt eine Überschrift. */
    static ItemStack book() {
        // Each BOOK entry becomes one page; only the first page gets the bold heading followed by
        // a blank line.
        java.util.List<net.minecraft.server.network.Filterable<Component>> pages = new ArrayList<>();
        for (int i = 0; i < BOOK.length; i++) {
            var page = Component.empty();
            if (i == 0) {
                page.append(Component.literal("Danke!").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)).append("\n\n");
            }

            page.append(Component.literal(BOOK[i]));
            pages.add(net.minecraft.server.network.Filterable.passThrough(page));
        }

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(net.minecraft.server.network.Filterable.passThrough("Danke!"), "Lena Mertens", 0, pages, true));
        return book;
    }

    private static final String[] BOOK = {"Danke fürs Spielen auf dem Grenzland-Server!\n\nJetzt geht es in die 3. Dimension – und sogar ohne Grenze kann man das End erkunden gehen.", "Nutzt den Rabatt, um mehr Fläche einzunehmen und weiter zu wachsen.\n\nViel Spaß noch beim Weiterspielen!", "PS, wichtiger Hinweis:\nWer noch keinen Turm in der Overworld gebaut hat, möge das demnächst tun.\n\nDanke!",};

    /** Das "Schaubild": Feuerwerksraketen und fallende Rosen um die Hauptinsel und jeden Spieler im End. */
    private static void show(MinecraftServer server, int tick) {
        // Resetting to -1 ends the show and also stops tick from calling show.
        if (tick >= showUntil) {
            showUntil = -1;
            return;
        }
        // Spawns only every 10 ticks, i.e. twice a second at 20 ticks per second.
        if (tick % 10 != 0) {
            return;
        }
        ServerLevel end = server.getLevel(Level.END);
        if (end == null) {
            return;
        }
        RandomSource rnd = end.getRandom();
        // die Hauptinsel plus jeder Spieler
        List<Vec3> points = new ArrayList<>();
        // The island point uses the heightmap top at column 0,0, raised to at least y 64.
        int islandTop = end.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0);
        points.add(new Vec3(0.5, Math.max(islandTop, 64), 0.5));
        end.players().forEach(p -> points.add(p.position()));
        for (Vec3 point : points) {
            // Two rockets per point, each at a random offset of -20..20 blocks in x and z, since
            // nextInt(41) yields 0..40 before 20 is subtracted.
            for (int i = 0; i < 2; i++) { // nur in geladenen Chunks
                int x = (int) Math.floor(point.x) + rnd.nextInt(41) - 20;
                int z = (int) Math.floor(point.z) + rnd.nextInt(41) - 20;
                if (end.hasChunkAt(x, z)) {
                    int top = end.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
                    // A heightmap top at the level's minimum height means an empty column, so the
                    // rocket starts at the point's own y instead.
                    double y = top > end.getMinY() ? top + 0.5 : point.y;
                    end.addFreshEntity(new FireworkRocketEntity(end, x + 0.5, y, z + 0.5, BorderVisuals.rocket(rnd)));
                }
            }
            // Every 20 ticks, one flower item per point appears 28 blocks above it, offset by
            // -8..8 in x and z. One in three is a poppy; the rest are rose bushes.
            if (tick % 20 == 0) { // Rosen fallen vom Himmel
                var rose = new ItemEntity(end, point.x + rnd.nextInt(17) - 8, point.y + 28, point.z + rnd.nextInt(17) - 8, new ItemStack(rnd.nextInt(3) == 0 ? Items.POPPY : Items.ROSE_BUSH));
                rose.setDeltaMovement(0, -0.05, 0); // sinkt langsam
                end.addFreshEntity(rose);
            }
        }
    }
}
