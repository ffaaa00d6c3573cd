package de.selleria.grenzland.border;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selleria.grenzland.Grenzland;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Besitzrechte: pro Besitzer eine Rechte-Einstellung, in der Welt gespeichert. Ein
 * abgeschaltetes Recht ({@link Flag}) sperrt es für alle außer Besitzer, Vertrauten, Ausnahmen
 * und Admins. {@link #deny} blockiert und meldet, {@link #allowed} prüft nur.
 *
 * <p>Das Modell ist zweistufig: ein <em>Allgemein-Block</em> pro Besitzer regelt alle Gäste, ein
 * <em>Spieler-Block</em> pro Gast/Wache setzt Rechte explizit und ersetzt für diesen Spieler die
 * Allgemein-Blockade.</p>
 */
public class AreaRights extends SavedData {

    public enum Flag {
        BREAK("Blöcke abbauen & verändern",
                "Abbauen, Äxte/Hacken/Schaufeln auf Blöcken, Knochenmehl", Items.IRON_PICKAXE),
        PLACE("Blöcke bauen",
                "Blöcke, Rahmen, Rüstungsständer, Feuer, Boote und Loren setzen",
                Items.BRICKS),
        HARVEST("Ernten",
                "Reife Feldfrüchte, Kürbisse, Melonen, Beeren, Zuckerrohr", Items.WHEAT),
        CONTAINERS("Kisten & Behälter",
                "Truhen, Fässer, Öfen, Trichter, Shulkerkisten …", Items.CHEST),
        DOORS("Türen, Tore & Falltüren", "Öffnen und schließen", Items.OAK_DOOR),
        REDSTONE("Knöpfe, Hebel & Redstone",
                "Knöpfe, Hebel, Verstärker, Komparatoren, Notenblöcke, Glocken", Items.LEVER),
        BEDS("Betten",
                "Im Bett schlafen und den Wiedereinstiegspunkt setzen", Items.BED.red()),
        WORKSTATIONS("Werkbänke & Ambosse",
                "Werkbank, Amboss, Zaubertisch, Schleifstein, Steinsäge, Webstuhl …",
                Items.CRAFTING_TABLE),
        OTHER_BLOCKS("Sonstige Blöcke benutzen",
                "Alles andere zum Anklicken: Kuchen, Komposter, Blumentöpfe, Schilder, Mod-Blöcke …",
                Items.CAKE),
        BUCKETS("Eimer",
                "Wasser, Lava und andere Flüssigkeiten setzen oder aufnehmen",
                Items.WATER_BUCKET),
        ANIMALS("Tiere & Händler",
                "Füttern, Anleinen, Reiten, mit Dorfbewohnern und Goblins handeln", Items.LEAD),
        HURT_ANIMALS("Tiere angreifen",
                "Tiere und friedliche Wesen verletzen (Monster gehen immer)", Items.IRON_SWORD),
        DECOR("Rahmen & Rüstungsständer",
                "Gegenstände aus Rahmen nehmen, Rüstungsständer und Gemälde benutzen oder abbauen",
                Items.ITEM_FRAME),
        VEHICLES("Boote & Loren",
                "Einsteigen, benutzen oder abbauen", Items.MINECART);

        /** Deutscher Name – fester Fallback für die Übersetzung. */
        public final String german;
        /** Deutscher Hinweis auf die Eingrenzung – lokalisiert wie {@link #german}. */
        public final String hint;
        public final Item icon;

        Flag(String german, String hint, Item icon) {
            this.german = german;
            this.hint = hint;
            this.icon = icon;
        }

        /**
         * For example, OTHER_BLOCKS gives "other_blocks", which becomes part of
         * "grenzland.rights.flag.other_blocks".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** „grenzland.rights.flag.<key>" – die {@code german}-Texte sind der feste Fallback. */
        public Component title() {
            // Without a translation for the key, the German text is shown.
            return Component.translatableWithFallback("grenzland.rights.flag." + key(), german);
        }

        public Component description() {
            return Component.translatableWithFallback(
                    "grenzland.rights.flag." + key() + ".desc", hint);
        }
    }

    /** Die Rechte eines Besitzers: Allgemein-Blockade plus Vertraute plus Spieler-Rechte. */
    public static final class Profile {

        static final Codec<Profile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("denied", List.of())
                        .forGetter(p -> names(p.denied)),
                Codec.STRING.listOf().optionalFieldOf("trusted", List.of())
                        .forGetter(p -> List.copyOf(p.trusted)),
                Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                        .optionalFieldOf("players", Map.of())
                        .forGetter(p -> {
                            // Each encode builds a new map of name lists from the EnumSets.
                            Map<String, List<String>> players = new HashMap<>();
                            p.players.forEach((id, allowed) -> players.put(id, names(allowed)));
                            return players;
                        })
        ).apply(i, (denied, trusted, players) -> new Profile(denied, trusted, players)));

        /** Allgemein-Blockade: diese Rechte gehören den Gästen NICHT. */
        private final EnumSet<Flag> denied = EnumSet.noneOf(Flag.class);
        /**
         * A LinkedHashSet keeps trusted players in the order they were added, both in trusted()
         * and when saved.
         */
        private final Set<String> trusted = new LinkedHashSet<>();
        /** Spieler-Blöcke: eigene erlaubte Rechte je Gast/Wache (überschreiben die Blockade). */
        private final Map<String, EnumSet<Flag>> players = new HashMap<>();

        Profile() {
        }

        private Profile(List<String> denied, List<String> trusted,
                        Map<String, List<String>> players) {
            this.denied.addAll(flags(denied));
            this.trusted.addAll(trusted);
            // Unbekannte Flag-Namen fallen still weg.
            players.forEach((id, allowed) -> this.players.put(id, flags(allowed)));
        }

        private static EnumSet<Flag> flags(List<String> names) {
            EnumSet<Flag> result = EnumSet.noneOf(Flag.class);
            for (String name : names) {
                try {
                    // Stored names are matched against the constant names, not key(). Renaming a
                    // constant silently drops that right from saved data.
                    result.add(Flag.valueOf(name));
                } catch (IllegalArgumentException ignored) {
                    // unbekannter Name wird übersprungen
                }
            }
            return result;
        }

        private static List<String> names(Set<Flag> flags) {
            return flags.stream().map(Flag::name).toList();
        }

        /** Ist das Recht für alle Gäste frei (nicht blockiert)? */
        public boolean allowsEveryone(Flag flag) {
            return !denied.contains(flag);
        }

        public boolean trusts(UUID player) {
            return trusted.contains(player.toString());
        }

        public List<String> trusted() {
            return List.copyOf(trusted);
        }

        /** Hat ein Gast oder eine Wache Sonderrechte (eigenen Block)? */
        public boolean hasOwnRights(UUID player) {
            return players.containsKey(player.toString());
        }

        /**
         * Darf der Spieler? Vertraute immer; sonst der Spieler-Block (wenn vorhanden), sonst die
         * Allgemein-Blockade.
         */
        public boolean allows(UUID player, Flag flag) {
            // Trust is checked first, so not even an empty player block restricts a trusted
            // player.
            if (trusts(player)) {
                return true;
            }
            EnumSet<Flag> own = players.get(player.toString());
            // A player block replaces the general block completely. A flag blocked for all guests
            // is allowed if it is in the block, and a flag open to all guests is denied if it is
            // missing.
            return own != null ? own.contains(flag) : allowsEveryone(flag);
        }

        /** Keine Blockade, keine Vertrauten, keine Spieler-Rechte: der Eintrag ist überflüssig. */
        boolean isDefault() {
            // Profiles for which this holds are removed by cleanup after the setters that call it.
            return denied.isEmpty() && trusted.isEmpty() && players.isEmpty();
        }
    }

    /** Profile aller Besitzer: owner (UUID) → Profil. */
    public static final Codec<AreaRights> CODEC = Codec
            .unboundedMap(Codec.STRING, Profile.CODEC)
            .xmap(AreaRights::new, r -> r.profiles)
            .fieldOf("owners")
            .codec();

    public static final SavedDataType<AreaRights> TYPE = new SavedDataType<>(
            Grenzland.id("rechte"),
            AreaRights::new,
            CODEC,
            DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES
    );

    /** Das Standard-Profil: nichts blockiert, keine Vertrauten, keine Spieler-Rechte. */
    private static final Profile OPEN = new Profile();

    /**
     * Keys are owner UUIDs in string form.
     */
    private final Map<String, Profile> profiles;

    public AreaRights() {
        this(Map.of());
    }

    private AreaRights(Map<String, Profile> profiles) {
        // Copied into a HashMap because both Map.of() and a decoded map may be immutable, while
        // the setters change this map.
        this.profiles = new HashMap<>(profiles);
    }

    public static AreaRights get(MinecraftServer server) {
        // Stored in the overworld's data storage, so all dimensions share one set of rights per
        // owner.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Profile profile(UUID owner) {
        // Owners without an entry share the single OPEN instance. It is never stored in the map,
        // so editable never hands it out for changes.
        return profiles.getOrDefault(owner.toString(), OPEN);
    }

    private Profile editable(UUID owner) {
        return profiles.computeIfAbsent(owner.toString(), k -> new Profile());
    }

    public void setAllowed(UUID owner, Flag flag, boolean allowed) {
        Profile profile = editable(owner);
        // add and remove report whether the set changed, so repeating the current value neither
        // runs cleanup nor marks the data dirty.
        if (allowed ? profile.denied.remove(flag) : profile.denied.add(flag)) {
            cleanup(owner);
            setDirty();
        }
    }

    /** Schaltet alles frei oder sperrt alles für alle Gäste. */
    public void setAll(UUID owner, boolean allowed) {
        Profile profile = editable(owner);
        if (allowed) {
            profile.denied.clear();
        } else {
            profile.denied.addAll(java.util.EnumSet.allOf(Flag.class));
        }
        // Unlike the other setters, this always marks the data dirty, even when nothing changed.
        cleanup(owner);
        setDirty();
    }

    public void setTrusted(UUID owner, UUID player, boolean trusted) {
        Profile profile = editable(owner);
        if (trusted ? profile.trusted.add(player.toString())
                : profile.trusted.remove(player.toString())) {
            cleanup(owner);
            setDirty();
        }
    }

    /** Ein Spieler-Recht setzen. */
    public void setPlayerAllowed(UUID owner, UUID player, Flag flag, boolean allowed) {
        Profile profile = editable(owner);
        // Ein neuer Spieler-Block startet mit den Rechten, die die Allgemein-Blockade den Gästen lässt.
        EnumSet<Flag> own = profile.players.computeIfAbsent(player.toString(), k -> {
            EnumSet<Flag> copy = EnumSet.allOf(Flag.class);
            copy.removeAll(profile.denied);
            return copy;
        });
        if (allowed) {
            own.add(flag);
        } else {
            own.remove(flag);
        }
        // No cleanup here, because the player block just created or changed keeps the profile from
        // being default, even when the block is empty.
        setDirty();
    }

    /** Setzt alle Sonderrechte eines Gastes bzw. einer Wache auf einmal. */
    public void setPlayerAll(UUID owner, UUID player, boolean allowed) {
        // This replaces any existing block. An empty set denies every flag whatever the general
        // block says, unlike resetPlayer, which falls back to the general block.
        editable(owner).players.put(player.toString(),
                allowed ? EnumSet.allOf(Flag.class) : EnumSet.noneOf(Flag.class));
        setDirty();
    }

    /** Verwirft die Sonderrechte eines Gastes bzw. einer Wache → wieder die Allgemein-Blockade. */
    public void resetPlayer(UUID owner, UUID player) {
        Profile profile = profiles.get(owner.toString());
        // Uses get rather than editable, so resetting a player of an owner without a profile
        // creates no empty entry.
        if (profile != null && profile.players.remove(player.toString()) != null) {
            cleanup(owner);
            setDirty();
        }
    }

    /** Entfernt das Profil eines Besitzers, wenn es nur noch Standardwerte enthält. */
    private void cleanup(UUID owner) {
        Profile profile = profiles.get(owner.toString());
        if (profile != null && profile.isDefault()) {
            profiles.remove(owner.toString());
        }
    }

    /** Darf der Spieler? Ausnahmen, Admins, herrenloses Land, Besitzer → ja; sonst das Profil. */
    public static boolean allowed(ServerLevel level, ServerPlayer player, BlockPos pos, Flag flag) {
        // Exempt players and ops pass before any owner lookup, even on land owned by others.
        if (BorderEnforcer.isExempt(player) || isOp(player)) {
            return true;
        }
        String owner = ownerAt(level, pos);
        // A null owner means unowned land, which is open to everyone.
        if (owner == null || owner.equals(player.getUUID().toString())) {
            return true;
        }
        Profile profile;
        try {
            // An owner string that is not a UUID makes fromString throw, and the action is then
            // allowed.
            profile = get(level.getServer()).profile(UUID.fromString(owner));
        } catch (IllegalArgumentException ignored) {
            return true; // Besitzer ohne gültige UUID
        }
        return profile.allows(player.getUUID(), flag);
    }

    /**
     * Blockiert die Aktion und meldet das in der Leiste, wenn der Spieler laut Besitzer
     * hier nichts darf. Rückgabe: {@code true} = blockiert.
     */
    public static boolean deny(ServerLevel level, ServerPlayer player, BlockPos pos, Flag flag) {
        if (allowed(level, player, pos, flag)) {
            return false;
        }
        String owner = ownerAt(level, pos);
        String name = owner == null ? "?"
                : GrenzlandState.get(level.getServer()).playerName(owner);
        player.sendOverlayMessage(Component.translatableWithFallback("grenzland.rights.denied",
                "🔒 Gebiet von %s: „%s“ ist hier nicht erlaubt", name, flag.title())
                .withStyle(ChatFormatting.RED));
        return true;
    }

    /** Die UUID des Besitzers am Block, oder {@code null} wenn es niemandem gehört. */
    static String ownerAt(ServerLevel level, BlockPos pos) {
        DimBorder border = BorderManager.get(level);
        // Ownership is looked up by x and z only, so a claim covers the whole column at every
        // height.
        return border == null ? null : border.owner(DimBorder.key(pos.getX(), pos.getZ()));
    }

    private static boolean isOp(ServerPlayer player) {
        return player.level().getServer().getPlayerList().isOp(player.nameAndId());
    }

    // ---------- Spielerliste für den Rechte-Bildschirm ----------

    /** Alle bekannten, nicht gesperrten Spieler außer {@code except}, nach Namen sortiert. */
    public static List<Map.Entry<UUID, String>> knownPlayers(MinecraftServer server, UUID except) {
        Map<UUID, String> known = new HashMap<>();
        GrenzlandState.get(server).playerNames().forEach((id, name) -> {
            try {
                known.put(UUID.fromString(id), name);
            } catch (IllegalArgumentException ignored) {
                // Namenseinträge ohne UUID fallen still weg.
            }
        });
        // Online players are added after the stored names, so their current name overwrites an
        // older stored one.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            known.put(online.getUUID(), online.getName().getString());
        }
        // Removed after merging, so the excluded player is left out even while online.
        known.remove(except);

        // Gebannte Spieler werden ausgelassen.
        UserBanList bans = server.getPlayerList().getBans();
        List<Map.Entry<UUID, String>> result = new ArrayList<>();
        known.forEach((id, name) -> {
            if (!bans.isBanned(new NameAndId(id, name))) {
                result.add(java.util.Map.entry(id, name));
            }
        });
        // Sorted by name ignoring case.
        result.sort(java.util.Map.Entry.<UUID, String>comparingByValue(
                String.CASE_INSENSITIVE_ORDER));
        return result;
    }
}
