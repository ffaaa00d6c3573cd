// Stand-in for Minecraft's EndDragonFight: remembers whether the dragon has been killed.
package net.minecraft.world.level.dimension.end;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
    private boolean previouslyKilled;

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    public void setDragonKilled(EnderDragon dragon) {
        previouslyKilled = true;
    }
}
