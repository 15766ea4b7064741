/*
 * Bends the tradesman activity's numbers by the NPC's working tradesman skill tree. Each hook asks
 * SkillTrees.working for that tree and turns it into a price factor, haul size or talk pace, or
 * delegates to TradesmanSkills and SkillAbilities. The sale hooks share state in a fixed order:
 * completeSale's head clears the bulk flag and records emeralds, canPay redirects inside its body
 * may set the flag, and its return consumes both. Any failure leaves the stock value in place.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.villagers.tradesman.behavior.TradesmanActivity;
import com.alex.test.village.visitors.MerchantOffer;

import java.util.List;

import net.minecraft.world.item.Item;
import net.zentetra.additions.SkillAbilities;
import net.zentetra.additions.SkillTrees;
import net.zentetra.additions.TradesmanSkills;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tradesman skill hooks into the stock activity:
 *
 * <ul>
 *   <li>the sale price ({@code priceFor});</li>
 *   <li>the goods list ({@code goods});</li>
 *   <li>bulk deals: a price the merchant cannot pay may still pass ({@code canPay} in
 *       {@code purseCoversLot} and {@code completeSale});</li>
 *   <li>sale bookkeeping around {@code completeSale}, handed to
 *       {@link TradesmanSkills#afterSale};</li>
 *   <li>the haul size ({@code 16} in {@code chooseNext}) and the talk lengths ({@code 28} and
 *       {@code 40} in {@code startTalk}), taken from {@link SkillTrees}.</li>
 * </ul>
 */
@Mixin(value = TradesmanActivity.class, remap = false)
abstract class TradesmanSkillsMixin {

    /** Set when a bulk deal covered a payment; read and cleared around {@code completeSale}. */
    @Unique
    private static boolean zentetraAdditions$bulkThisSale;

    /** Emeralds held before the sale. */
    @Unique
    private int zentetraAdditions$emeralds;

    /** Raises the price by the skill's factor when it is above 1. */
    @Inject(method = "priceFor", at = @At("RETURN"), cancellable = true, remap = false)
    private static void zentetraAdditions$salePrice(Activity.Context ctx, VisitorEntity merchant,
            MerchantOffer offer, CallbackInfoReturnable<Integer> cir) {
        try {
            // Factors of 1 or less leave the price alone, so the skill can only raise it. For
            // example, a price of 20 with f = 1.15 gives round(23.0) = 23.
            double f = SkillTrees.salePrice(
                    SkillTrees.working(ctx.npc(), SkillTrees.Tree.TRADESMAN));
            if (f > 1.0) cir.setReturnValue((int) Math.round(cir.getReturnValueI() * f));
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Lets {@link TradesmanSkills} replace the goods list. */
    @Inject(method = "goods", at = @At("RETURN"), cancellable = true, remap = false)
    private static void zentetraAdditions$readsTheMarket(Activity.Context ctx,
            VisitorEntity merchant, CallbackInfoReturnable<List> cir) {
        try {
            // The raw List is cast unchecked to List<Object>; a null from TradesmanSkills keeps
            // the stock goods list.
            List<Object> out = TradesmanSkills.goods(ctx, merchant,
                    (List<Object>) cir.getReturnValue());
            if (out != null) cir.setReturnValue(out);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Bulk deals — a price {@code canPay} refuses still passes when a bulk deal is available, and
     * the sale is marked as using it.
     */
    @Redirect(method = { "purseCoversLot", "completeSale" }, remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/alex/test/entity/visitor/VisitorEntity;canPay(I)Z"))
    private static boolean zentetraAdditions$bulkDeals(VisitorEntity merchant, int cents,
            Activity.Context ctx) {
        // The merchant's own check runs first, so bulk deals only matter for prices it refuses;
        // ctx is captured from the calling method's arguments.
        boolean real = merchant.canPay(cents);
        if (real) return true;
        try {
            // Without an available bulk deal the refusal stands. Otherwise the static flag is set
            // and the payment passes; for example, canPay(500) false with a deal available returns
            // true.
            if (!SkillAbilities.bulkAvailable(ctx, merchant)) return false;
            zentetraAdditions$bulkThisSale = true;
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Clears the bulk mark and records the emeralds held before the sale. */
    @Inject(method = "completeSale", at = @At("HEAD"), remap = false)
    private void zentetraAdditions$beforeSale(Activity.Context ctx, VisitorEntity merchant,
            Item item, CallbackInfoReturnable<Boolean> cir) {
        // Cleared before the body runs, so a flag left by purseCoversLot or an earlier sale is not
        // charged to this sale; being static, the flag is shared by every tradesman.
        zentetraAdditions$bulkThisSale = false;
        try {
            // The count held before the sale is passed to TradesmanSkills.afterSale; 0 is used
            // when it cannot be read.
            zentetraAdditions$emeralds = TradesmanSkills.emeralds(ctx.npc());
        } catch (RuntimeException | LinkageError ignored) {
            zentetraAdditions$emeralds = 0;
        }
    }

    /** After a completed sale, uses up the bulk deal if one was used and hands the sale on. */
    @Inject(method = "completeSale", at = @At("RETURN"), remap = false)
    private void zentetraAdditions$afterSale(Activity.Context ctx, VisitorEntity merchant,
            Item item, CallbackInfoReturnable<Boolean> cir) {
        try {
            // A sale that did not complete consumes no bulk deal and is not reported.
            if (!cir.getReturnValueZ()) return;
            if (zentetraAdditions$bulkThisSale) SkillAbilities.bulkUsed(ctx, merchant);
            TradesmanSkills.afterSale(ctx, item, zentetraAdditions$emeralds);
        } catch (RuntimeException | LinkageError ignored) {
        } finally {
            // The finally clears the flag on every exit, including the early return and a caught
            // failure.
            zentetraAdditions$bulkThisSale = false;
        }
    }

    /** Replaces {@code chooseNext}'s haul size {@code 16} with the skill's value. */
    @ModifyConstant(method = "chooseNext", remap = false, constant = @Constant(intValue = 16))
    private int zentetraAdditions$goodsCarried(int v, Activity.Context ctx) {
        try {
            // The haul size comes wholly from the tree; the stock 16 is kept only if this lookup
            // fails.
            return SkillTrees.fetchesPerHaul(
                    SkillTrees.working(ctx.npc(), SkillTrees.Tree.TRADESMAN));
        } catch (RuntimeException | LinkageError ignored) {
            return v;
        }
    }

    /** Scales {@code startTalk}'s lengths {@code 28} and {@code 40} by the skill's pace, to no less than 10. */
    @ModifyConstant(method = "startTalk", remap = false, constant = { @Constant(intValue = 28), @Constant(intValue = 40) })
    private int zentetraAdditions$quickerSales(int v, Activity.Context ctx) {
        try {
            // Both talk lengths are scaled by the same pace and floored at 10. For example, 28 at
            // pace 0.5 gives 14, while 40 at pace 0.2 gives 8 and is raised to 10.
            return Math.max(10, (int) Math.round(v
                    * SkillTrees.talkPace(SkillTrees.working(ctx.npc(), SkillTrees.Tree.TRADESMAN))));
        } catch (RuntimeException | LinkageError ignored) {
            return v;
        }
    }
}
