/*
 * Redirects requests for the intentional-missing-texture identifier to the built-in missing
 * texture. It hooks getTexture at its start and returns whatever texture is registered under the
 * missing-sprite location.
 */
package de.selleria.grenzland.mixin;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TextureManager.class)
public abstract class TextureManagerMixin {
	@Shadow
	public abstract AbstractTexture getTexture(Identifier identifier);

	@Inject(method = "getTexture", at = @At("HEAD"), cancellable = true)
	private void grenzland$useBuiltInMissingTexture(Identifier identifier, CallbackInfoReturnable<AbstractTexture> cir) {
		if (TextureManager.INTENTIONAL_MISSING_TEXTURE.equals(identifier)) {
			// setReturnValue cancels the original getTexture body for this identifier, so the
			// normal lookup never sees it.
			cir.setReturnValue(this.getTexture(MissingTextureAtlasSprite.getLocation()));
		}
	}
}
