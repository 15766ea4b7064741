/*
 * Runs after SellBoxEvents.lines and passes its list to SellBoxReach.noteLines, together with
 * whether the open merchant of the village at the box has an empty purse. The returned list object
 * is never replaced, so any note lines get there only through noteLines changing that same list.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.villagers.tradesman.SellBoxEvents;
import com.alex.test.village.visitors.MerchantTransactions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.zentetra.additions.SellBoxReach;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends the Zentetra reach note to the sell-box lines.
 */
@Mixin(value = SellBoxEvents.class, remap = false)
abstract class SellBoxNoteMixin {

    /**
     * Not cancellable: this hook cannot swap the returned list, only work on it.
     */
    @Inject(method = "lines", at = @At("RETURN"), remap = false)
    private static void zentetraAdditions$reachLines(ServerPlayer player, BlockPos pos,
                                                      CallbackInfoReturnable<List<String>> cir) {
        try {
            List<String> lines = cir.getReturnValue();
            // A null list or a level that is not server-side ends the hook with no note.
            if (lines == null || !(player.level() instanceof ServerLevel level)) return;

            // Village at the box, then whether its open merchant has an empty purse.
            VillageManager village = VillageManagerRegistry.get(level.getServer())
                    .findVillageAt(level, pos);
            // No village at the box means no merchant, which leaves broke false.
            VisitorEntity merchant = village == null ? null
                    : MerchantTransactions.openMerchant(level, village);
            // Only a purse of exactly zero counts as broke.
            boolean broke = merchant != null && merchant.purse() == 0;
            SellBoxReach.noteLines(level, pos, broke, lines);
        } catch (RuntimeException | LinkageError ignored) {
            // A note line is decoration; a fault here hurts nothing.
        }
    }
}
