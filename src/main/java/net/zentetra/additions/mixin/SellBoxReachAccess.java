/*
 * Gives static access to TradesmanActivity's barrelStand and nearBarrel helpers, which Mixin wires
 * to the real methods.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.tradesman.behavior.TradesmanActivity;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for the tradesman's barrel helpers.
 */
@Mixin(value = TradesmanActivity.class, remap = false)
public interface SellBoxReachAccess {

    @Invoker(value = "barrelStand", remap = false)
    static BlockPos zentetraAdditions$barrelStand(Activity.Context ctx, BlockPos barrel) {
        // Mixin replaces this body with the call, so the AssertionError only throws if the invoker
        // was never applied.
        throw new AssertionError();
    }

    @Invoker(value = "nearBarrel", remap = false)
    static boolean zentetraAdditions$nearBarrel(Activity.Context ctx, BlockPos barrel) {
        // Same as above: reached only when the invoker is not in place.
        throw new AssertionError();
    }
}
