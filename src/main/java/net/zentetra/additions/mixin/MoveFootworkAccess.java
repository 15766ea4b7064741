/*
 * Generated getter for MoveActivity's speed field. The footwork redirect uses it to read the
 * stored speed while the field read in start is replaced.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.MoveActivity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for {@link MoveActivity}'s private {@code speed} field, used by the
 * walking-speed mixin.
 */
@Mixin(value = MoveActivity.class, remap = false)
public interface MoveFootworkAccess {

    @Accessor(value = "speed", remap = false)
    float zentetraAdditions$speed();
}
