// Stand-in for Minecraft's ImpossibleTrigger: never fires; its criteria are only granted by code.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.advancements.CriterionTrigger;

public class ImpossibleTrigger implements CriterionTrigger<ImpossibleTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return Codec.unboundedMap(Codec.STRING, Codec.STRING).xmap(conditions -> new TriggerInstance(), instance -> Map.of());
    }

    public record TriggerInstance() {
    }
}
