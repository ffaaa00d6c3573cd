/*
 * Holds the client's copy of the synced border columns and start areas for each dimension, keyed
 * by dimension id string, along with the render switch and the start radius. Each mutator raises a
 * version counter and then runs the registered listeners synchronously; BorderRenderer polls the
 * counter, while map overlays subscribe as listeners.
 */
package de.selleria.grenzland.client;

import de.selleria.grenzland.network.StartAreasPayload;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Clientseitiger Spiegel: grenznahe Kacheln, Startgebiete und die Sichtbarkeitsentscheidung. */
public final class ClientBorders {
    private static final Map<String, LongOpenHashSet> BORDERS = new HashMap<>();
    private static final Map<String, List<StartAreasPayload.Home>> START_AREAS = new HashMap<>();
    /**
     * One radius for all dimensions, overwritten by each start-area update; it is 2 until the
     * first update arrives.
     */
    private static int startRadius = 2;
    private static final List<Runnable> LISTENERS = new ArrayList<>();
    private static int version;
    /**
     * Taken from the most recent border update, whatever its dimension.
     */
    private static boolean renderEnabled;

    private ClientBorders() {
    }

    public static void update(String dimension, LongOpenHashSet columns, boolean clientRender) {
        // Replaces the dimension's set with the received object; readers notice the change through
        // version, not by comparing sets.
        BORDERS.put(dimension, columns);
        renderEnabled = clientRender;
        changed();
    }

    public static void updateStartAreas(String dimension, int radius, List<StartAreasPayload.Home> homes) {
        // List.copyOf keeps a fixed copy, so later changes to the passed list are not seen.
        START_AREAS.put(dimension, List.copyOf(homes));
        startRadius = radius;
        changed();
    }

    public static Map<String, List<StartAreasPayload.Home>> startAreas() {
        return Collections.unmodifiableMap(START_AREAS);
    }

    public static int startRadius() {
        return startRadius;
    }

    public static boolean renderEnabled() {
        return renderEnabled;
    }

    public static void clear() {
        BORDERS.clear();
        START_AREAS.clear();
        renderEnabled = false;
        changed();
    }

    public static LongOpenHashSet get(String dimension) {
        return BORDERS.get(dimension);
    }

    /** Für Kompatibilitäts-Plugins: alle grenznahen Grenzkacheln je Dimension. */
    public static java.util.Map<String, LongOpenHashSet> all() {
        // The map cannot be changed through this view, but the sets inside it are the live ones.
        return Collections.unmodifiableMap(BORDERS);
    }

    public static int version() {
        return version;
    }

    /** Wird nach jeder Änderung der Grenzen oder Startgebiete aufgerufen. */
    public static void onChange(Runnable listener) {
        LISTENERS.add(listener);
    }

    private static void changed() {
        // The version is raised before the listeners run, so a listener that reads it already sees
        // the new value.
        version++;
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }
}
