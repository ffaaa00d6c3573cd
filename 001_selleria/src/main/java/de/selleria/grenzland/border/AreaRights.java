/*
 * Decides whether a player may perform a given action on a cell owned by someone else, and stores
 * each owner's settings for that decision as world saved data. The data is a map from owner UUID
 * string to Profile, which holds owner-wide denied flags, trusted players, per-player allowed sets
 * and per-subdivision AreaSetting overrides. The whole map is encoded under "owners" and kept in
 * the overworld's data storage. allowed() checks in a fixed order: exempt or op, no border,
 * unowned or own cell, owner without entry, whether rights apply to the area, and finally
 * Profile.allows. Every mutator ends with setDirty so the change is saved, and most also call
 * cleanup to drop profiles that have returned to the default state.
 */
package de.selleria.grenzland.border;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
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
 * Flächenrechte: Standardmäßig darf jeder alles auf fremden Flächen.
 * Der Besitzer entzieht pro {@link Flag} allen, bestimmten Spielern
 * oder einzelnen Unterteilungen Rechte (neue Unterteilungen übernehmen
 * die Sperren des Gesamtlandes). Fehlendes Flag in den Sperren =
 * „jeder darf“. OPs, ausgenommene Spieler, der Besitzer selbst und
 * Vertraute umgehen die Rechte.
 */
public class AreaRights extends SavedData {
    /**
     * The constant name is what gets saved, so renaming a constant makes stored entries for it
     * vanish silently on load, because flags() skips unknown names.
     */
    public enum Flag {
        BREAK("Blöcke abbauen & verändern", "Abbauen, Äxte/Hacken/Schaufeln auf Blöcken, Knochenmehl", Items.IRON_PICKAXE),
        PLACE("Blöcke bauen", "Blöcke, Rahmen, Rüstungsständer, Feuer, Boote und Loren setzen", Items.BRICKS),
        HARVEST("Ernten", "Reife Feldfrüchte, Kürbisse, Melonen, Beeren, Zuckerrohr", Items.WHEAT),
        CONTAINERS("Kisten & Behälter", "Truhen, Fässer, Öfen, Trichter, Shulkerkisten …", Items.CHEST),
        DOORS("Türen, Tore & Falltüren", "Öffnen und schließen", Items.OAK_DOOR),
        REDSTONE("Knöpfe, Hebel & Redstone", "Knöpfe, Hebel, Verstärker, Komparatoren, Notenblöcke, Glocken", Items.LEVER),
        BEDS("Betten", "Im Bett schlafen und den Wiedereinstiegspunkt setzen", Items.BED.red()),
        WORKSTATIONS("Werkbänke & Ambosse", "Werkbank, Amboss, Zaubertisch, Schleifstein, Steinsäge, Webstuhl …", Items.CRAFTING_TABLE),
        OTHER_BLOCKS("Sonstige Blöcke benutzen", "Alles andere zum Anklicken: Kuchen, Komposter, Blumentöpfe, Schilder, Mod-Blöcke …", Items.CAKE),
        BUCKETS("Eimer", "Wasser, Lava und andere Flüssigkeiten setzen oder aufnehmen", Items.WATER_BUCKET),
        ANIMALS("Tiere & Händler", "Füttern, Anleinen, Reiten, mit Dorfbewohnern und Goblins handeln", Items.LEAD),
        HURT_ANIMALS("Tiere angreifen", "Tiere und friedliche Wesen verletzen (Monster gehen immer)", Items.IRON_SWORD),
        DECOR("Rahmen & Rüstungsständer", "Gegenstände aus Rahmen nehmen, Rüstungsständer und Gemälde benutzen oder abbauen",
            Items.ITEM_FRAME),
        VEHICLES("Boote & Loren", "Einsteigen, benutzen oder abbauen", Items.MINECART),
        PATHS("Trampelpfade austreten", "Beim Laufen Pfade hinterlassen (mit der Mod Trampelpfade)", Items.DIRT_PATH);

        public final String german;
        public final String hint;
        public final Item icon;

        Flag(String german, String hint, Item icon) {
            this.german = german;
            this.hint = hint;
            this.icon = icon;
        }

        /**
         * Lowercases with Locale.ROOT so the translation key does not depend on the server locale,
         * e.g. OTHER_BLOCKS gives "grenzland.rights.flag.other_blocks".
         */
        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /** Übersetzbarer Name des Rechts. */
        public net.minecraft.network.chat.Component title() {
            // The German text passed here is shown when the client has no translation for the key.
            return net.minecraft.network.chat.Component.translatableWithFallback(
                "grenzland.rights.flag." + key(), german);
        }

        /** Übersetzbare Beschreibung des Rechts. */
        public net.minecraft.network.chat.Component description() {
            return net.minecraft.network.chat.Component.translatableWithFallback(
                "grenzland.rights.flag." + key() + ".desc", hint);
        }
    }

    // unbekannte Namen werden ignoriert
    private static EnumSet<Flag> flags(List<String> names) {
        // Collects into a fresh EnumSet, so duplicates collapse and order is lost; valueOf is
        // exact and case-sensitive, so ["BREAK", "break", "FLY"] yields only {BREAK}.
        EnumSet<Flag> result = EnumSet.noneOf(Flag.class);
        for (String name : names) {
            try {
                result.add(Flag.valueOf(name));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    private static List<String> names(Set<Flag> flags) {
        // For an EnumSet this yields the names in declaration order, which keeps saved lists
        // stable.
        return flags.stream().map(Flag::name).toList();
    }

    /** Verweigerte Rechte einer Unterteilung, identifiziert durch Dimension und Anker. */
    public static final class AreaSetting {
        /**
         * A missing "denied" list decodes to an empty set, meaning everyone may do everything in
         * that subdivision.
         */
        static final Codec<AreaSetting> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("dim").forGetter(a -> a.dim),
            Codec.LONG.fieldOf("anchor").forGetter(a -> a.anchor),
            Codec.STRING.listOf().optionalFieldOf("denied", List.of()).forGetter(a -> names(a.denied))
        ).apply(i, (dim, anchor, denied) -> new AreaSetting(dim, anchor, flags(denied))));

        public final String dim;
        /**
         * The anchor is any point inside the subdivision; lookups match it through
         * DimBorder.sameArea rather than by equality.
         */
        private long anchor; // kann per moveAnchor verschoben werden
        /**
         * Stores denied flags, the opposite sense of Profile.players, which stores allowed flags.
         */
        private final EnumSet<Flag> denied;

        private AreaSetting(String dim, long anchor, EnumSet<Flag> denied) {
            this.dim = dim;
            this.anchor = anchor;
            this.denied = denied;
        }

        public boolean allowsEveryone(Flag flag) {
            return !denied.contains(flag);
        }

        public long anchor() {
            return anchor;
        }
    }

    /** Rechte eines Besitzers: verweigerte Flags für alle + Vertraute + Sonderregeln + Unterteilungen. */
    public static final class Profile {
        /**
         * Every field is optional, so an empty JSON object decodes to a default profile; the
         * players map is rebuilt with flag names on each encode.
         */
        static final Codec<Profile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("denied", List.of()).forGetter(p -> names(p.denied)),
            Codec.STRING.listOf().optionalFieldOf("trusted", List.of()).forGetter(p -> List.copyOf(p.trusted)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).optionalFieldOf("players", Map.of()).forGetter(p -> {
                Map<String, List<String>> players = new HashMap<>();
                p.players.forEach((id, allowed) -> players.put(id, names(allowed)));
                return players;
            }),
            AreaSetting.CODEC.listOf().optionalFieldOf("areas", List.of()).forGetter(p -> List.copyOf(p.areas))
        ).apply(i, (denied, trusted, players, areas) -> new Profile(denied, trusted, players, areas)));

        private final EnumSet<Flag> denied = EnumSet.noneOf(Flag.class);
        /**
         * Insertion order is kept so trusted() lists players in the order they were added.
         */
        private final Set<String> trusted = new LinkedHashSet<>(); // UUIDs mit vollem Zugriff
        /**
         * Holds allowed flags per player UUID string; an empty set means that player may do
         * nothing listed here, regardless of the owner-wide settings.
         */
        private final Map<String, EnumSet<Flag>> players = new HashMap<>(); // erlaubte Flags je Spieler
        private final List<AreaSetting> areas = new ArrayList<>();

        /**
         * Used for the shared OPEN instance and for newly created editable profiles.
         */
        Profile() {
        }

        private Profile(List<String> denied, List<String> trusted, Map<String, List<String>> players, List<AreaSetting> areas) {
            this.denied.addAll(flags(denied));
            this.trusted.addAll(trusted);
            players.forEach((id, allowed) -> this.players.put(id, flags(allowed)));
            this.areas.addAll(areas);
        }

        public boolean allowsEveryone(Flag flag) {
            return !denied.contains(flag);
        }

        public boolean trusts(UUID player) {
            return trusted.contains(player.toString());
        }

        public List<String> trusted() {
            return List.copyOf(trusted);
        }

        /** Hat dieser Spieler eigene Rechte bei diesem Besitzer? */
        public boolean hasOwnRights(UUID player) {
            return players.containsKey(player.toString());
        }

        /** Alle Spieler mit eigenen Rechten. */
        public Set<String> playersWithOwnRights() {
            return Set.copyOf(players.keySet());
        }

        public boolean allows(UUID player, Flag flag) {
            return allows(player, flag, null);
        }

        /** Vertraute dürfen alles; eigene Rechte ersetzen die Einstellung der Unterteilung bzw. des Gesamtlandes. */
        public boolean allows(UUID player, Flag flag, AreaSetting area) {
            // Trust is checked first and overrides every other setting, including a player's own
            // empty set.
            if (trusts(player)) {
                return true;
            }
            // An own entry replaces the other settings instead of merging with them: if everyone
            // is denied BREAK but the player's set contains BREAK, the player may break; if the
            // set lacks DOORS, the player may not use doors even though everyone else may.
            EnumSet<Flag> own = players.get(player.toString());
            if (own != null) {
                return own.contains(flag);
            }
            // Without a subdivision setting the owner-wide denied set decides.
            return area != null ? area.allowsEveryone(flag) : allowsEveryone(flag);
        }

        /** Einstellung der Unterteilung, zu der der Schlüssel gehört, oder null. */
        public AreaSetting areaSetting(DimBorder border, String dim, long key) {
            // Linear scan returning the first match, so with duplicate entries for one subdivision
            // only the earliest counts; prune removes the later ones.
            for (AreaSetting area : areas) {
                if (area.dim.equals(dim) && border.sameArea(area.anchor, key)) {
                    return area;
                }
            }
            return null;
        }

        public List<AreaSetting> areaSettings() {
            return List.copyOf(areas);
        }

        /** Wie viele Rechte sind an Fläche (oder Gesamtland) gesperrt? */
        public int deniedCount(AreaSetting area) {
            // A null area counts the owner-wide denied flags, which allowed() also uses when no
            // subdivision setting exists.
            return (area != null ? area.denied : denied).size();
        }

        boolean isDefault() {
            // Default profiles carry no information, so cleanup and forgetPlayer drop them to keep
            // the saved map small.
            return denied.isEmpty() && trusted.isEmpty() && players.isEmpty() && areas.isEmpty();
        }
    }

    /**
     * Decoding goes through the private constructor, which copies the map into a HashMap so later
     * edits have a mutable map to work on.
     */
    public static final Codec<AreaRights> CODEC =
        Codec.unboundedMap(Codec.STRING, Profile.CODEC).xmap(AreaRights::new, r -> r.profiles)
            .fieldOf("owners").codec();

    /**
     * New worlds get an empty instance through the no-argument constructor.
     */
    public static final SavedDataType<AreaRights> TYPE = new SavedDataType<>(
        Grenzland.id("rechte"), AreaRights::new, CODEC, DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES);

    /**
     * Returned for every owner without an entry, so it must never be changed; only editable()
     * hands out profiles that may be modified.
     */
    private static final Profile OPEN = new Profile(); // Keine Rechte = alles erlaubt
    private final Map<String, Profile> profiles;

    public AreaRights() {
        this(Map.of());
    }

    private AreaRights(Map<String, Profile> profiles) {
        this.profiles = new HashMap<>(profiles);
    }

    public static AreaRights get(MinecraftServer server) {
        // Kept in the overworld storage, so one instance covers all dimensions.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Profile profile(UUID owner) {
        // The result may be the shared OPEN profile, so callers must only read from it.
        return profiles.getOrDefault(owner.toString(), OPEN);
    }

    private Profile editable(UUID owner) {
        // Creates and stores an empty profile when needed; if the change then leaves it empty,
        // cleanup removes it again.
        return profiles.computeIfAbsent(owner.toString(), k -> new Profile());
    }

    public void setAllowed(UUID owner, Flag flag, boolean allowed) {
        Profile profile = editable(owner);
        // add and remove report whether the set changed, so allowing a flag that was never denied
        // does nothing and marks nothing dirty.
        if (allowed ? profile.denied.remove(flag) : profile.denied.add(flag)) {
            cleanup(owner);
            setDirty();
        }
    }

    /**
     * Unlike setAllowed, this always marks the data dirty, even when nothing changed.
     */
    public void setAll(UUID owner, boolean allowed) {
        Profile profile = editable(owner);
        if (allowed) {
            profile.denied.clear();
        } else {
            profile.denied.addAll(EnumSet.allOf(Flag.class));
        }
        cleanup(owner);
        setDirty();
    }

    public void setTrusted(UUID owner, UUID player, boolean trusted) {
        Profile profile = editable(owner);
        if (trusted ? profile.trusted.add(player.toString()) : profile.trusted.remove(player.toString())) {
            cleanup(owner);
            setDirty();
        }
    }

    /** Eigenes Recht für einen Spieler; der erste Eigeneintrag übernimmt alle Grundrechte. */
    public void setPlayerAllowed(UUID owner, UUID player, Flag flag, boolean allowed) {
        Profile profile = editable(owner);
        // The first own entry starts as all flags minus the owner-wide denied ones, so creating it
        // changes only the toggled flag. For example, with BREAK and PLACE denied, denying DOORS
        // yields every flag except BREAK, PLACE and DOORS. Subdivision settings are not copied,
        // and the new entry overrides them.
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
        // No cleanup is needed because the profile now holds a player entry and cannot be default.
        setDirty();
    }

    /** Setzt alle eigenen Rechte eines Spielers auf einmal. */
    public void setPlayerAll(UUID owner, UUID player, boolean allowed) {
        // Replaces any existing entry, so earlier individual choices for this player are lost.
        editable(owner).players.put(player.toString(), allowed ? EnumSet.allOf(Flag.class) : EnumSet.noneOf(Flag.class));
        setDirty();
    }

    public void resetPlayer(UUID owner, UUID player) {
        Profile profile = profiles.get(owner.toString());
        // An absent profile or player entry means there is nothing to reset, so nothing is marked
        // dirty.
        if (profile != null && profile.players.remove(player.toString()) != null) {
            cleanup(owner);
            setDirty();
        }
    }

    /**
     * A new subdivision setting is anchored at the given key and starts with a copy of the
     * owner-wide denied flags, so creating it leaves effective rights unchanged; later owner-wide
     * changes do not reach settings that already exist.
     */
    private AreaSetting editableArea(UUID owner, String dim, DimBorder border, long key) {
        Profile profile = editable(owner);
        AreaSetting area = profile.areaSetting(border, dim, key);
        if (area == null) {
            EnumSet<Flag> copy = EnumSet.noneOf(Flag.class); // übernimmt die Sperren des Gesamtlandes
            copy.addAll(profile.denied);
            area = new AreaSetting(dim, key, copy);
            profile.areas.add(area);
        }
        return area;
    }

    /** Setzt ein Recht auf einer Unterteilung. */
    public void setAreaAllowed(UUID owner, String dim, DimBorder border, long key, Flag flag, boolean allowed) {
        // No cleanup is done here because the subdivision setting just found or created keeps the
        // profile non-default.
        AreaSetting area = editableArea(owner, dim, border, key);
        if (allowed) {
            area.denied.remove(flag);
        } else {
            area.denied.add(flag);
        }
        setDirty();
    }

    public void setAreaAll(UUID owner, String dim, DimBorder border, long key, boolean allowed) {
        AreaSetting area = editableArea(owner, dim, border, key);
        if (allowed) {
            area.denied.clear();
        } else {
            area.denied.addAll(EnumSet.allOf(Flag.class));
        }
        setDirty();
    }

    /** Erbt die Unterteilung wieder vom Gesamtland. */
    public void resetArea(UUID owner, String dim, DimBorder border, long key) {
        Profile profile = profiles.get(owner.toString());
        // removeIf drops every entry matching the subdivision, including duplicates, so the
        // subdivision falls back to the owner-wide settings.
        if (profile != null && profile.areas.removeIf(a -> a.dim.equals(dim) && border.sameArea(a.anchor, key))) {
            cleanup(owner);
            setDirty();
        }
    }

    /**
     * Entfernt Unterteilungseinstellungen, deren Anker dem Besitzer nicht mehr gehört,
     * sowie doppelte Einstellungen für dieselbe Unterteilung.
     */
    public void prune(MinecraftServer server, UUID owner) {
        Profile profile = profiles.get(owner.toString());
        if (profile == null || profile.areas.isEmpty()) {
            return;
        }
        // An entry is kept only if its dimension still has a border, its anchor cell still belongs
        // to this owner, and no entry kept earlier covers the same subdivision. List order decides
        // which duplicate survives, which matches the first-match rule in areaSetting.
        GrenzlandState state = GrenzlandState.get(server);
        String id = owner.toString();
        List<AreaSetting> kept = new ArrayList<>();
        for (AreaSetting area : profile.areas) {
            DimBorder border = state.getBorder(area.dim);
            if (border != null && id.equals(border.owner(area.anchor))
                && kept.stream().noneMatch(k -> k.dim.equals(area.dim)
                && border.sameArea(k.anchor, area.anchor))) { // nur eine Einstellung pro Unterteilung
                kept.add(area);
            }
        }
        // kept is a subsequence of the original list, so an equal size means nothing was removed.
        if (kept.size() != profile.areas.size()) {
            profile.areas.clear();
            profile.areas.addAll(kept);
            cleanup(owner);
            setDirty();
        }
    }

    /** Verschiebt die Anker der Unterteilungen eines Besitzers von einem Punkt auf einen anderen. */
    void moveAnchor(UUID owner, String dim, long from, long to) {
        Profile profile = profiles.get(owner.toString());
        if (profile == null) {
            return;
        }
        for (AreaSetting area : profile.areas) {
            // This compares anchors exactly, unlike sameArea, so only entries anchored precisely
            // at from are moved, and all of them are moved.
            if (area.dim.equals(dim) && area.anchor == from) {
                area.anchor = to;
                setDirty();
            }
        }
    }

    /**
     * Entfernt die eigenen Rechteeinstellungen des Spielers sowie
     * seine Einträge in den Rechten fremder Besitzer.
     * Der Rückgabewert enthält die entfernten Daten als JSON.
     */
    public JsonObject forgetPlayer(UUID player) {
        String id = player.toString();
        JsonObject old = new JsonObject();
        // The player's own profile is removed first, so the loop below only touches other owners.
        Profile own = profiles.remove(id);
        if (own != null) {
            // The old settings go into the result only if encoding succeeds; the profile is
            // removed either way.
            Profile.CODEC.encodeStart(JsonOps.INSTANCE, own).result().ifPresent(json -> old.add("own_settings", json));
        }
        JsonArray trustedBy = new JsonArray();
        JsonArray rightsFrom = new JsonArray();
        for (Map.Entry<String, Profile> e : profiles.entrySet()) {
            // Each owner key is recorded separately for trust and for own rights, so an owner can
            // appear in both arrays.
            if (e.getValue().trusted.remove(id)) {
                trustedBy.add(e.getKey());
            }
            if (e.getValue().players.remove(id) != null) {
                rightsFrom.add(e.getKey());
            }
        }
        old.add("trusted_by", trustedBy);
        old.add("own_rights_from", rightsFrom);
        // Removing the player can leave other owners' profiles empty, so every default profile is
        // dropped, not only those just edited.
        profiles.values().removeIf(Profile::isDefault);
        setDirty();
        return old;
    }

    /** Rechteeinstellungen eines Besitzers löschen. */
    public void removeOwner(UUID owner) {
        // Only the profile is deleted; entries naming this owner in other owners' profiles stay.
        if (profiles.remove(owner.toString()) != null) {
            setDirty();
        }
    }

    /**
     * Called after changes that can empty a profile, so that owners whose settings match OPEN keep
     * no stored entry.
     */
    private void cleanup(UUID owner) {
        Profile profile = profiles.get(owner.toString());
        if (profile != null && profile.isDefault()) {
            profiles.remove(owner.toString());
        }
    }

    /**
     * Gelten Rechte für eine Fläche? Nicht in geteilten Dimensionen;
     * sonst nur für weite oder privilegierte Flächen.
     */
    public static boolean rightsApply(MinecraftServer server, String dim, DimBorder border, DimBorder.Area area,
            String owner) {
        // Shared dimensions skip all rights checks, whatever the profile holds.
        if (BorderManager.isShared(dim)) {
            return false; // geteilte Dimension: keine Rechte
        }
        // A null area never applies rights; otherwise the area must be wide or pass
        // LandSale.privileged.
        return area != null && (area.wide() || LandSale.privileged(server, dim, owner, border, area));
    }

    /** Erlaubt der Besitzer der Fläche dem Spieler diese Handlung? */
    public static boolean allowed(ServerLevel level, ServerPlayer player, BlockPos pos, Flag flag) {
        // Exempt players and ops are let through before any lookup, so they are never denied.
        if (BorderEnforcer.isExempt(player) || isOp(player)) {
            return true; // Ausgenommene und OPs dürfen alles
        }
        DimBorder border = BorderManager.get(level);
        if (border == null) {
            return true; // Kein Grenzland: nichts zu schützen
        }
        // The cell key uses only X and Z, so every height in a column has the same owner and
        // rights.
        long key = DimBorder.key(pos.getX(), pos.getZ());
        String owner = border.owner(key);
        // Unowned cells and the owner's own cells are never restricted.
        if (owner == null || owner.equals(player.getUUID().toString())) {
            return true;
        }
        Profile profile;
        try {
            // Owner strings in the border are not guaranteed to be UUIDs, so a failed parse allows
            // the action instead of throwing.
            profile = get(level.getServer()).profile(UUID.fromString(owner));
        } catch (IllegalArgumentException e) {
            return true; // Besitzer ist keine gültige UUID
        }
        // Identity comparison with OPEN finds owners without settings and skips the area lookups
        // below.
        if (profile == OPEN) {
            return true;
        }
        String dim = BorderManager.dimKey(level);
        if (!rightsApply(level.getServer(), dim, border, border.area(key), owner)) {
            return true;
        }
        // The subdivision setting for this exact cell is passed so that a subdivision override
        // takes precedence over the owner-wide settings.
        return profile.allows(player.getUUID(), flag, profile.areaSetting(border, dim, key));
    }

    /**
     * Ist die Handlung verweigert, erhält der Spieler eine Meldung und
     * das Ergebnis ist true.
     */
    public static boolean deny(ServerLevel level, ServerPlayer player, BlockPos pos, Flag flag) {
        // Returns the inverse of allowed(); callers cancel the action when this is true.
        if (allowed(level, player, pos, flag)) {
            return false;
        }
        // The owner is looked up again only to name them in the message; "?" is shown when the
        // cell has no owner.
        String owner = ownerAt(level, pos);
        String name = owner == null ? "?" : GrenzlandState.get(level.getServer()).playerName(owner);
        // The message goes to the action bar overlay, with the owner's name and the flag's
        // translated title filling the two %s slots.
        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatableWithFallback(
            "grenzland.rights2.denied", "🔒 Fläche von %s: „%s“ ist hier nicht erlaubt",
            name, flag.title()).withStyle(net.minecraft.ChatFormatting.RED));
        return true;
    }

    /** Besitzer der Zelle an dieser Position oder null. */
    static String ownerAt(ServerLevel level, BlockPos pos) {
        DimBorder border = BorderManager.get(level);
        return border == null ? null : border.owner(DimBorder.key(pos.getX(), pos.getZ()));
    }

    private static boolean isOp(ServerPlayer player) {
        // Op status comes from the server player list and is looked up by name and UUID.
        return player.level().getServer().getPlayerList().isOp(player.nameAndId());
    }

    /** Online- und bekannte Offline-Spieler ohne Bann und ohne {@code except}, nach Namen sortiert. */
    public static List<Map.Entry<UUID, String>> knownPlayers(MinecraftServer server, UUID except) {
        Map<UUID, String> known = new HashMap<>();
        // Stored names whose key is not a valid UUID are skipped.
        GrenzlandState.get(server).playerNames().forEach((id, name) -> {
            try {
                known.put(UUID.fromString(id), name);
            } catch (IllegalArgumentException ignored) {
            }
        });
        // Online players are added after the stored names, so their current name replaces a stored
        // one.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            known.put(online.getUUID(), online.getName().getString());
        }
        // Removing a null except leaves the map unchanged.
        known.remove(except);
        UserBanList bans = server.getPlayerList().getBans();
        List<Map.Entry<UUID, String>> result = new ArrayList<>();
        known.forEach((id, name) -> {
            // Ban status is checked by UUID and name together.
            if (!bans.isBanned(new NameAndId(id, name))) {
                result.add(Map.entry(id, name));
            }
        });
        // Sorting ignores case, so "anna" and "Bert" appear in alphabetical order.
        result.sort(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER));
        return result;
    }
}
