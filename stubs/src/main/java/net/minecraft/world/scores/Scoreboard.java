// Stand-in for Minecraft's Scoreboard: objectives, display slots and scores; sidebar changes are printed.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Keeps objectives by name, the objective shown in each display slot, and each objective's scores
 * per holder name; getOrCreatePlayerScore hands out a handle that writes into that shared
 * per-holder record.
 */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, Score>> scores = new HashMap<>();

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate,
                                  NumberFormat numberFormat) {
        // An existing name is silently replaced here and displayAutoUpdate is ignored, unlike
        // Minecraft, which throws IllegalArgumentException for a name already in use.
        Objective objective = new Objective(name, criteria, displayName, renderType, numberFormat);
        objectives.put(name, objective);
        return objective;
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        scores.remove(objective);
        for (DisplaySlot slot : DisplaySlot.values()) {
            if (displays.get(slot) == objective) {
                setDisplayObjective(slot, null);
            }
        }
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displays.get(slot);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        displays.put(slot, objective);
        String shown = objective == null ? "cleared" : objective.getDisplayName().getString();
        System.out.println("[server] " + slot.name().toLowerCase(Locale.ROOT) + ": " + shown);
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        Score score = scores.computeIfAbsent(objective, o -> new LinkedHashMap<>())
                .computeIfAbsent(holder.getScoreboardName(), n -> new Score());
        return new ScoreAccess() {
            @Override
            public void set(int value) {
                score.value = value;
            }

            @Override
            public void display(Component display) {
                String before = score.display == null ? null : score.display.getString();
                score.display = display;
                if (displays.get(DisplaySlot.SIDEBAR) == objective && display != null
                        && !display.getString().equals(before)) {
                    System.out.println("[server] sidebar: " + display.getString());
                }
            }

            @Override
            public void numberFormatOverride(NumberFormat format) {
                score.numberFormat = format;
            }
        };
    }

    private static final class Score {
        int value;
        Component display;
        NumberFormat numberFormat;
    }
}
