// Stand-in for Minecraft's Item: an item kind with its default components and overridable use hooks.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Keeps a copy of its Properties components and its id. Unlike Minecraft, use always passes
 * instead of eating food or equipping items, and isFoil reads only the glint override and ignores
 * enchantments. An item built without an id is named item.unregistered here instead of failing to
 * build.
 */
public class Item implements ItemLike {
    private final DataComponentMap components;
    private final ResourceKey<Item> id;

    public Item(Properties properties) {
        this.components = properties.components.copy();
        this.id = properties.id;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public DataComponentMap components() {
        return components;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public String getDescriptionId() {
        return id == null ? "item.unregistered"
                : "item." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public boolean isFoil(ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return id == null ? "unregistered" : id.identifier().toString();
    }

    public interface TooltipContext {
    }

    public static class Properties {
        private final DataComponentMap components = new DataComponentMap();
        private ResourceKey<Item> id;

        public Properties() {
            components.set(DataComponents.MAX_STACK_SIZE, 64);
            components.set(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties setId(ResourceKey<Item> key) {
            this.id = key;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
