/*
 * Changes visitor timing inside VisitorSpawnManager.tick. The call that computes the morning
 * merchant chance is redirected so its result can be raised by a tradesman bonus and then
 * multiplied by a reputation factor. Two HEAD hooks lengthen the active merchant's stay. The
 * shadowed fields are the manager's own, so adding to activeDepartureAt moves the real departure.
 * Each extension has its own flag in the merchant entity's persistent data, so each applies at
 * most once per merchant and both can add to the same visit.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.visitors.TravelerLifecycleRules;
import com.alex.test.village.visitors.VisitorSpawnManager;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.zentetra.additions.MerchantRepHooks;
import net.zentetra.additions.SkillAbilities;
import net.zentetra.additions.SkillTrees;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Visitor-trade effects: a tradesman skill bonus and a reputation bonus on the
 * morning merchant chance, and one-time longer stays for the merchant currently
 * visiting.
 */
@Mixin(value = VisitorSpawnManager.class, remap = false)
abstract class MerchantVisitMixin {

    /**
     * The manager's village, passed to the skill, reputation and patience lookups.
     */
    @Shadow(remap = false) @Final
    private VillageManager village;

    /**
     * Null when no merchant is visiting; otherwise used to find the merchant entity in the level.
     */
    @Shadow(remap = false)
    private UUID activeMerchantId;

    /**
     * Departure tick of the current visit. The HEAD hooks add to it, and a value of zero or less
     * counts as no scheduled departure.
     */
    @Shadow(remap = false)
    private long activeDepartureAt;

    /**
     * Regular-customer bonus for the daily visit roll when the best tradesman's
     * skill is at least 50, then the reputation visit bonus. Both are capped at 1.
     */
    @Redirect(method = "tick",
              at = @At(value = "INVOKE",
                       target = "Lcom/alex/test/village/visitors/TravelerLifecycleRules;"
                           + "merchantChanceForMorning(III)D",
                       remap = false),
              remap = false)
    private double zentetraAdditions$regularCustomer(int merchantCount, int merchantMornings,
                                                      int foundingMorning) {
        // The original value is computed first, so both bonuses work on exactly what tick would
        // have used.
        double chance = TravelerLifecycleRules.merchantChanceForMorning(
            merchantCount, merchantMornings, foundingMorning);
        try {
            // Example: a base chance of 0.4 with a best tradesman of 50 or more becomes 0.5. A
            // base of 0.9 would give 1.125, so it is capped at 1.0.
            if (SkillTrees.bestTradesman(village) >= 50)
                chance = Math.min(1.0,
                    chance * 1.25);
        } catch (RuntimeException | LinkageError ignored) {
            // On failure, the unmodified chance remains.
        }
        // Reputation bonus to the visit chance.
        try {
            // visitBonus acts as a multiplier, so a factor of 1 leaves the chance unchanged.
            // Continuing the example, 0.5 times 1.5 gives 0.75. This step has its own try block,
            // so a failure here still keeps the tradesman bonus.
            chance = Math.min(1.0,
                chance * net.zentetra.additions.MerchantRepHooks.visitBonus(village));
        } catch (RuntimeException | LinkageError ignored) {
            // The unboosted chance remains valid when the add-on fails.
        }
        return chance;
    }

    /**
     * Once per merchant, pushes the active visit's departure tick out by the
     * reputation-based extra stay. A flag in the merchant's persistent data keeps
     * it to one extension.
     */
    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$reputationStay(ServerLevel level, CallbackInfo ci) {
        try {
            // No active visit with a scheduled departure.
            if (activeMerchantId == null || activeDepartureAt <= 0L) return;
            // The merchant is looked up in the level given to tick. If it is not found, no flag is
            // set and the check runs again on the next tick.
            Entity merchant = level.getEntity(activeMerchantId);
            if (merchant == null) return;                   // not loaded in this level
            CompoundTag data = merchant.getPersistentData();
            if (data.getBoolean("zentetra_additions:rep_stay")) return;
            // The flag is written before extraStay is called, so a zero extra or a failure in
            // extraStay still uses up this merchant's one reputation extension.
            data.putBoolean("zentetra_additions:rep_stay", true);
            long extra = net.zentetra.additions.MerchantRepHooks.extraStay(village);
            if (extra > 0L) activeDepartureAt += extra;     // this visit ends later — one-shot
        } catch (RuntimeException | LinkageError ignored) {
            // A visitor that leaves on time is the correct fallback.
        }
    }

    /**
     * Once per merchant, pushes the active visit's departure tick out by the
     * patience skill's extra time. A flag in the merchant's persistent data keeps
     * it to one extension.
     */
    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$patience(ServerLevel level, CallbackInfo ci) {
        try {
            // No active visit with a scheduled departure.
            if (activeMerchantId == null || activeDepartureAt <= 0L) return;
            Entity merchant = level.getEntity(activeMerchantId);
            if (merchant == null) return;                   // not loaded in this level
            CompoundTag data = merchant.getPersistentData();
            if (data.getBoolean("zentetra_additions:patience")) return;
            // This follows the same steps as the reputation stay but uses a separate flag key, so
            // the two extensions are independent. Patience also receives the merchant's id.
            data.putBoolean("zentetra_additions:patience", true);
            long extra = SkillAbilities.patience(village, activeMerchantId);
            if (extra > 0L) activeDepartureAt += extra;     // this visit ends later — one-shot
        } catch (RuntimeException | LinkageError ignored) {
            // A visitor that leaves on time is the correct fallback.
        }
    }
}
