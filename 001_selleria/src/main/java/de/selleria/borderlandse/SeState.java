/*
 * Keeps the server-wide SE data in one SavedData object stored with the overworld, so it is saved
 * and loaded with the world through CODEC. get fetches or creates it, and every mutator edits the
 * mutable collections and marks the data dirty so the next save writes it. Streamers and team
 * memberships are linked by streamer ID: removing a streamer drops its members, and teamOfOwner
 * resolves a streamer key or a player UUID to that ID. Only streamer and team changes also bump an
 * in-memory version counter.
 */
package de.selleria.borderlandse;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** SE-Zustand als SavedData: Streamer-Register, Team-Mitgliedschaften, vergebene Admins, Anträge,
 *  Buch- und Nether-Marker sowie Event-Zähler. */
public class SeState extends SavedData {
    /** Ein Streamer: ID, Name, Anzeigefarbe, optionale Spieler-UUID, Position und Zeitpunkt des Hinzufügens. */
    public record Streamer(String id, String name, String color, Optional<String> uuid,
                           int x, int y, int z, long added) {
        /**
         * A missing uuid decodes as empty and a missing added as 0, so entries saved without these
         * fields still load.
         */
        public static final Codec<Streamer> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Streamer::id),
                Codec.STRING.fieldOf("name").forGetter(Streamer::name),
                Codec.STRING.fieldOf("color").forGetter(Streamer::color),
                Codec.STRING.optionalFieldOf("uuid").forGetter(Streamer::uuid),
                Codec.INT.fieldOf("x").forGetter(Streamer::x),
                Codec.INT.fieldOf("y").forGetter(Streamer::y),
                Codec.INT.fieldOf("z").forGetter(Streamer::z),
                Codec.LONG.optionalFieldOf("added", 0L).forGetter(Streamer::added))
                .apply(i, Streamer::new));

        /** Besitzer-Schlüssel: die UUID, falls gesetzt, sonst "streamer:" plus ID. */
        public String ownerKey() {
            // Example: with no UUID and ID "alice" the key is "streamer:alice", which teamOfOwner
            // maps back to "alice".
            return uuid.orElse("streamer:" + id);
        }

        public Streamer withUuid(String u) {
            // Records are immutable, so a changed copy only takes effect once it is stored again
            // with putStreamer, which replaces by ID.
            return new Streamer(id, name, color, Optional.of(u), x, y, z, added);
        }

        public Streamer withColor(String c) {
            return new Streamer(id, name, c, uuid, x, y, z, added);
        }
    }

    /** Ein /antrag. */
    public record Antrag(int nr, String from, String fromUuid, String text, long time, boolean done) {
        /**
         * done defaults to false when absent. All other fields are required, so an entry missing
         * one of them fails to decode.
         */
        public static final Codec<Antrag> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("nr").forGetter(Antrag::nr),
                Codec.STRING.fieldOf("from").forGetter(Antrag::from),
                Codec.STRING.fieldOf("from_uuid").forGetter(Antrag::fromUuid),
                Codec.STRING.fieldOf("text").forGetter(Antrag::text),
                Codec.LONG.fieldOf("time").forGetter(Antrag::time),
                Codec.BOOL.optionalFieldOf("done", false).forGetter(Antrag::done))
                .apply(i, Antrag::new));
    }

    /**
     * The sets are written as lists via List.copyOf because the list codecs need a List, so their
     * order in the file follows set iteration. Every field is optional with an empty or zero
     * default, so a partial file still decodes. version is not encoded, so it starts at 0 on every
     * load.
     */
    public static final Codec<SeState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Streamer.CODEC.listOf().optionalFieldOf("streamers", List.of()).forGetter(s -> s.streamers),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("teams", Map.of()).forGetter(s -> s.teams),
            Codec.STRING.listOf().optionalFieldOf("admins", List.of()).forGetter(s -> List.copyOf(s.admins)),
            Antrag.CODEC.listOf().optionalFieldOf("antraege", List.of()).forGetter(s -> s.antraege),
            Codec.STRING.listOf().optionalFieldOf("books_given", List.of()).forGetter(s -> List.copyOf(s.booksGiven)),
            Codec.STRING.listOf().optionalFieldOf("nether_greeted", List.of()).forGetter(s -> List.copyOf(s.netherGreeted)),
            Codec.LONG.optionalFieldOf("nether_open_at", 0L).forGetter(s -> s.netherOpenAt),
            Codec.BOOL.optionalFieldOf("nether_opened", false).forGetter(s -> s.netherOpened),
            Codec.INT.optionalFieldOf("monster_night", 0).forGetter(s -> s.monsterNight),
            Codec.LONG.optionalFieldOf("event_seconds", 0L).forGetter(s -> s.eventSeconds),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("event_counts", Map.of())
                    .forGetter(s -> s.eventCounts))
            .apply(i, SeState::new));

    /**
     * The no-arg constructor supplies the empty state used when nothing has been saved yet.
     */
    public static final SavedDataType<SeState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("borderland_se", "state"),
            SeState::new, CODEC, DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES);

    private final List<Streamer> streamers;
    /** Team-Mitgliedschaften: Spieler-UUID → Streamer-ID. */
    private final Map<String, String> teams;
    /**
     * UUID strings of players recorded as granted admins.
     */
    private final Set<String> admins;
    private final List<Antrag> antraege;
    private final Set<String> booksGiven;
    private final Set<String> netherGreeted;
    private long netherOpenAt;
    private boolean netherOpened;
    private int monsterNight;
    /** Event-Spielzeit in Sekunden. */
    private long eventSeconds;
    /** Zähler pro Event-Typ. */
    private final Map<String, Integer> eventCounts;
    /**
     * Counts calls to changed() and is never saved.
     */
    private int version;

    public SeState() {
        this(List.of(), Map.of(), List.of(), List.of(), List.of(), List.of(), 0L, false, 0, 0L, Map.of());
    }

    private SeState(List<Streamer> streamers, Map<String, String> teams, List<String> admins, List<Antrag> antraege,
                    List<String> booksGiven, List<String> netherGreeted, long netherOpenAt,
                    boolean netherOpened, int monsterNight, long eventSeconds, Map<String, Integer> eventCounts) {
        // Copying is needed because the codec defaults and the no-arg constructor pass immutable
        // List.of and Map.of, which the mutators could not change.
        this.streamers = new ArrayList<>(streamers);
        this.teams = new HashMap<>(teams);
        this.admins = new HashSet<>(admins);
        this.antraege = new ArrayList<>(antraege);
        this.booksGiven = new HashSet<>(booksGiven);
        this.netherGreeted = new HashSet<>(netherGreeted);
        this.netherOpenAt = netherOpenAt;
        this.netherOpened = netherOpened;
        this.monsterNight = monsterNight;
        this.eventSeconds = eventSeconds;
        this.eventCounts = new HashMap<>(eventCounts);
    }

    public static SeState get(MinecraftServer server) {
        // Created on the first call if absent, then kept in the overworld's data storage.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public int version() {
        return version;
    }

    private void changed() {
        // Runs only for streamer and team changes. The marker, Antrag and counter setters call
        // setDirty alone.
        version++;
        setDirty();
    }

    // -- Streamer --

    public List<Streamer> streamers() {
        // Callers get a snapshot, so edits must go through putStreamer and removeStreamer.
        return List.copyOf(streamers);
    }

    public static String idOf(String name) {
        // Example: " Alice " becomes "alice". Locale.ROOT keeps the lower-casing independent of
        // the server locale.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    public Streamer streamer(String idOrName) {
        // The argument is normalized first, so it matches only stored IDs that are already trimmed
        // and lower-case.
        String id = idOf(idOrName);
        for (Streamer s : streamers) {
            if (s.id().equals(id)) return s;
        }
        return null;
    }

    public Streamer streamerByUuid(String uuid) {
        for (Streamer s : streamers) {
            if (s.uuid().isPresent() && s.uuid().get().equals(uuid)) return s;
        }
        return null;
    }

    public void putStreamer(Streamer s) {
        // Removing by ID first keeps IDs unique. The new entry always goes to the end, so an
        // update moves the streamer to the last place.
        streamers.removeIf(x -> x.id().equals(s.id()));
        streamers.add(s);
        changed();
    }

    public boolean removeStreamer(String id) {
        // Mit dem Streamer verschwindet auch jede Team-Mitgliedschaft bei ihm.
        boolean removed = streamers.removeIf(s -> s.id().equals(id));
        if (removed) {
            // values() is a live view of the map, so removeIf deletes every membership pointing at
            // this streamer.
            teams.values().removeIf(id::equals);
            changed();
        }
        return removed;
    }

    // -- Team-Mitgliedschaften --

    /** Team eines Spielers: Streamer-ID. */
    public String team(String playerUuid) {
        return teams.get(playerUuid);
    }

    public void setTeam(UUID player, String streamerId) {
        if (streamerId == null) {
            if (teams.remove(player.toString()) != null) changed();
        } else if (!streamerId.equals(teams.put(player.toString(), streamerId))) {
            changed();
        }
    }

    /** Team zu einem Besitzer-Schlüssel: Streamer-Marke ("streamer:" plus ID) oder Spieler-UUID. */
    public String teamOfOwner(String owner) {
        if (owner == null) return null;
        // "streamer:" has 9 characters, so "streamer:alice" yields "alice". Any other key is
        // looked up as a player UUID.
        if (owner.startsWith("streamer:")) return owner.substring(9);
        return teams.get(owner);
    }

    public Map<String, String> teams() {
        return Map.copyOf(teams);
    }

    /** Ob der Spieler als vergebener Admin vermerkt ist. */
    public boolean isGrantedAdmin(UUID p) {
        return admins.contains(p.toString());
    }

    public void setGrantedAdmin(UUID p, boolean granted) {
        // add and remove report whether the set changed, so repeating the same value does not mark
        // the data dirty.
        if (granted ? admins.add(p.toString()) : admins.remove(p.toString())) setDirty();
    }

    public Set<String> grantedAdmins() {
        return Set.copyOf(admins);
    }

    // -- /antrag --

    public Antrag addAntrag(String from, UUID fromUuid, String text) {
        // Numbers continue from the highest kept entry: with entries 1 to 3 the next is 4, and an
        // empty list starts at 1. Trimming removes only older, lower numbers, so the maximum keeps
        // growing.
        int nr = antraege.stream().mapToInt(Antrag::nr).max().orElse(0) + 1;
        Antrag a = new Antrag(nr, from, fromUuid.toString(), text, System.currentTimeMillis(), false);
        antraege.add(a);
        while (antraege.size() > 200) antraege.removeFirst(); // nur die letzten 200 behalten
        setDirty();
        return a;
    }

    public List<Antrag> antraege() {
        return List.copyOf(antraege);
    }

    public boolean markDone(int nr) {
        for (int i = 0; i < antraege.size(); i++) {
            Antrag a = antraege.get(i);
            // Only a matching entry that is not yet done is replaced by a done copy. A missing
            // number or one already done returns false without marking the data dirty.
            if (a.nr() == nr && !a.done()) {
                antraege.set(i, new Antrag(a.nr(), a.from(), a.fromUuid(), a.text(), a.time(), true));
                setDirty();
                return true;
            }
        }
        return false;
    }

    // -- übrige Marker --

    public boolean bookGiven(String key) {
        return booksGiven.contains(key);
    }

    public void setBookGiven(String key) {
        if (booksGiven.add(key)) setDirty();
    }

    public boolean netherGreeted(UUID p) {
        return netherGreeted.contains(p.toString());
    }

    public void setNetherGreeted(UUID p) {
        if (netherGreeted.add(p.toString())) setDirty();
    }

    public long netherOpenAt() {
        return netherOpenAt;
    }

    public void setNetherOpenAt(long ms) {
        // These setters mark the data dirty even when the value is unchanged.
        this.netherOpenAt = ms;
        setDirty();
    }

    public boolean netherOpened() {
        return netherOpened;
    }

    public void setNetherOpened(boolean opened) {
        this.netherOpened = opened;
        setDirty();
    }

    public int monsterNight() {
        return monsterNight;
    }

    public void setMonsterNight(int days) {
        this.monsterNight = days;
        setDirty();
    }

    public long eventSeconds() {
        return eventSeconds;
    }

    public void setEventSeconds(long seconds) {
        this.eventSeconds = seconds;
        setDirty();
    }

    public void countEvent(String type) {
        // merge starts an unseen type at 1 and adds 1 otherwise.
        eventCounts.merge(type, 1, Integer::sum);
        setDirty();
    }

    public Map<String, Integer> eventCounts() {
        // Returns an unmodifiable copy, so callers cannot change the stored counts.
        return Map.copyOf(eventCounts);
    }
}
