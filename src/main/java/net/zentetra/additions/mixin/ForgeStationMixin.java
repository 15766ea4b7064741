/*
 * Changes which anvil, furnace or smithing table a blacksmith walks to by wrapping the forge's
 * position getters inside the blacksmith activity methods. Each wrapper first calls the original
 * getter, then hands that position to StationShare.choose as the default, along with a candidate
 * set read through the StationBuildingAccess or StationForgeAccess views of the forge. The
 * activity context used by choose comes from the wrapped method's own arguments. If the cast or
 * the choice throws, the original position is returned, so the blacksmith behaves as he did
 * without this hook.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.ForgeBuilding;
import com.alex.test.village.villagers.blacksmith.behavior.BlacksmithActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.zentetra.additions.StationShare;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Where a blacksmith heads for his station. Each job asks the forge for an
 * anvil, a furnace and a smithing table; this lets {@link StationShare} pick
 * among all such stations of the forge instead of always the same one.
 */
@Mixin(value = BlacksmithActivity.class, remap = false)
abstract class ForgeStationMixin {

    /**
     * Applies to the anvil lookup in all four blacksmith methods.
     */
    @WrapOperation(
        method = { "chooseNext", "gatherIron", "smeltGold", "smeltSpare" },
        at = @At(value = "INVOKE", remap = false, target = "Lcom/alex/test/village/building/ForgeBuilding;getAnvilPos()Lnet/minecraft/core/BlockPos;"),
        remap = false,
        require = 0
    )
    private BlockPos zentetraAdditions$anvil(
        ForgeBuilding forge,
        Operation<BlockPos> original,
        @Local(argsOnly = true) Activity.Context ctx
    ) {
        // The original position is computed outside the try, so a fallback exists even when the
        // cast or the choice throws.
        BlockPos chosen = original.call(forge);
        try {
            // The anvils among the forge's functional blocks are offered here; a ClassCastException
            // from the access cast is caught below.
            return StationShare.choose(ctx, ((StationBuildingAccess) forge).zentetraAdditions$functionalBlocks().stream()
                .filter(p -> ctx.level().getBlockState(p).is(BlockTags.ANVIL)).toList(), chosen);
        } catch (RuntimeException | LinkageError e) {
            return chosen;
        }
    }

    @WrapOperation(
        method = { "chooseNext", "gatherIron", "smeltGold", "smeltSpare" },
        at = @At(value = "INVOKE", remap = false, target = "Lcom/alex/test/village/building/ForgeBuilding;getBestFurnacePos()Lnet/minecraft/core/BlockPos;"),
        remap = false,
        require = 0
    )
    private BlockPos zentetraAdditions$furnace(
        ForgeBuilding forge,
        Operation<BlockPos> original,
        @Local(argsOnly = true) Activity.Context ctx
    ) {
        BlockPos chosen = original.call(forge);
        try {
            StationForgeAccess access = (StationForgeAccess) forge;
            // Blast furnaces when there are any, otherwise plain furnaces;
            // the two are never mixed.
            Set<BlockPos> options = access.zentetraAdditions$blastFurnaces().isEmpty()
                ? access.zentetraAdditions$furnaceBlocks()
                : access.zentetraAdditions$blastFurnaces();
            return StationShare.choose(ctx, options, chosen);
        } catch (RuntimeException | LinkageError e) {
            return chosen;
        }
    }

    /**
     * The smithing table is wrapped only in chooseNext, unlike the anvil and furnace.
     */
    @WrapOperation(
        method = "chooseNext",
        at = @At(value = "INVOKE", remap = false, target = "Lcom/alex/test/village/building/ForgeBuilding;getSmithingTablePos()Lnet/minecraft/core/BlockPos;"),
        remap = false,
        require = 0
    )
    private BlockPos zentetraAdditions$smithing(
        ForgeBuilding forge,
        Operation<BlockPos> original,
        @Local(argsOnly = true) Activity.Context ctx
    ) {
        BlockPos chosen = original.call(forge);
        try {
            return StationShare.choose(ctx, ((StationForgeAccess) forge).zentetraAdditions$smithingTables(), chosen);
        } catch (RuntimeException | LinkageError e) {
            return chosen;
        }
    }
}
