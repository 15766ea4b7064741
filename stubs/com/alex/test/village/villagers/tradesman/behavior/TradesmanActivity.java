// Stand-in for the host villages mod: TradesmanActivity (takes goods from the sell box and sells them to the visiting
// merchant, through the village's market memory; plain steps, hook points, no AI rebuilt).
package com.alex.test.village.villagers.tradesman.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.economy.MarketMemory;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MerchantStallBuilding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.tradesman.SellBox;
import com.alex.test.village.visitors.MerchantCatalog;
import com.alex.test.village.visitors.MerchantOffer;
import com.alex.test.village.visitors.MerchantPricing;
import com.alex.test.village.visitors.MerchantTransactions;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class TradesmanActivity extends WorkActivity {
    /** One thing the merchant buys: its offer, the item and how many lots the tradesman carries. */
    public record Good(MerchantOffer offer, Item item, int sellableUnits) {}

    private Activity sub;
    private MoveActivity move;
    private List<?> talk;
    private int talkTicks;
    private BlockPos boxTarget;
    private boolean putAway;

    public TradesmanActivity() { super(Profession.TRADESMAN); }

    @Override
    public String name() { return "trading"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (sub != null) {
            if (sub.tickOuter(ctx) == Activity.Status.RUNNING) return Activity.Status.RUNNING;
            sub = null;
        }
        if (move != null) {
            if (move.tickOuter(ctx) == Activity.Status.RUNNING) return Activity.Status.RUNNING;
            move = null;
        }
        if (talk != null) return tickTalk(ctx);
        if (boxTarget != null) return tickBoxTake(ctx);
        return chooseNext(ctx);
    }

    protected void doStop(Activity.Context ctx) {
        if (sub != null) sub.stop(ctx);
        if (move != null) move.stop(ctx);
        sub = null;
        move = null;
        talk = null;
        boxTarget = null;
        putAway = false;
    }

    private static VisitorEntity merchant(Activity.Context ctx) { return MerchantTransactions.openMerchant(ctx.level(), ctx.mgr()); }

    private static int carried(InventoryManager inv, Item item) {
        int n = 0;
        for (ItemStack s : inv.getSlots()) if (!s.isEmpty() && s.is(item)) n += s.getCount();
        return n;
    }

    /** A merchant is in the village and the tradesman carries something it buys. */
    static boolean hasWork(Activity.Context ctx) {
        VisitorEntity merchant = merchant(ctx);
        return merchant != null && !goods(ctx, merchant).isEmpty();
    }

    /** The merchant's offers of which the tradesman carries at least a lot. */
    static List<Good> goods(Activity.Context ctx, VisitorEntity merchant) {
        List<Good> out = new ArrayList<>();
        for (MerchantOffer offer : MerchantCatalog.create(ctx.level(), ctx.mgr())) {
            int units = carried(ctx.npc().getInventory(), offer.item()) / Math.max(1, offer.lot());
            if (units > 0) out.add(new Good(offer, offer.item(), units));
        }
        return out;
    }

    /** The merchant's live price for a lot, in cents. */
    static int priceFor(Activity.Context ctx, VisitorEntity merchant, MerchantOffer offer) {
        return MerchantPricing.liveCents(ctx.level(), ctx.mgr(), merchant, offer.item(), offer.fullPrice());
    }

    static boolean purseCoversLot(Activity.Context ctx, VisitorEntity merchant, MerchantOffer offer) {
        return merchant.canPay(priceFor(ctx, merchant, offer));
    }

    /** Sells one lot of the item: the merchant pays, the village's market records the sale and pays out, the tradesman
     *  gets the emeralds. */
    boolean completeSale(Activity.Context ctx, VisitorEntity merchant, Item item) {
        for (MerchantOffer offer : MerchantCatalog.create(ctx.level(), ctx.mgr())) {
            if (offer.item() != item) continue;
            InventoryManager inv = ctx.npc().getInventory();
            int cents = priceFor(ctx, merchant, offer);
            if (carried(inv, item) < offer.lot() || !merchant.canPay(cents)) return false;
            merchant.pay(cents);
            int left = offer.lot();
            for (int i = 0; i < inv.size() && left > 0; i++) {
                if (inv.getSlot(i).isEmpty() || !inv.getSlot(i).is(item)) continue;
                int k = Math.min(left, inv.getSlot(i).getCount());
                inv.reduceSlot(i, k);
                left -= k;
            }
            // the market records the sale and pays the village what it holds in whole emeralds, to the tradesman
            MarketMemory market = MarketMemory.get(ctx.level().getServer());
            market.recordSale(ctx.mgr().getVillageId(), BuiltInRegistries.ITEM.getKey(item).toString(), 1, cents, ctx.level().getGameTime());
            int paid = market.payOut(ctx.mgr().getVillageId(), (cents + 99) / 100);
            if (paid > 0) inv.addItem(new ItemStack(Items.EMERALD, paid));
            return true;
        }
        return false;
    }

    /** Next: fetch from a sell box while carrying less than a haul, else go and sell. */
    Activity.Status chooseNext(Activity.Context ctx) {
        int haul = 16;
        VisitorEntity merchant = merchant(ctx);
        if (merchant == null) return nothingToSell(ctx);
        int carriedLots = 0;
        for (Good g : goods(ctx, merchant)) carriedLots += g.sellableUnits();
        if (carriedLots < haul) {
            for (Building b : ctx.mgr().getBuildings()) {
                if (!(b instanceof MerchantStallBuilding stall) || !stall.isValid()) continue;
                for (BlockPos barrel : accessibleBarrels(ctx, stall))
                    if (ctx.level().getBlockEntity(barrel) instanceof Container c && !c.isEmpty()) { boxTarget = barrel; return Activity.Status.RUNNING; }
            }
        }
        if (carriedLots == 0) return nothingToSell(ctx);
        move = stallMove(ctx, merchant.blockPosition());
        startTalk(ctx);
        return Activity.Status.RUNNING;
    }

    /** Nothing to sell: the activity goes on while there is still work for it (hasWork); else what she earned goes to
     *  Storage once, as the other workers' goods do, and the activity ends. */
    private Activity.Status nothingToSell(Activity.Context ctx) {
        if (hasWork(ctx)) return Activity.Status.RUNNING;
        if (putAway || DepositActivity.countDepositable(ctx) <= 0) return Activity.Status.DONE;
        putAway = true;
        sub = new DepositActivity();
        return Activity.Status.RUNNING;
    }

    /** Starts the haggling: it lasts 28 ticks, or 40 for a bigger load. */
    void startTalk(Activity.Context ctx) {
        VisitorEntity merchant = merchant(ctx);
        talk = merchant == null ? List.of() : goods(ctx, merchant);
        talkTicks = talk.size() > 2 ? 40 : 28;
    }

    private Activity.Status tickTalk(Activity.Context ctx) {
        if (--talkTicks > 0) return Activity.Status.RUNNING;
        VisitorEntity merchant = merchant(ctx);
        if (merchant != null)
            for (Object o : talk) {
                Good g = (Good) o;
                for (int i = 0; i < g.sellableUnits(); i++) if (!completeSale(ctx, merchant, g.item())) break;
            }
        talk = null;
        return Activity.Status.RUNNING;
    }

    /** Walks to the sell box and empties it into the inventory; gives the box up when it cannot be reached. */
    Activity.Status tickBoxTake(Activity.Context ctx) {
        if (!nearBarrel(ctx, boxTarget)) {
            BlockPos stand = barrelStand(ctx, boxTarget);
            if (stand == null || ctx.npc().blockPosition().equals(stand)) { blockBox(ctx); return Activity.Status.RUNNING; }
            move = stallMove(ctx, stand);
            return Activity.Status.RUNNING;
        }
        if (ctx.level().getBlockEntity(boxTarget) instanceof Container c)
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() || ctx.npc().getInventory().capacityFor(s) <= 0) continue;
                ctx.npc().getInventory().addItem(c.removeItem(i, Math.min(s.getCount(), ctx.npc().getInventory().capacityFor(s))));
            }
        boxTarget = null;
        return Activity.Status.RUNNING;
    }

    /** Gives up on the current box. */
    void blockBox(Activity.Context ctx) { boxTarget = null; }

    /** Room to stand: the cell and the one above are air. */
    static boolean allowedStand(Activity.Context ctx, BlockPos feet) {
        return ctx.level().getBlockState(feet).isAir() && ctx.level().getBlockState(feet.above()).isAir();
    }

    /** A cell beside the barrel to stand in, or null. */
    static BlockPos barrelStand(Activity.Context ctx, BlockPos barrel) {
        for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos p = barrel.relative(d);
            if (allowedStand(ctx, p)) return p;
        }
        return null;
    }

    /** Close enough to reach into the barrel. */
    static boolean nearBarrel(Activity.Context ctx, BlockPos barrel) {
        return ctx.npc().blockPosition().distSqr(barrel) <= 4.0;
    }

    static MoveActivity stallMove(Activity.Context ctx, BlockPos goal) { return new MoveActivity(goal, 0.6F); }

    /** The stall's barrels with a place to stand beside them. */
    static List<BlockPos> accessibleBarrels(Activity.Context ctx, MerchantStallBuilding stall) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos b : SellBox.barrels(ctx.level(), stall)) if (barrelStand(ctx, b) != null) out.add(b);
        return out;
    }
}
