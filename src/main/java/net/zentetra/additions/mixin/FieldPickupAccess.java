/*
 * Exposes three methods of FieldPickup through invokers, so other code can drive a field pickup
 * with an activity context: tick it, ask whether the danger has cleared, and cancel it.
 */
package net.zentetra.additions.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * invokers for FieldPickup's tick, dangerCleared and cancel.
 */
@Mixin(value = com.alex.test.village.villagers.archer.behavior.FieldPickup.class, remap = false)
public interface FieldPickupAccess {

    /**
     * Runs one tick of the pickup and returns its Activity.Status.
     */
    @Invoker(value = "tick", remap = false)
    com.alex.test.village.brain.Activity.Status zentetraAdditions$tick(
            com.alex.test.village.brain.Activity.Context ctx);

    /**
     * Returns FieldPickup's own answer for whether the danger has cleared in this context.
     */
    @Invoker(value = "dangerCleared", remap = false)
    boolean zentetraAdditions$dangerCleared(com.alex.test.village.brain.Activity.Context ctx);

    /**
     * Stops the pickup for this context; it returns nothing.
     */
    @Invoker(value = "cancel", remap = false)
    void zentetraAdditions$cancel(com.alex.test.village.brain.Activity.Context ctx);
}
