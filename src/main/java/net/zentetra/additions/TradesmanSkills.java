/*
 * Hooks the Tradesman skill into selling and filters the goods list a ZenteTra merchant sale
 * works from. goods reads each good through reflected accessors that reflect resolves once from
 * the first good's class; a failure sets broken, which stays set. While broken, goods returns null
 * and ZenteTra's own list is used. When it works, goods removes the held-back item and, under the
 * no-loss rule, anything below its normal price. From level 25 it sorts by sellable units.
 * afterSale turns a finished sale into XP and an extra-emerald roll, comparing against a count the
 * caller took with emeralds before the sale.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.economy.MarketMemory;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.visitors.MerchantOffer;
import com.alex.test.village.visitors.MerchantPricing;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Tradesman tree's hooks into ZenteTra. ZenteTra's goods list is read by reflection;
 * if its shape changes, the market reading and the no-loss rule switch off with a log line.
 */
public final class TradesmanSkills {
    /**
     * Resolved once from the first good's class and then reused for every good, so all goods are
     * assumed to share that class.
     */
    private static Method goodOffer, goodItem, goodUnits;
    /**
     * Once true it is never cleared in this code, so the market reading stays off until the class
     * is loaded again.
     */
    private static boolean broken;

    private static boolean reflect(Object good) {
        if (broken) return false;
        // goodUnits is assigned last, so a non-null value means all three handles were resolved.
        if (goodUnits != null) return true;
        try {
            Class<?> c = good.getClass();
            // getMethod finds public methods only; setAccessible still lets them be invoked when
            // the declaring class is not public.
            goodOffer = c.getMethod("offer"); goodOffer.setAccessible(true);
            goodItem = c.getMethod("item"); goodItem.setAccessible(true);
            goodUnits = c.getMethod("sellableUnits"); goodUnits.setAccessible(true);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            Log.info("Tradesman skills: ZenteTra's goods list changed, so Reads the market "
                    + "and the no-loss rule are off: " + e);
            return false;
        }
    }

    /**
     * True when the Merchant's live price for the item is below the offer's normal price.
     */
    static boolean belowNormal(Activity.Context ctx, VisitorEntity merchant,
                               MerchantOffer offer, Item item) {
        int live = MerchantPricing.liveCents(ctx.level(), ctx.mgr(), merchant, item,
                offer.fullPrice());
        int normal = MarketMemory.centsAt(offer.fullPrice(), 1.0);
        // The comparison is strictly lower, so a live price equal to the normal price still counts
        // as allowed.
        return live < normal;
    }

    /**
     * NPC UUID to the game time of its last "won't sell" diary note, used to allow at most one
     * note per 1200 ticks.
     */
    private static final Map<UUID, Long> benchedNote = new HashMap<>();

    /**
     * Returns the goods filtered and ordered for the Tradesman, or null to leave ZenteTra's
     * list alone. Leaves out the item the rep asked to hold back, drops goods that would sell
     * below their normal price when the no-loss rule is on, and from level 25 sorts the goods
     * with the most sellable units first.
     */
    public static List<Object> goods(Activity.Context ctx, VisitorEntity merchant,
                                     List<?> goods) {
        if (merchant == null) return null;
        Item hold = null;
        // The hold request is read before the other checks; if it fails, the failure is logged and
        // nothing is held back.
        try {
            hold = MerchantRep.tradesmanRequest(ctx.mgr(), ctx.level(), ctx.npc());
        } catch (RuntimeException | LinkageError e) { Log.info("Tradesman request: " + e); }
        // Only the first good is used to resolve the reflected methods.
        if (goods == null || goods.isEmpty() || !reflect(goods.get(0))) return null;

        int level = SkillTrees.working(ctx.npc(), SkillTrees.Tree.TRADESMAN);
        boolean noLoss = Config.on(Config.TRADE_NEVER_BELOW);
        boolean reads = level >= 25;
        // Returning null when there is no filter and no sort leaves ZenteTra's list untouched.
        if (!noLoss && !reads && hold == null) return null;

        List<Object> out = new ArrayList<>(goods.size());
        try {
            for (Object g : goods) {
                // Items are compared by identity, since each item type is a single registered
                // instance.
                if (hold != null && goodItem.invoke(g) == hold) continue;
                if (noLoss && belowNormal(ctx, merchant, (MerchantOffer) goodOffer.invoke(g),
                        (Item) goodItem.invoke(g))) {
                    long now = ctx.level().getGameTime();
                    // With no earlier note the default is 0, so the first note only appears once
                    // game time passes 1200.
                    if (now - benchedNote.getOrDefault(ctx.npc().getUUID(), 0L) > 1200) {
                        benchedNote.put(ctx.npc().getUUID(), now);
                        try { ctx.brain().diary().log("TRADESMAN won't sell "
                                + ((Item) goodItem.invoke(g)).getDescription().getString()
                                + " below its normal price"); } catch (RuntimeException ignored) {}
                    }
                    // The good is dropped whether or not a note was written.
                    continue;
                }
                out.add(g);
            }
            if (reads) {
                Map<Object, Integer> units = new HashMap<>();
                // Unit counts are read once per good before sorting, so the comparator never
                // invokes reflection.
                for (Object g : out) units.put(g, (Integer) goodUnits.invoke(g));
                // reversed gives most units first; List.sort is stable, so goods with equal counts
                // keep their original order.
                out.sort(Comparator.<Object>comparingInt(g -> units.get(g)).reversed());
            }
            return out;
        } catch (ReflectiveOperationException | ClassCastException e) {
            broken = true;
            Log.info("Tradesman skills: ZenteTra's goods list changed, so Reads the market "
                    + "and the no-loss rule are off: " + e);
            return null;
        }
    }

    /** Emeralds in the NPC's first 27 inventory slots. */
    public static int emeralds(NpcEntity npc) {
        // Only slots 0 to 26 are counted, so afterSale's before and after counts must cover the
        // same slots.
        int n = 0;
        InventoryManager inv = npc.getInventory();
        for (int s = 0; s < 27; s++) {
            ItemStack st = inv.getSlot(s);
            if (st.is(Items.EMERALD)) n += st.getCount();
        }
        return n;
    }

    /**
     * Tradesman XP for a sale: 0.5 per item in the lot plus 2 per emerald earned. Then a roll
     * for one extra emerald, paid into the NPC's inventory, or the village stock when full.
     */
    public static void afterSale(Activity.Context ctx, Item item, int emeraldsBefore) {
        // Example: a lot of 4 with 3 emeralds earned gives 2 XP under the "items" tag plus 6 XP.
        var npc = ctx.npc();
        int level = SkillTrees.working(npc, SkillTrees.Tree.TRADESMAN);
        // An NPC with no Tradesman level gets neither XP nor the extra-emerald roll.
        if (level <= 0) return;
        // Clamped at 0, so an NPC holding fewer emeralds than before the sale gains no emerald XP.
        int earned = Math.max(0, emeralds(npc) - emeraldsBefore);
        int lot = 1;
        // If the lot size cannot be read, the lot counts as 1.
        try { lot = MerchantPricing.lotSize(item); } catch (RuntimeException | LinkageError e) { }
        SkillTrees.addXp(npc, SkillTrees.Tree.TRADESMAN, 0.5f * lot, "items", 20f);
        SkillTrees.addXp(npc, SkillTrees.Tree.TRADESMAN, 2f * earned, null, 0f);

        // Roll for one more emerald out of the Merchant.
        if (ctx.level().random.nextDouble() < SkillTrees.extraEmerald(level)) {
            ItemStack e = VillageItemOwnership.produce(new ItemStack(Items.EMERALD),
                    ctx.mgr());
            // When the NPC's inventory refuses the emerald, it goes to the village stock instead
            // of being lost.
            if (!npc.getInventory().addItem(e)) VillageStock.put(ctx.level(), ctx.mgr(), e);
            try { ctx.brain().diary().log("TRADESMAN haggled one more emerald out of the "
                    + "Merchant"); } catch (RuntimeException ignored) {}
        }
    }

    private TradesmanSkills() {}
}
