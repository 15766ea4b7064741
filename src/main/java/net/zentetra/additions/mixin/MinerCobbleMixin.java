/*
 * Gives miners a chance to keep a cobblestone when they break stone, and runs a skill effect on
 * each stone break. The HEAD hook stores the block state in a field on the instance. The RETURN
 * hook reads and clears that field, so the two hooks pair up on the same breakBlock call.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.zentetra.additions.Config;
import net.zentetra.additions.SkillAbilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Miners sometimes keep a cobblestone when they break stone. The block state is
 * captured at the HEAD of {@code breakBlock} and checked at RETURN, so only stone
 * or cobblestone that was actually broken counts. Ore is left alone.
 */
@Mixin(value = MinerActivity.class, remap = false)
abstract class MinerCobbleMixin {

    /**
     * The block state at pos before breakBlock ran. Null means unknown, and the RETURN hook then
     * does nothing.
     */
    @Unique
    private BlockState zentetraAdditions$was;

    @Inject(method = "breakBlock", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$before(Activity.Context ctx, BlockPos pos, CallbackInfo ci) {
        try {
            zentetraAdditions$was = ctx.level().getBlockState(pos);
        } catch (RuntimeException ignored) {
            zentetraAdditions$was = null;
        }
    }

    @Inject(method = "breakBlock", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$after(Activity.Context ctx, BlockPos pos, CallbackInfo ci) {
        BlockState was = zentetraAdditions$was;
        // The field is cleared before any early return, so the next call never sees a stale state.
        zentetraAdditions$was = null;
        try {
            int chance = Config.MINER_COBBLE.get();
                if (was == null || MinerActivity.isOre(was)) return;
                // Only blocks in the overworld base-stone tag, or plain cobblestone, go on; ore
                // was already rejected by isOre.
                if (!was.is(BlockTags.BASE_STONE_OVERWORLD) && !was.is(Blocks.COBBLESTONE)) return;
                if (!ctx.level().getBlockState(pos).isAir()) return;            // only if the block was really broken
                // Skill effect for broken stone, applied before the cobblestone roll.
                net.zentetra.additions.SkillAbilities.gravelAndFlint(ctx);
                // The chance is read before the block checks, but it only gates the cobblestone
                // roll, so gravelAndFlint still runs when the chance is 0.
                if (chance <= 0) return;
                // The chance is a percent. nextInt(100) gives 0 to 99, so with a chance of 25,
                // rolls 0 to 24 keep a cobblestone, a 25% rate. A chance of 100 or more always
                // keeps one.
                if (ctx.level().random.nextInt(100) >= chance) return;
                // The cobblestone stack goes through VillageItemOwnership.produce with the village
                // manager before it reaches the miner's inventory.
                ItemStack cob = VillageItemOwnership.produce(new ItemStack(Items.COBBLESTONE), ctx.mgr());
                ctx.npc().getInventory().addItem(cob);
        } catch (RuntimeException | LinkageError ignored) {
        }   // never let the add-on break the real mining job
    }
}
