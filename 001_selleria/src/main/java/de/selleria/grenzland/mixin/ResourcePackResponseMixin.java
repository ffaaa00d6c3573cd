/*
 * Passes each client's resource pack response to MenuPack at the start of the server's own
 * handler, with the sender's profile id (or null when there is no profile), the pack id and the
 * reported action.
 */
package de.selleria.grenzland.mixin;

import com.mojang.authlib.GameProfile;

import de.selleria.grenzland.border.MenuPack;

import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ResourcePackResponseMixin {
    @Inject(method = "handleResourcePackResponse", at = @At("HEAD"))
    private void grenzland$menuPack(ServerboundResourcePackPacket packet, CallbackInfo ci) {
        // The cast through Object lets the mixin call the target class's methods.
        GameProfile owner = ((ServerCommonPacketListenerImpl) (Object) this).getOwner();
        MenuPack.onResponse(owner == null ? null : owner.id(), packet.id(), packet.action());
    }
}
