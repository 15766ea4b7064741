/*
 * Adds a sapling to the lumberjack's leaf rewards after the normal rewards are awarded, until the
 * village holds a target number of saplings. Charcoal decides the drop, counts the village's stock
 * and supplies the target. The shadowed addReward stores the sapling.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.zentetra.additions.Charcoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.alex.test.village.villagers.lumberjack.behavior.LeafRewards", remap = false)
public abstract class LeafSaplingsMixin {

    @Shadow(remap = false) private static boolean addReward(Activity.Context ctx, ItemStack reward) { throw new AssertionError(); }

    /**
     * A value of -1 means the stock has not been counted yet. After the first count this instance
     * increases the number itself instead of counting the village again.
     */
    @Unique private int zentetraAdditions$saplingStock = -1;

    @Inject(method = "award", at = @At("TAIL"), remap = false)
    private void zentetraAdditions$sapling(Activity.Context ctx, BlockState leaf, CallbackInfo ci) {
        try {
            ItemStack sapling = Charcoal.saplingDrop(ctx, leaf);
            // An empty stack means this leaf gives no sapling, so the stock is not even counted.
            if (sapling.isEmpty()) return;
            // The village's sapling stock is counted once, then tracked as saplings are added.
            if (zentetraAdditions$saplingStock < 0) zentetraAdditions$saplingStock = Charcoal.saplingsInVillage(ctx);
            // At or above the target no sapling is added. For example, a stock of 9 with a target
            // of 10 allows one more sapling, which raises the stock to 10 and stops further
            // saplings.
            if (zentetraAdditions$saplingStock >= Charcoal.saplingTarget()) return;
            // The count rises only when addReward reports that the sapling was accepted.
            if (addReward(ctx, sapling)) zentetraAdditions$saplingStock++;
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
