// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has done.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Progress keeps only the names of completed criteria, with no time each was obtained, unlike
 * Minecraft's per-criterion progress.
 */
public class AdvancementProgress {
    private AdvancementRequirements requirements = new AdvancementRequirements(List.of());
    private final Set<String> done = new LinkedHashSet<>();

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        done.retainAll(requirements.names());
    }

    public boolean isDone() {
        return requirements.test(done::contains);
    }

    public boolean grantProgress(String criterion) {
        return requirements.names().contains(criterion) && done.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return done.remove(criterion);
    }

    public Iterable<String> getCompletedCriteria() {
        return List.copyOf(done);
    }

    public Iterable<String> getRemainingCriteria() {
        return requirements.names().stream().filter(name -> !done.contains(name)).toList();
    }
}
