/*
 * Lets JobPriorities make the farmer's work choice before FarmerWorkPolicy.choose runs. The Choice
 * type is looked up by name and handed over so JobPriorities can return a value of it. A null
 * answer, or any error, leaves the choice to the base policy.
 */
package net.zentetra.additions.mixin;

import net.zentetra.additions.JobPriorities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** feature-group: jobPriorities - the farmer's work choice, decided by JobPriorities. */
@Mixin(targets = "com.alex.test.village.villagers.farmer.FarmerWorkPolicy",
        remap = false)
abstract class FarmerChoiceMixin {

    /**
     * Cancellable at HEAD: setting a return value skips the whole original choose.
     */
    @Inject(method = "choose", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$priorities(boolean confirmed, boolean harvest,
                                                      boolean plant, boolean retill,
                                                      boolean expand, int holding,
                                                      CallbackInfoReturnable<Object> cir) {
        // Confirmed calls return before anything is looked up, so the base policy always runs for
        // them.
        if (confirmed) return; // restore decisions are left to the base policy
        try {
            // Loads the nested Choice class with initialize set to false, so this lookup runs no
            // static initialiser of its own.
            Class<?> choiceType = Class.forName(
                    "com.alex.test.village.villagers.farmer.FarmerWorkPolicy$Choice",
                    false, FarmerChoiceMixin.class.getClassLoader());
            Object c = JobPriorities.farmerChoice(choiceType, harvest, plant, retill, expand, holding);
            // A null result leaves cir untouched and the original choose runs.
            if (c != null) cir.setReturnValue(c);
        } catch (ClassNotFoundException | RuntimeException | LinkageError ignored) {}
    }
}
