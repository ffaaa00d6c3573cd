/*
 * Exposes the TextDisplay setters for text and background colour as Mixin invokers, called by
 * casting a TextDisplay to this interface.
 */
package de.selleria.grenzland.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {
	@Invoker("setText")
	void grenzland$setText(Component text);

	@Invoker("setBackgroundColor")
	void grenzland$setBackgroundColor(int color);
}
