/*
 * Intercepts StoredUserList.add before its body runs. When the list is the user ban list and the
 * entry's user name passes Rights.isServerAdminName, the add is cancelled and a warning is logged.
 */
package de.selleria.borderlandse.mixin;

import de.selleria.borderlandse.Rights;
import de.selleria.grenzland.Grenzland;

import net.minecraft.server.players.StoredUserEntry;
import net.minecraft.server.players.StoredUserList;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StoredUserList.class)
public abstract class BanProtectMixin {
    @Inject(method = "add(Lnet/minecraft/server/players/StoredUserEntry;)Z", at = @At("HEAD"), cancellable = true)
    private void bse$protectAdmin(StoredUserEntry<?> entry,
                                  CallbackInfoReturnable<Boolean> cir) {
        // The injection reaches every StoredUserList subclass, so the two type checks narrow it to
        // ban entries on the user ban list. Entries without a user profile are let through.
        if ((Object) this instanceof UserBanList
                && (Object) entry instanceof UserBanListEntry ban
                && ban.getUser() != null
                && Rights.isServerAdminName(ban.getUser().name())) {
            // Banns gegen den Server-Admin werden nicht eingetragen.
            Grenzland.LOGGER.warn("Bann für den Server-Admin {} ignoriert",
                    ban.getUser().name());
            // Setting a return value cancels the call, so add reports false and the entry is never
            // stored.
            cir.setReturnValue(false);
        }
    }
}
