/*
 * Spawns a goblin trader near an event group, rewrites its trades so each costs one item, and runs
 * it as a timed event with a countdown label above its head. start picks the entity type, spawns
 * and tags the mob, rewrites its offers, hands a new instance to Events and announces it. After
 * that, tick advances age and refreshes the floating text every 10 ticks. When the goblin dies or
 * its time runs out, tick removes the label and the goblin. The label is created lazily, rides the
 * goblin, and is discarded on every exit path through removeDisplay. register adds a callback that
 * refuses name tags on any entity carrying TAG.
 */
package de.selleria.borderlandse.events;

import com.mojang.math.Transformation;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.mixin.DisplayAccessor;
import de.selleria.grenzland.mixin.TextDisplayAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Goblin-Händler: jedes Angebot kostet für kurze Zeit nur 1 Item. */
public final class GoblinEvent implements Events.Running {

    /**
     * Put on both the goblin and its text display; the name-tag callback checks it on whatever
     * entity is clicked.
     */
    public static final String TAG = "bse_event_goblin";
    /**
     * Number of blocks in the countdown bar, split into red (time left) and grey (time used).
     */
    private static final int SEGMENTS = 10;

    private final ServerLevel level;
    private final Mob goblin;
    private final int lifetime;
    /**
     * Created lazily by updateTimer and recreated if it disappears; it is null while no label
     * exists.
     */
    private Display.TextDisplay display;
    /**
     * Ticks since start, raised once per tick call and compared against lifetime.
     */
    private int age;
    /**
     * Last whole-seconds value written to the label, so the text is only resent when that number
     * changes.
     */
    private String shown = "";

    private GoblinEvent(ServerLevel level, Mob goblin, int lifetime) {
        this.level = level;
        this.goblin = goblin;
        this.lifetime = lifetime;
    }

    static void register() {
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (entity.entityTags().contains(TAG)
                    && player.getItemInHand(hand).is(Items.NAME_TAG)) {
                // Only a server player gets the overlay message, but FAIL is returned on both
                // sides, so the name tag is never applied.
                if (player instanceof ServerPlayer sp) {
                    sp.sendOverlayMessage(Component.literal(
                            "Dieser Goblin lässt sich nicht einfangen – er zieht gleich weiter!")
                            .withStyle(ChatFormatting.RED));
                }
                return InteractionResult.FAIL;
            }
            // PASS leaves every other interaction, including normal trading, to run as usual.
            return InteractionResult.PASS;
        });
    }

    static boolean start(Events.Group group) {
        ServerLevel level = group.level();
        // The Nether uses the vein variant; if it is not registered, the plain goblin trader is
        // tried next, and a vanilla wandering trader is used when neither exists.
        String name = level.dimension() == Level.NETHER ? "vein_goblin_trader" : "goblin_trader";
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(
                Identifier.fromNamespaceAndPath("goblintraders", name));
        if (type.isEmpty()) {
            type = BuiltInRegistries.ENTITY_TYPE.getOptional(
                    Identifier.fromNamespaceAndPath("goblintraders", "goblin_trader"));
        }
        EntityType<?> use = type.orElse(EntityTypes.WANDERING_TRADER);

        BlockPos pos = EventUtil.spotNear(level, group.center(), 2, 6, RandomSource.create(), true);
        // With no free spot found, the goblin spawns at the group's centre itself.
        if (pos == null) {
            pos = group.center();
        }
        Entity entity = use.spawn(level, pos, EntitySpawnReason.EVENT);
        // The trade rewrite needs a Merchant and the tag and persistence calls need a Mob; any
        // other spawned entity is discarded, and false reports that the event did not start.
        if (!(entity instanceof Mob mob) || !(entity instanceof Merchant merchant)) {
            if (entity != null) {
                entity.discard();
            }
            return false;
        }
        // The configured seconds are floored at 10 and converted to ticks: 5 gives 10 s = 200
        // ticks, 90 gives 1800 ticks.
        int lifetime = Math.max(10, GrenzlandConfig.get().eventGoblinSeconds) * 20;
        mob.addTag(TAG);
        Events.ACTIVE.add(mob.getUUID());
        mob.setPersistenceRequired();
        // Sets the delay 400 ticks beyond lifetime.
        setDespawnDelay(mob, lifetime + 20 * 20);
        cheapOffers(merchant);
        level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 0.5, mob.getZ(),
                25, 0.4, 0.5, 0.4, 0.05);
        level.playSound(null, pos, SoundEvents.WANDERING_TRADER_YES, SoundSource.NEUTRAL, 1.0F, 1.4F);
        Events.add(new GoblinEvent(level, mob, lifetime));
        int sec = lifetime / 20;
        Events.announce(group, "Goblin-Sonderangebot!", "Alles für 1 Item – nur " + timeText(sec),
                Component.literal("Ein Goblin-Händler ist bei " + group.names()
                        + " aufgetaucht: Jedes Angebot kostet nur 1 Item! Er bleibt nur "
                        + timeText(sec) + ".").withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * Whole minutes print as an integer, for example 120 gives "2 Minuten"; otherwise one decimal
     * is printed in German format, so 90 gives "1,5 Minuten".
     */
    private static String timeText(int seconds) {
        return seconds % 60 == 0
                ? (seconds / 60) + " Minuten"
                : String.format(Locale.GERMANY, "%.1f Minuten", seconds / 60.0).replace(",0 ", " ");
    }

    private static void setDespawnDelay(Mob mob, int ticks) {
        try {
            // The method is looked up by name on the runtime class, and getMethod only finds
            // public methods; any failure is only logged, and tick still removes the goblin at
            // lifetime.
            mob.getClass().getMethod("setDespawnDelay", int.class).invoke(mob, ticks);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Grenzland.LOGGER.warn("Goblin-Ereignis: Verschwinde-Zeit nicht setzbar ({})", e.toString());
        }
    }

    /** Ersetzt alle Angebote durch solche für 1 Item und setzt Bruchstein gegen Smaragd davor. */
    static void cheapOffers(Merchant merchant) {
        MerchantOffers offers = merchant.getOffers();
        // The snapshot is taken before clear, because offers is the merchant's own list and
        // clearing it would otherwise lose the originals.
        List<MerchantOffer> old = new ArrayList<>(offers);
        offers.clear();
        // The first trade is always one cobblestone for one emerald, with 16 uses and 1 xp.
        offers.add(new MerchantOffer(new ItemCost(Items.COBBLESTONE, 1), Optional.empty(),
                new ItemStack(Items.EMERALD), 0, 16, 1, 0.0F));
        for (MerchantOffer o : old) {
            ItemCost a = o.getItemCostA();
            // Keeps only the first cost item with its components, at count 1, and drops the second
            // cost; uses reset to 0, max uses is at least 1, and the price multiplier is 0. An
            // offer of 20 paper plus a book becomes 1 paper.
            offers.add(new MerchantOffer(new ItemCost(a.item(), 1, a.components()), Optional.empty(),
                    o.getResult().copy(), 0, Math.max(1, o.getMaxUses()), o.getXp(), 0.0F));
        }
    }

    @Override
    public boolean tick(MinecraftServer server, int tick) {
        // Raised before any check, so the first call sees age 1, which matches the age % 10 == 1
        // timer condition at once.
        age++;
        // When the goblin is killed or removed elsewhere, only the label is cleaned up and no
        // farewell message is sent.
        if (!goblin.isAlive() || goblin.isRemoved()) {
            removeDisplay();
            return true;
        }
        if (age >= lifetime) {
            level.sendParticles(ParticleTypes.POOF, goblin.getX(), goblin.getY() + 0.6, goblin.getZ(),
                    30, 0.4, 0.6, 0.4, 0.05);
            level.playSound(null, goblin.blockPosition(), SoundEvents.WANDERING_TRADER_DISAPPEARED,
                    SoundSource.NEUTRAL, 1.0F, 1.2F);
            removeDisplay();
            goblin.discard();
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("✦ Der Goblin-Händler ist weitergezogen.")
                            .withStyle(ChatFormatting.GRAY), false);
            return true;
        }
        // Refreshes at ages 1, 11, 21 and so on; updateTimer itself skips the resend unless the
        // whole second has changed.
        if (age % 10 == 1) {
            updateTimer();
        }
        return false;
    }

    private void updateTimer() {
        // A missing or removed label is rebuilt, and shown is reset so the new label gets text
        // even if the second has not changed.
        if (display == null || display.isRemoved()) {
            display = createDisplay();
            shown = "";
            if (display == null) {
                return;
            }
        }
        // Rounds the remaining ticks up to whole seconds: with lifetime 200, age 1 gives 218/20 =
        // 10, and age 21 gives 198/20 = 9.
        int left = (lifetime - age + 19) / 20;
        String key = left + "";
        if (key.equals(shown)) {
            return;
        }
        shown = key;
        // The share of time left, rounded up and clamped to 1..10: at age 21 of 200, ceil(8.95) =
        // 9 red blocks and 1 grey. The bar keeps at least one red block while the goblin stays.
        int filled = Math.clamp((int) Math.ceil(SEGMENTS * (double) (lifetime - age) / lifetime),
                1, SEGMENTS);
        MutableComponent bar = Component.literal("█".repeat(filled))
                .withStyle(ChatFormatting.RED)
                .append(Component.literal("█".repeat(SEGMENTS - filled))
                        .withStyle(ChatFormatting.DARK_GRAY));
        // Minutes and two-digit seconds, so 75 seconds shows as "⏳ 1:15".
        Component time = Component.literal(String.format("⏳ %d:%02d", left / 60, left % 60))
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        ((TextDisplayAccessor) display).grenzland$setText(bar.append("\n").append(time));
    }

    private Display.TextDisplay createDisplay() {
        // Built with create rather than spawned, so its settings are applied before it enters the
        // level.
        Display.TextDisplay text = EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
        if (text == null) {
            return null;
        }
        text.addTag(TAG);
        // Starts at the top of the goblin's hitbox; riding keeps it with the goblin afterwards.
        text.setPos(goblin.getX(), goblin.getY() + goblin.getBbHeight(), goblin.getZ());
        var settings = (DisplayAccessor) text;
        settings.grenzland$setBillboard(Display.BillboardConstraints.CENTER);
        // Lifts the text 0.35 blocks and scales it to 0.6 in every axis.
        settings.grenzland$setTransformation(new Transformation(
                new Vector3f(0, 0.35F, 0), new Quaternionf(),
                new Vector3f(0.6F, 0.6F, 0.6F), new Quaternionf()));
        settings.grenzland$setViewRange(0.6F);
        ((TextDisplayAccessor) text).grenzland$setBackgroundColor(0x60000000);
        Events.ACTIVE.add(text.getUUID());
        // Both the add and the ride must succeed; otherwise the label is discarded and null is
        // returned, and updateTimer tries again 10 ticks later.
        if (level.addFreshEntity(text) && text.startRiding(goblin, true, false)) {
            return text;
        }
        text.discard();
        return null;
    }

    private void removeDisplay() {
        if (display != null) {
            display.discard();
            display = null;
        }
    }

    @Override
    public void stop(MinecraftServer server) {
        removeDisplay();
        goblin.discard();
    }
}
