/*
 * Lets other code call the private revealHostiles method of GuardThreatEvents with a village,
 * level and bell position.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.villagers.guard.behavior.GuardThreatEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code GuardThreatEvents.revealHostiles}. */
@Mixin(value = GuardThreatEvents.class, remap = false)
public interface GuardThreatEventsAccess {

    @Invoker(value = "revealHostiles", remap = false)
    static int zentetraAdditions$revealHostiles(VillageManager mgr, ServerLevel level, BlockPos bell) {
        // Mixin supplies the real body, so this throw never runs.
        throw new AssertionError();
    }
}
