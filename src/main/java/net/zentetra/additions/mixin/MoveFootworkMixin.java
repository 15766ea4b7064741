/*
 * Replaces the read of the speed field inside MoveActivity.start with the value from
 * BuilderSkills.walkSpeed, given the move's context and the stored speed. If that call fails, the
 * stored speed is used unchanged.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;

import net.zentetra.additions.BuilderSkills;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Builder footwork: when {@link MoveActivity} starts, its walking speed is read
 * through {@link BuilderSkills#walkSpeed}, falling back to the plain speed on
 * failure.
 */
@Mixin(value = MoveActivity.class, remap = false)
abstract class MoveFootworkMixin {

    @Redirect(method = "start", remap = false, require = 0,
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, remap = false,
                    target = "Lcom/alex/test/village/brain/MoveActivity;speed:F"))
    private float zentetraAdditions$footwork(MoveActivity self, Activity.Context ctx) {
        // The redirect supplies only the owner and start's context, so the stored speed is fetched
        // through the accessor.
        float speed = ((MoveFootworkAccess) self).zentetraAdditions$speed();
        try {
            return BuilderSkills.walkSpeed(ctx, speed);
        } catch (RuntimeException | LinkageError ignored) {
            return speed;
        }
    }
}
