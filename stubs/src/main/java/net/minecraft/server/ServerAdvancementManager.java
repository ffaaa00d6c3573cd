// Stand-in for Minecraft's ServerAdvancementManager: the advancements by id, loaded from every data/<ns>/advancement/**.json on the classpath.
package net.minecraft.server;

import com.google.common.reflect.ClassPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/advancement/(.+)\\.json");

    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    // Call after the mods' onInitialize (their trigger types must be registered); files are read in name order.
    public void load() {
        CriteriaTriggers.bootstrap();
        try {
            for (ClassPath.ResourceInfo r : ClassPath.from(ServerAdvancementManager.class.getClassLoader()).getResources()
                    .stream().sorted(Comparator.comparing(ClassPath.ResourceInfo::getResourceName)).toList()) {
                Matcher m = FILE.matcher(r.getResourceName());
                if (m.matches()) {
                    try (Reader in = new InputStreamReader(r.url().openStream(), StandardCharsets.UTF_8)) {
                        add(new AdvancementHolder(Identifier.fromNamespaceAndPath(m.group(1), m.group(2)),
                                read(JsonParser.parseReader(in).getAsJsonObject())));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Parent, criteria decoded through their trigger's codec, and all criteria required.
    private static Advancement read(JsonObject json) {
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        // Display, rewards and any requirements list in the file are ignored, so every criterion
        // is required; the real codec reads all of them, so an advancement with alternative
        // requirements behaves differently here.
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("criteria").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            String trigger = c.get("trigger").getAsString();
            // An unknown trigger throws here and stops the whole load; the real manager logs a
            // parse error and skips only that advancement.
            criteria.put(e.getKey(), criterion(Objects.requireNonNull(
                    BuiltInRegistries.TRIGGER_TYPES.getValue(Identifier.parse(trigger)), "unknown trigger " + trigger),
                    c.has("conditions") ? c.get("conditions") : new JsonObject()));
        }
        Optional<Identifier> parent = json.has("parent")
                ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
        return new Advancement(parent, criteria, AdvancementRequirements.allOf(criteria.keySet()));
    }

    private static <T> Criterion<T> criterion(CriterionTrigger<T> trigger, JsonElement conditions) {
        return new Criterion<>(trigger, trigger.codec().parse(JsonOps.INSTANCE, conditions).getOrThrow());
    }

    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }
}
