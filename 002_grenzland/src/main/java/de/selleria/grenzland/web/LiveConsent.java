/*
 * Keeps each player's live-map visibility choice in the overworld's saved data and turns player
 * UUIDs into the ids and names the web map publishes. Players who chose to be shown keep their
 * real UUID and name. Everyone else gets an HMAC-SHA256 of their UUID, keyed with a per-world
 * random secret and formatted as a UUID, plus a short "Anonym" label taken from it. onJoin posts
 * the welcome text and clickable answer buttons until the player answers, and command applies or
 * reports the choice.
 */
package de.selleria.grenzland.web;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-player consent for the live map: only players who explicitly
 * said yes get their name on the map, everyone else shows up anonymously.
 * The anonymous id is {@code HMAC-SHA256(localSecret, playerUuid)}, which is
 * stable and not reversible without the secret stored with the world.
 */
public class LiveConsent extends SavedData {
    /**
     * Every field is optional. A missing secret loads as empty, so hmac then creates a new key and
     * every anonymous id changes. The getters copy the sets into lists, whose order follows
     * HashSet iteration.
     */
    public static final Codec<LiveConsent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("shown", List.of()).forGetter(c -> List.copyOf(c.shown)),
            Codec.STRING.listOf().optionalFieldOf("answered", List.of()).forGetter(c -> List.copyOf(c.answered)),
            Codec.STRING.optionalFieldOf("secret", "").forGetter(c -> c.secret)
    ).apply(i, LiveConsent::new));

    public static final SavedDataType<LiveConsent> TYPE = new SavedDataType<>(
            Grenzland.id("live_zustimmung"), LiveConsent::new, CODEC,
            DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES);

    /**
     * UUID strings of players who chose to be shown. set also adds each of them to answered.
     */
    private final Set<String> shown;
    /**
     * Every player who has answered, either way. onJoin uses this to decide whether to prompt.
     */
    private final Set<String> answered;
    /**
     * Hex of 32 random bytes, filled in by hmac on first use and then saved. It is not final
     * because of that late assignment.
     */
    private String secret;

    public LiveConsent() { this(List.of(), List.of(), ""); }

    private LiveConsent(List<String> shown, List<String> answered, String secret) {
        this.shown = new HashSet<>(shown);
        this.answered = new HashSet<>(answered);
        this.secret = secret;
    }

    public static LiveConsent get(MinecraftServer server) {
        // Always read from the overworld's storage, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Takes a string, unlike answered, so callers must pass UUID.toString() form or the lookup
     * never matches.
     */
    public boolean shows(String uuid) { return shown.contains(uuid); }

    public boolean answered(UUID player) { return answered.contains(player.toString()); }

    public void set(UUID player, boolean show) {
        String id = player.toString();
        // changed is true only when membership actually flips, so repeating the same answer leaves
        // the data clean.
        boolean changed = show ? shown.add(id) : shown.remove(id);
        // answered.add runs first and always executes. The data is marked dirty on a player's
        // first answer or on a real change.
        if (answered.add(id) || changed) setDirty();
    }

    /** Id for the web: the real UUID if shown, a stable anonymous one otherwise. */
    public String publicId(String uuid) {
        if (shows(uuid)) return uuid;
        byte[] h = hmac(uuid);
        // Forces the version nibble to 4 and the variant bits to 10, e.g. 0xFF becomes 0x4F here
        // and 0xBF below. Only the first 16 of the 32 digest bytes are formatted.
        h[6] = (byte) ((h[6] & 0x0f) | 0x40); // UUIDv4 shape = random-looking, type-valid
        h[8] = (byte) ((h[8] & 0x3f) | 0x80);
        String hex = HexFormat.of().formatHex(h, 0, 16);
        // Splits the 32 hex digits into groups of 8, 4, 4, 4 and 12.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }

    public String publicName(String uuid, String name) {
        // Anonymous labels use the first four hex digits of publicId, uppercased, e.g. an id
        // starting "3fa9" becomes "Anonym 3FA9".
        return shows(uuid) ? name : "Anonym " + publicId(uuid).substring(0, 4).toUpperCase(Locale.ROOT);
    }

    private byte[] hmac(String uuid) {
        // Without setDirty the new key would not be saved, and all anonymous ids would change
        // after a restart.
        if (secret.isEmpty()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            secret = HexFormat.of().formatHex(key);
            setDirty();
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HexFormat.of().parseHex(secret), "HmacSHA256"));
            return mac.doFinal(uuid.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a standard algorithm every Java platform must provide, so failure is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Welcome plus the consent buttons, shown on join until the player has answered. */
    public static void onJoin(ServerPlayer player) {
        // Returns at once for players who have answered, so the prompt repeats on every join until
        // a button or /live an|aus is used.
        if (get(player.level().getServer()).answered(player.getUUID())) return;

        // Trailing slashes are stripped so the appended paths don't produce doubled slashes.
        String site = GrenzlandConfig.get().webUrl.isBlank()
                ? "https://livekarte.example" : GrenzlandConfig.get().webUrl.replaceAll("/+$", "");
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.live.welcome",
                "Willkommen bei Grenzland!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.live.rules",
                "Auf dem Server gelten unsere Regeln: %s · %s",
                link(Component.translatableWithFallback("grenzland.live.terms", "Nutzungsbedingungen"),
                        site + "/nutzungsbedingungen"),
                link(Component.translatableWithFallback("grenzland.live.privacy", "Datenschutz"),
                        site + "/datenschutz"))
                .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.live.question",
                "Soll dein Name auf der Live-Karte (%s) erscheinen? Sonst wirst du dort nur anonym gezeigt.",
                site.replaceFirst("^https?://", "") + "/grenzland")
                .withStyle(ChatFormatting.YELLOW));
        // The two buttons run /live an and /live aus on click, and their hover text shows the
        // command.
        player.sendSystemMessage(button(Component.translatableWithFallback("grenzland.live.yes", "[✔ Name anzeigen]"),
                "/live an", ChatFormatting.GREEN).append(Component.literal("   "))
                .append(button(Component.translatableWithFallback("grenzland.live.no", "[✘ Anonym bleiben]"),
                        "/live aus", ChatFormatting.RED)));
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.live.hint",
                "Unter 16? Frag bitte vorher deine Eltern. Ändern kannst du das jederzeit mit /live.")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static MutableComponent link(Component text, String url) {
        // URI.create throws IllegalArgumentException if the configured address is not a valid URI.
        return text.copy().withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
    }

    private static MutableComponent button(Component text, String command, ChatFormatting color) {
        return text.copy().withStyle(s -> s.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
    }

    /** {@code /live an|aus}; a null {@code show} only reports the current status. */
    public static int command(ServerPlayer player, Boolean show) {
        LiveConsent consent = get(player.level().getServer());
        // A null show only reports the stored choice and changes nothing.
        if (show == null) {
            boolean on = consent.shows(player.getUUID().toString());
            player.sendSystemMessage(Component.translatableWithFallback(on
                            ? "grenzland.live.status_on" : "grenzland.live.status_off",
                    on ? "Dein Name wird auf der Live-Karte angezeigt. Ändern: /live aus"
                            : "Du wirst auf der Live-Karte anonym gezeigt. Ändern: /live an")
                    .withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        // Records the answer as well, so onJoin stops prompting.
        consent.set(player.getUUID(), show);
        player.sendSystemMessage(Component.translatableWithFallback(show
                        ? "grenzland.live.set_on" : "grenzland.live.set_off",
                show ? "✔ Dein Name wird ab jetzt auf der Live-Karte angezeigt. Zurücknehmen: /live aus"
                        : "✔ Du wirst auf der Live-Karte nur anonym gezeigt. Ändern: /live an")
                .withStyle(ChatFormatting.GREEN));
        // Called after every change but not after a status query.
        WebBridge.forcePush();
        // Both branches return 1 as the command's success count.
        return 1;
    }
}
