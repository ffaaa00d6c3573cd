/*
 * Keeps, in overworld saved data, which players let their name show on the live map and which have
 * answered the join prompt, both as UUID strings. onJoin repeats the prompt until set records an
 * answer, and command reads or changes the choice and then pushes it to the web view. publicId and
 * publicName give the form a player is published under, derived from an HMAC whose key is made on
 * first use and saved with the rest.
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
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
 * Whether a player's name appears on the live map. Players who have not chosen to show their name
 * are published under a public id, an HMAC of their UUID under a secret that stays on the server,
 * so the UUID cannot be recomputed from it. The id is not saved, only the secret is.
 */
public class LiveConsent extends SavedData {
    /**
     * The sets are written as lists and read back into sets, so duplicates collapse. A missing
     * field reads as empty, and an empty secret makes hmac create a new one.
     */
    public static final Codec<LiveConsent> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    Codec.STRING.listOf().optionalFieldOf("shown", List.of()).forGetter(c -> List.copyOf(c.shown)),
                    Codec.STRING.listOf().optionalFieldOf("answered", List.of()).forGetter(c -> List.copyOf(c.answered)),
                    Codec.STRING.optionalFieldOf("secret", "").forGetter(c -> c.secret))
                    .apply(instance, (shown, answered, secret) -> new LiveConsent(shown, answered, secret)));

    /**
     * When nothing is stored under this id yet, the no-argument constructor supplies an empty
     * instance.
     */
    public static final SavedDataType<LiveConsent> TYPE = new SavedDataType<>(Grenzland.id("live_zustimmung"),
            LiveConsent::new, CODEC, DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES);

    /**
     * UUID strings of players whose name appears on the map.
     */
    private final Set<String> shown;
    /** Players who have already answered; the join message is not shown to them again. */
    private final Set<String> answered;
    /** Never leaves the server, the public ids are an HMAC under it. */
    private String secret;

    public LiveConsent() {
        this(List.of(), List.of(), "");
    }

    private LiveConsent(List<String> shown, List<String> answered, String secret) {
        // Copied into mutable sets, because the codec can hand over immutable lists such as the
        // List.of() defaults.
        this.shown = new HashSet<>(shown);
        this.answered = new HashSet<>(answered);
        this.secret = secret;
    }

    public static LiveConsent get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean shows(String uuid) {
        return shown.contains(uuid);
    }

    public boolean answered(UUID player) {
        return answered.contains(player.toString());
    }

    /** Take a player off the live map and ask them about it again. Returns what was set before: name shown, already asked. */
    public boolean[] forget(UUID player) {
        // Each remove reports whether the id was present, e.g. {true, true} for a player who had
        // chosen to show their name. The data is marked dirty even when both are false.
        boolean[] old = {shown.remove(player.toString()), answered.remove(player.toString())};
        setDirty();
        return old;
    }

    public void set(UUID player, boolean show) {
        String id = player.toString();
        // add and remove report whether the set changed, so repeating the same choice leaves
        // changed false.
        boolean changed = show ? shown.add(id) : shown.remove(id);
        // answered.add is evaluated first, so the first answer always records the player as
        // answered. A later answer only dirties the data when shown changed.
        if (answered.add(id) || changed) {
            setDirty();
        }
    }

    /** Public ids are stable, so each is computed once per player. */
    private final Map<String, String> idCache = new ConcurrentHashMap<>();

    /** The id published in place of the UUID. Players who show their name keep their UUID. */
    public String publicId(String uuid) {
        if (shows(uuid)) {
            return uuid; // The name goes public, so the UUID can too.
        }
        // The cache is not saved. After a restart the id is recomputed from the saved secret and
        // comes out the same.
        String cached = idCache.get(uuid);
        if (cached != null) {
            return cached;
        }
        // HMAC-SHA256 gives 32 bytes, of which only the first 16 are formatted below.
        byte[] h = hmac(uuid);
        // Shaped like a version 4 UUID.
        h[6] = (byte) ((h[6] & 0x0F) | 0x40);
        // Byte 8 keeps its low six bits and gets 10 in its top two, the RFC 4122 variant; byte 6
        // above gets version nibble 4.
        h[8] = (byte) ((h[8] & 0x3F) | 0x80);
        String hex = HexFormat.of().formatHex(h, 0, 16);
        // Inserts hyphens into the 32 hex digits in the 8-4-4-4-12 grouping.
        String id = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32);
        // The entry stays cached even if the player later shows their name, because shows is
        // checked before the cache.
        idCache.put(uuid, id);
        return id;
    }

    /** Anonymous players get a stable name taken from their public id. */
    public String publicName(String uuid, String name) {
        // Takes the first four hex digits in upper case, so an id starting 3f9a gives "Anonym
        // 3F9A".
        return shows(uuid) ? name : "Anonym " + publicId(uuid).substring(0, 4).toUpperCase(Locale.ROOT);
    }

    /** The secret is generated on first use. */
    private byte[] hmac(String uuid) {
        // With no secret yet, 32 random bytes are drawn and kept as 64 hex digits. setDirty gets
        // the new key saved, so public ids stay the same across restarts.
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
            // Checked crypto exceptions are rethrown unchecked, so callers declare none.
            throw new IllegalStateException(e);
        }
    }

    /** Asks players who have not answered yet whether their name may appear on the live map. */
    public static void onJoin(ServerPlayer player) {
        // Answering happens only through set, so a player who has not answered sees the prompt on
        // every join.
        if (get(player.level().getServer()).answered(player.getUUID())) {
            return;
        }
        String site = GrenzlandConfig.get().webUrl.isBlank() ? "https://livemap.example"
                : GrenzlandConfig.get().webUrl.replaceAll("/+$", "");
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.live.welcome",
                "Willkommen bei Grenzland!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.live.rules",
                "Auf dem Server gelten unsere Regeln: %s · %s",
                link(Component.translatableWithFallback("grenzland.live.terms", "Nutzungsbedingungen"), site + "/nutzungsbedingungen"),
                link(Component.translatableWithFallback("grenzland.live.privacy", "Datenschutz"), site + "/datenschutz"))
                .withStyle(ChatFormatting.GRAY));
        // The displayed address drops an http or https scheme and appends the configured page.
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.live.question",
                "Soll dein Name auf der Live-Karte (%s) erscheinen? "
                        + "Sonst wirst du dort nur anonym gezeigt.",
                site.replaceFirst("^https?://", "") + GrenzlandConfig.get().page())
                .withStyle(ChatFormatting.YELLOW));
        // Two buttons on one line, three spaces apart, each running its /live command when
        // clicked.
        player.sendSystemMessage(button(Component.translatableWithFallback("grenzland.live.yes", "[✔ Name anzeigen]"),
                "/live an", ChatFormatting.GREEN)
                .append(Component.literal("   "))
                .append(button(Component.translatableWithFallback("grenzland.live.no", "[✘ Anonym bleiben]"),
                        "/live aus", ChatFormatting.RED)));
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.live.hint",
                "Unter 16? Frag bitte vorher deine Eltern. Ändern kannst du das jederzeit mit /live.")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static MutableComponent link(Component text, String url) {
        // URI.create throws on a malformed address, so the configured URL must form a valid URI.
        return text.copy().withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
    }

    private static MutableComponent button(Component text, String command, ChatFormatting color) {
        return text.copy().withStyle(s -> s.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
    }

    /** {@code null} only reports the current setting. */
    public static int command(ServerPlayer player, Boolean show) {
        LiveConsent consent = get(player.level().getServer());
        // With a null choice the player only gets a report; nothing is stored or pushed.
        if (show == null) {
            boolean on = consent.shows(player.getUUID().toString());
            player.sendSystemMessage(Component.translatableWithFallback(
                    on ? "grenzland.live.status_on" : "grenzland.live.status_off",
                    on ? "Dein Name wird auf der Live-Karte angezeigt. Ändern: /live aus"
                            : "Du wirst auf der Live-Karte anonym gezeigt. Ändern: /live an")
                    .withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        // Also marks the player as answered, which stops the join prompt.
        consent.set(player.getUUID(), show);
        player.sendSystemMessage(Component.translatableWithFallback(
                show ? "grenzland.live.set_on" : "grenzland.live.set_off",
                show ? "✔ Dein Name wird ab jetzt auf der Live-Karte angezeigt. Zurücknehmen: /live aus"
                        : "✔ Du wirst auf der Live-Karte nur anonym gezeigt. Ändern: /live an")
                .withStyle(ChatFormatting.GREEN));
        WebBridge.forcePush(); // Publish the change right away.
        return 1;
    }
}
