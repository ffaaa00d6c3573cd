// Stand-in for Minecraft's WanderingTrader: a merchant mob that leaves when its despawn delay runs out.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class WanderingTrader extends Mob implements Merchant {
    private final MerchantOffers offers = new MerchantOffers();
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override
    public MerchantOffers getOffers() {
        return offers;
    }

    public void setDespawnDelay(int despawnDelay) {
        this.despawnDelay = despawnDelay;
    }

    @Override
    public void tick() {
        super.tick();
        if (despawnDelay > 0 && --despawnDelay == 0) {
            discard();
        }
    }
}
