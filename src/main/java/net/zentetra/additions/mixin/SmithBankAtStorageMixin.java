/*
 * After a storage fetch whose transact returned true, hands the context and the activity's name to
 * SmithBanking.afterFetch; a false result or any error leaves the fetch as the game ends it.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFromStorageActivity;

import net.zentetra.additions.SmithBanking;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// After a successful storage fetch, let SmithBanking do its banking.
@Mixin(value = FetchFromStorageActivity.class, remap = false)
abstract class SmithBankAtStorageMixin {

    /**
     * The fetch activity's name, passed unchanged to SmithBanking so it can tell which fetch
     * finished.
     */
    @Shadow(remap = false) @Final private String activityName;

    @Inject(method = "transact", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$bankFinished(Activity.Context ctx, CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the boolean result without boxing; a failed transaction skips
        // banking.
        if (!cir.getReturnValueZ()) return;
        try { SmithBanking.afterFetch(ctx, activityName); }
        catch (RuntimeException | LinkageError e) { /* banking failed - goes as it was */ }
    }
}
