// Stand-in for Minecraft's ItemAttributeModifiers: the attack damage a weapon or tool adds.
package net.minecraft.world.item.component;

public record ItemAttributeModifiers(double attackDamage) {
}
