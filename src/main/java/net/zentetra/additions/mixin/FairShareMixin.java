/*
 * Takes the fair food target worked out by StorageSupplyRestocker as it returns and passes it to
 * FoodSharing. When the village-wide share differs, that value becomes the method's result. An
 * error in FoodSharing leaves the original target.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.supplies.StorageSupplyRestocker;

import java.util.Map;

import net.zentetra.additions.FoodSharing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * feature-group: foodSharing. the fair food target is passed through FoodSharing on return and
 * replaced when the village-wide share gives a different amount.
 */
@Mixin(value = StorageSupplyRestocker.class, remap = false)
abstract class FairShareMixin {

    /**
     * The full descriptor picks the overload taking a context, a map and an int; cancellable is
     * needed so setReturnValue can replace the result.
     */
    @Inject(method = "fairFoodTarget(Lcom/alex/test/village/brain/Activity$Context;Ljava/util/Map;I)I",
            at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$villageShare(Activity.Context ctx,
                                                        Map<net.minecraft.world.item.Item, Integer> shelved,
                                                        int greatest,
                                                        CallbackInfoReturnable<Integer> cir) {
        try {
            // Reads the int result computed by the original method.
            int base = cir.getReturnValueI();
            int share = FoodSharing.share(ctx, base);
            // The result is replaced only on a difference; e.g. base 12 with a share of 16 returns
            // 16, while a share of 12 leaves the result untouched.
            if (share != base) cir.setReturnValue(share);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
