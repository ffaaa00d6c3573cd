// Stand-in for Minecraft's WanderingTrader: a merchant mob with two offers that leaves when its despawn delay runs out.
package net.minecraft.world.entity.npc;

import java.util.Optional;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class WanderingTrader extends Mob implements Merchant {
    private final MerchantOffers offers = new MerchantOffers();
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        // Two fixed offers, where Minecraft draws random ones.
        super(type, level);
        // the offers a trader spawns with
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 3), Optional.empty(), new ItemStack(Items.PACKED_ICE), 0, 6, 1, 0.05F));
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), Optional.of(new ItemCost(Items.BUCKET, 1)),
                new ItemStack(Items.WATER_BUCKET), 0, 4, 1, 0.05F));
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
        // Leaves even mid-trade; Minecraft holds the countdown while trading.
        if (despawnDelay > 0 && --despawnDelay == 0) {
            discard();
        }
    }
}
