/*
 * Piggybacks on deposit bookkeeping. DepositActivity.transact calls MadeToday.record, and this
 * wrapper lets that call go ahead with its own arguments before passing the village manager, the
 * level and the item to VillageProduce.banked.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.zentetra.additions.VillageProduce;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the MadeToday.record call in DepositActivity.transact: the original
 * record runs first, then the deposited item is also reported to
 * VillageProduce. require=0: a changed target degrades to no extra record.
 */
@Mixin(value = DepositActivity.class, remap = false)
abstract class ProduceRecordMixin {

    @WrapOperation(
            method = "transact",
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/village/visitors/MadeToday;"
                            + "record(Lcom/alex/test/entity/NpcEntity;Lnet/minecraft/world/item/Item;"
                            + "ILnet/minecraft/server/level/ServerLevel;)V"),
            remap = false, require = 0)
    private void zentetraAdditions$remember(NpcEntity npc, Item item, int amount, ServerLevel level,
                                             Operation<Void> original,
                                             @Local(argsOnly = true) Activity.Context ctx) {
        // The wrapped record runs first and outside the try, so its behaviour and exceptions are
        // as they would be without the wrapper. The amount is not passed on to VillageProduce.
        original.call(npc, item, amount, level);
        try {
            VillageProduce.banked(ctx.mgr(), level, item);
        } catch (RuntimeException | LinkageError ignored) { }
    }
}
