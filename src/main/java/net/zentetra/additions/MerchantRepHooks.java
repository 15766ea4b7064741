/*
 * Public entry points for the merchant code, each passing on to MerchantRep, MerchantLedger or
 * Founding. The payment hook and the sale hook wrap each recorder in its own try, so an exception
 * in one is logged and the rest still run. wholesaleLots records the full sale in the ledger
 * before scaling the lots by the town's wholesale share.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Entry points called from the merchant code; the logic lives in {@link MerchantRep}
 *  and {@link MerchantLedger}. */
public final class MerchantRepHooks {
    private MerchantRepHooks() {
    }

    /**
     * Plain delegations with no guard, so any exception from MerchantRep reaches the caller.
     */
    public static double visitBonus(VillageManager mgr) {
        return MerchantRep.visitBonus(mgr);
    }

    public static long extraStay(VillageManager mgr) {
        return MerchantRep.extraStay(mgr);
    }

    /** Someone took the merchant's bed. */
    public static void bedTaken(VillageManager mgr, net.minecraft.server.level.ServerPlayer player) {
        // A failure is only logged, so the caller's bed handling carries on.
        try {
            MerchantRep.bedTaken(mgr, player);
        } catch (RuntimeException e) {
            Log.info("Merchant: couldn't take reputation for the bed: " + e);
        }
    }

    /** The market paid for a sale; the ledger, reputation and founding each record it. */
    public static void paid(UUID village, UUID player, int asked, int paid) {
        // each alone: one that fails must not take the others with it
        try {
            MerchantLedger.paid(village, asked, paid);
        } catch (RuntimeException e) {
            Log.info("Merchant ledger: couldn't record a payment: " + e);
        }
        try {
            MerchantRep.sold(village, player, paid);
        } catch (RuntimeException e) {
            Log.info("Merchant: couldn't add reputation for a sale: " + e);
        }
        try {
            Founding.merchantPaid(village, paid);
        } catch (RuntimeException e) {
            Log.info("Founding: " + e);
        }
    }

    /** How many of the sold lots the market takes, scaled by the wholesale share.
     *
     *  @param village the town selling
     *  @param item   what is sold
     *  @param lots   how many lots are sold
     *  @return the lots the market takes */
    public static double wholesaleLots(UUID village, String item, double lots) {
        // no meaningful sale here: leave the lots as they are
        if (!(lots > 0) || lots > 100_000) {
            return lots;
        }
        // recorded first, at the full amount
        try {
            MerchantLedger.sold(village, item, lots);
        } catch (RuntimeException e) {
            Log.info("Merchant ledger: couldn't record a sale: " + e);
        }
        // A share of 1 or more leaves the lots whole. Otherwise a share of 0.75 on 4 lots gives 3,
        // which is logged as 75%.
        double share = MerchantRep.wholesale(village);
        if (share >= 1.0) {
            return lots;
        }
        // one line per minute at most: enough to see it happen, not a flood
        long now = System.currentTimeMillis();
        if (now - loggedAt > 60_000) {
            loggedAt = now;
            Log.info("Merchant: Wholesale, the market remembers " + Math.round(share * 100)
                    + "% of a sale of " + item + " (" + lots + " lots)");
        }
        return lots * share;
    }

    /** when the last wholesale line was logged */
    private static long loggedAt;
}
