/*
 * Exposes the Display entity setters for billboard mode, view range and transformation as Mixin
 * invokers, called by casting a Display to this interface.
 */
package de.selleria.grenzland.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker-Zugriff auf die Setter der {@link Display}-Entities.
 */
@Mixin(Display.class)
public interface DisplayAccessor {
	@Invoker("setBillboardConstraints")
	void grenzland$setBillboard(Display.BillboardConstraints value);

	@Invoker("setViewRange")
	void grenzland$setViewRange(float value);

	@Invoker("setTransformation")
	void grenzland$setTransformation(Transformation value);
}
