/*
 * After DepositActivity.depositableStacks builds its list, hands the context and that list to
 * StorageHomes.check. The return value is never replaced, so any effect can come only from what
 * check does with the list it receives. A runtime or linkage failure leaves the list as built.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.StorageHomes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DepositActivity.class, remap = false)
abstract class StorageHomesMixin {

    @Inject(method = "depositableStacks", at = @At("RETURN"), remap = false, require = 0)
    private static void zentetraAdditions$homes(Activity.Context ctx, CallbackInfoReturnable<List<ItemStack>> cir) {
        try {
            StorageHomes.check(ctx, cir.getReturnValue());
        } catch (RuntimeException | LinkageError e) {
            // The list stands as the activity built it.
        }
    }
}
