/*
 * Injects at the start of Entity.setAsInsidePortal. It cancels the call for nether portal blocks
 * whenever NetherGate.blocksPortal returns true for this entity.
 */
package de.selleria.borderlandse.mixin;

import de.selleria.borderlandse.NetherGate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.Portal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Verhindert, dass ein Entity im Netherportal als "im Portal" gilt,
 * solange NetherGate das Portal für dieses Entity sperrt.
 */
@Mixin(Entity.class)
public abstract class NetherPortalMixin {
    @Inject(method = "setAsInsidePortal", at = @At("HEAD"), cancellable = true)
    private void bse$closedNether(Portal portal, BlockPos blockPos,
                                  CallbackInfo callback) {
        if (portal instanceof NetherPortalBlock
                && NetherGate.blocksPortal((Entity) (Object) this)) {
            // Cancelling at HEAD means the entity records no contact with this portal at all.
            // Portals that are not NetherPortalBlock always pass through unchanged.
            callback.cancel();
        }
    }
}
