/*
 * Adds FavouriteJob.Owned to VillagerSkills with one extra field holding the owning VillagerModel,
 * set once the brain is built. It then wraps the Map.merge in addWorkExperience so the experience
 * value is scaled by FavouriteJob's multiplier for that profession before it is added. A failure
 * in FavouriteJob merges the unscaled value.
 */
package net.zentetra.additions.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.zentetra.additions.FavouriteJob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * feature-group: favouriteJob - work experience added through VillagerSkills.addWorkExperience
 * is scaled by the FavouriteJob multiplier for the profession.
 */
@Mixin(value = com.alex.test.village.stats.VillagerSkills.class, remap = false)
abstract class FavouriteXpMixin implements FavouriteJob.Owned {

    /**
     * Owner set by the brain's constructor hook; null until then.
     */
    @org.spongepowered.asm.mixin.Unique
    private com.alex.test.village.VillagerModel zentetraAdditions$model;

    /**
     * Called once from the brain's constructor hook.
     */
    @Override
    public void zentetraAdditions$setOwner(com.alex.test.village.VillagerModel model) {
        zentetraAdditions$model = model;
    }

    /**
     * Read by FavouriteJob to find the villager this skills object belongs to.
     */
    @Override
    public com.alex.test.village.VillagerModel zentetraAdditions$owner() {
        return zentetraAdditions$model;
    }

    /**
     * the merge adds the experience value; the multiplier is applied to that value. merges whose
     * key is not a Profession or whose value is not a Float pass through untouched.
     */
    @WrapOperation(method = "addWorkExperience", remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Ljava/util/Map;merge(Ljava/lang/Object;Ljava/lang/Object;Ljava/util/function/BiFunction;)Ljava/lang/Object;"))
    private Object zentetraAdditions$favouriteBonus(Map<Object, Object> map, Object key,
            Object value, java.util.function.BiFunction<Object, Object, Object> fn,
            Operation<Object> original) {
        // Only a Profession key with a Float value is scaled; any other merge goes through
        // unchanged.
        try {
            if (key instanceof com.alex.test.village.villagers.core.Profession job
                    && value instanceof Float xp) {
                // The cast through Object is needed because the mixin class is not declared as a
                // VillagerSkills, although at runtime this is the skills object.
                float m = FavouriteJob.multiplier(
                        (com.alex.test.village.stats.VillagerSkills) (Object) this, job);
                // Only the value to be added is scaled, not the stored total; e.g. 2.0 experience
                // at a multiplier of 1.5 merges 3.0.
                if (m != 1.0f) value = xp * m;
            }
        } catch (RuntimeException | LinkageError ignored) {}
        // The merge always runs, with the original value if scaling failed or the multiplier is 1.
        return original.call(map, key, value, fn);
    }
}
