// Stand-in for Minecraft's MerchantOffer: one trade with its costs, result, uses and xp.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    /**
     * Fixed here, while Minecraft's offer raises its uses on each trade and is out of stock at
     * maxUses.
     */
    private final int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses,
                         int xp, float priceMultiplier) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemCost getItemCostA() {
        return costA;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getXp() {
        return xp;
    }

    @Override
    public String toString() {
        return costA.count() + " " + costA.item() + costB.map(b -> " + " + b.count() + " " + b.item()).orElse("")
                + " -> " + result + " (" + uses + "/" + maxUses + ", x" + priceMultiplier + ")";
    }
}
