/*
 * Stores the player opening a mayor's menu in OpBypass.VIEWER for the duration of createMenu and
 * removes it afterwards. Readers such as LandViewBypassMixin can thus tell which player the menu
 * is being built for.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.mayor.MayorEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.zentetra.additions.OpBypass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MayorEntity.class, remap = false)
abstract class MayorViewerMixin {

    @Inject(method = "createMenu", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$viewer(int id, Inventory inventory, Player player,
                                           CallbackInfoReturnable<AbstractContainerMenu> cir) {
        // Only server players are stored. Any other player sets the holder to null, which
        // LandViewBypassMixin treats as having no viewer.
        OpBypass.VIEWER.set(player instanceof ServerPlayer sp ? sp : null);
    }

    @Inject(method = "createMenu", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$viewerDone(int id, Inventory inventory, Player player,
                                               CallbackInfoReturnable<AbstractContainerMenu> cir) {
        // Removing the viewer at return keeps later code on this thread from seeing this player.
        OpBypass.VIEWER.remove();
    }
}
