/*
 * Exposes EatActivity's static setAside so other code can call it with an activity context and get
 * its int array back.
 */
package net.zentetra.additions.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * invoker for EatActivity's static setAside(Context) int[].
 */
@Mixin(value = com.alex.test.village.brain.EatActivity.class, remap = false)
public interface EatSetAsideAccess {

    /**
     * The body only compiles; the mixin swaps it for a direct call to the target method, so the
     * AssertionError is thrown only if that swap did not take place.
     */
    @Invoker(value = "setAside", remap = false)
    static int[] zentetraAdditions$setAside(com.alex.test.village.brain.Activity.Context ctx) {
        throw new AssertionError(); // replaced at load
    }
}
