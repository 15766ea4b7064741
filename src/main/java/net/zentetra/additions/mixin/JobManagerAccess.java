/*
 * Lets other code call the private commitSwitch method of VillagerJobManager to move a villager
 * into a profession.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.registry.VillagerJobManager;

import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code VillagerJobManager.commitSwitch}. */
@Mixin(value = VillagerJobManager.class, remap = false)
public interface JobManagerAccess {

    /**
     * The parameters must match the target method's order: villager, target profession,
     * replacement slot, then the first-assignment predicate.
     */
    @Invoker(value = "commitSwitch", remap = false)
    static boolean zentetraAdditions$commitSwitch(
        NpcEntity villager,
        Profession target,
        int replacementSlot
    , Predicate<NpcEntity> firstAssignment) {
        // Replaced by Mixin, so this throw never runs.
        throw new AssertionError();
    }
}
