/*
 * Rewrites the speed argument of one requestMoveTo overload before its body runs, so the
 * villager's move request uses whatever SkillAbilities.packMule returns for this villager.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillagerModel;

import net.zentetra.additions.SkillAbilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets SkillAbilities.packMule adjust the speed a villager asks for in
 * VillagerModel.requestMoveTo; on any error the speed passes through unchanged.
 */
@Mixin(value = VillagerModel.class, remap = false)
abstract class PackMuleMixin {

    /**
     * The full descriptor picks the overload taking a NavGraph, a target position, a float, two
     * booleans and a Set. argsOnly with ordinal 0 selects its first float parameter, the speed.
     */
    @ModifyVariable(method = "requestMoveTo(Lcom/alex/test/village/NavGraph;Lnet/minecraft/core/BlockPos;"
                    + "FZZLjava/util/Set;)Z",
            at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private float zentetraAdditions$packMule(float speed) {
        try {
            // The double cast lets the mixin class refer to itself as the VillagerModel it is
            // applied to.
            return SkillAbilities.packMule((VillagerModel) (Object) this, speed);
        } catch (RuntimeException | LinkageError ignored) {
            return speed;
        }
    }
}
