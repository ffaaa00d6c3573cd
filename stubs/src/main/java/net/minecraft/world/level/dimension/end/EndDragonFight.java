// Stand-in for Minecraft's EndDragonFight: remembers whether the dragon has been killed, kept as the End's saved data.
package net.minecraft.world.level.dimension.end;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class EndDragonFight extends SavedData {
    public static final SavedDataType<EndDragonFight> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("ender_dragon_fight"), () -> new EndDragonFight(false),
            Codec.BOOL.fieldOf("DragonKilled").codec().xmap(EndDragonFight::new, fight -> fight.previouslyKilled),
            DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES);

    private boolean previouslyKilled;

    private EndDragonFight(boolean previouslyKilled) {
        this.previouslyKilled = previouslyKilled;
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    /**
     * Only sets the flag in this stub; Minecraft's version also spawns the exit portal and an end
     * gateway.
     */
    public void setDragonKilled(EnderDragon dragon) {
        previouslyKilled = true;
        setDirty();
    }
}
