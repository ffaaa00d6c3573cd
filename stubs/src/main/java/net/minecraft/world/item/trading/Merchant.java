// Stand-in for Minecraft's Merchant: a trader with a list of offers.
package net.minecraft.world.item.trading;

public interface Merchant {
    MerchantOffers getOffers();
}
