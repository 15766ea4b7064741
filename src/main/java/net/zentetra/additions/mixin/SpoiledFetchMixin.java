/*
 * Wraps the three storage calls in FetchFromStorageActivity that read or remove chest contents,
 * and passes each call's skip predicate through one shared helper. The helper widens the predicate
 * only for food fetches; non-food fetches, a null predicate and any failure all keep the original
 * skip. The Activity.Context each wrap needs comes from the enclosing method's own arguments
 * through @Local(argsOnly = true), so no state is kept between calls.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.FetchFromStorageActivity;
import com.alex.test.village.building.StorageBuilding;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.RawFoodLast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes food fetches from storage skip spoiled items.
 *
 * Both chest peeks and the withdraw use the same skip, which adds spoiled items
 * when the spoiled rules are on and spoiled items do not count as food for the
 * fetching villager.
 */
@Mixin(value = FetchFromStorageActivity.class, remap = false)
abstract class SpoiledFetchMixin {

    /**
     * An item the original predicate skips stays skipped. A spoiled item it would have taken is
     * now skipped too, but only when the type is FOOD, the spoiled rules are on and spoiled items
     * are not food for this villager.
     */
    @Unique
    private static Predicate<Item> zentetraAdditions$skip(Activity.Context ctx,
                                                           StorageBuilding.ResourceType type,
                                                           Predicate<Item> skip) {
        try {
            // A null skip is handed back as null rather than wrapped, since calling or on null
            // would throw.
            if (type != StorageBuilding.ResourceType.FOOD || skip == null || ctx == null) return skip;
            if (!RawFoodLast.spoiledRulesOn() || RawFoodLast.spoiledIsFood(ctx)) return skip;
            // Predicate.or short-circuits, so isSpoiledItem is asked only about items the original
            // skip lets through.
            return skip.or(RawFoodLast::isSpoiledItem);
        } catch (RuntimeException | LinkageError ignored) {
            // On any failure the original predicate is used, so the fetch behaves as it would
            // without this hook.
            return skip;
        }
    }

    /**
     * Peek inside spaceForChest. For this instance call the storage arrives as the first operand
     * and is passed straight on.
     */
    @WrapOperation(method = "spaceForChest",
            remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/building/StorageBuilding;peekResourceFromChest("
                            + "Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;"
                            + "Lcom/alex/test/village/building/StorageBuilding$ResourceType;"
                            + "Ljava/util/function/Predicate;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack zentetraAdditions$peek(StorageBuilding storage, ServerLevel level, BlockPos pos,
                                              StorageBuilding.ResourceType type, Predicate<Item> skip,
                                              Operation<ItemStack> op, @Local(argsOnly = true) Activity.Context ctx) {
        return op.call(storage, level, pos, type, zentetraAdditions$skip(ctx, type, skip));
    }

    /**
     * The handler is static because a wrap handler must match whether its target method is static.
     */
    @WrapOperation(method = "hasFoodItMayTake",
            remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/building/StorageBuilding;peekResourceFromChest("
                            + "Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;"
                            + "Lcom/alex/test/village/building/StorageBuilding$ResourceType;"
                            + "Ljava/util/function/Predicate;)Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack zentetraAdditions$peekAny(StorageBuilding storage, ServerLevel level, BlockPos pos,
                                                        StorageBuilding.ResourceType type, Predicate<Item> skip,
                                                        Operation<ItemStack> op, @Local(argsOnly = true) Activity.Context ctx) {
        return op.call(storage, level, pos, type, zentetraAdditions$skip(ctx, type, skip));
    }

    /**
     * The withdraw keeps its requested amount, and only the skip is swapped, so spoiled stacks are
     * passed over while fewer items may come out.
     */
    @WrapOperation(method = "transact",
            remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/building/StorageBuilding;withdrawItemsFromChest("
                            + "Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;"
                            + "Lcom/alex/test/village/building/StorageBuilding$ResourceType;"
                            + "ILjava/util/function/Predicate;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack zentetraAdditions$take(StorageBuilding storage, ServerLevel level, BlockPos pos,
                                              StorageBuilding.ResourceType type, int amount, Predicate<Item> skip,
                                              Operation<ItemStack> op, @Local(argsOnly = true) Activity.Context ctx) {
        return op.call(storage, level, pos, type, amount, zentetraAdditions$skip(ctx, type, skip));
    }
}
