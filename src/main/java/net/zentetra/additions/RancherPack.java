/*
 * Every 600 calls to tick, this scans each village's live ranchers and finds any whose breeding is
 * stalled because the pack has no room for feed that Storage holds, then moves spare pack items
 * into Storage. tick paces the scan and walks the villagers, check uses Ranching's breeding checks
 * and VillageStock counts to decide whether a rancher is blocked, and makeRoom does the moving.
 * makeRoom keeps feed, shears, leads, rancher tools and up to KEEP_FOOD edible items in the pack.
 * The tick counter is one static value shared by every village.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.villagers.butcher.lead.LeadSupply;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.rancher.RanchAnimals;
import com.alex.test.village.villagers.rancher.RancherFeedReserve;
import com.alex.test.village.villagers.supplies.ProfessionSupplyRules;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Periodically checks ranchers whose pack is too full to take breeding feed
 * that Storage has, and moves spare items into Storage to make room.
 */
final class RancherPack {

    /** Edible food a rancher keeps on hand when the pack is cleared. */
    private static final int KEEP_FOOD = 16;

    /**
     * Counts calls since the last scan and is reset to 0 when it reaches 600.
     */
    private static int ticks;

    static void tick(MinecraftServer server) {
        if (!Config.on(Config.RANCHER_PACK_ON)) return;
        // The counter only advances while the feature is on, so calls 1 to 599 return early and
        // the 600th runs the scan.
        if (++ticks < 600) return;
        ticks = 0;
        for (VillageManager mgr : VillageManagerRegistry.get(server).all()) {
            // Storage counts and moves need a ServerLevel, so other levels are skipped.
            if (!(mgr.getLevel() instanceof ServerLevel level)) continue;
            for (VillagerModel model : mgr.getVillagers()) {
                NpcEntity npc = model.puppet();
                if (npc == null || !npc.isAlive()) continue;
                if (npc.getProfession() != Profession.RANCHER) continue;
                // A failure for one rancher is logged, and the loop goes on to the next villager.
                try {
                    check(level, mgr, model, npc);
                } catch (RuntimeException | LinkageError e) {
                    Log.info("Rancher pack check failed: " + e);
                }
            }
        }
    }

    private static void check(ServerLevel level, VillageManager mgr,
                               VillagerModel model, NpcEntity npc) {
        Activity.Context ctx = Ranching.context(mgr, model);
        if (ctx == null) return;
        InventoryManager inv = npc.getInventory();
        // blocked = some species this rancher breeds can't be fed, Storage
        // holds enough of a feed for it, but the pack has no room for a pair's worth
        boolean blocked = false;
        // The label lets the inner feed loop end the whole species scan as soon as one blocked
        // case is found.
        outer:
        for (EntityType<?> kind : Ranching.KINDS) {
            if (!Ranching.breeder(npc, kind)) continue;
            // A species the rancher can already feed, from the pack or by fetching, never counts
            // as blocked.
            if (Ranching.canFeed(ctx, kind)) continue;
            int need = Ranching.perPair(ctx);
            for (Item feed : RanchAnimals.breedFoodsFor(kind)) {
                if (VillageStock.count(level, mgr, feed) < need) continue;
                // Example with need 4: Storage holds 10 of a feed and the pack fits only 2, so the
                // rancher is blocked; if the pack fits 4, the next feed is tried.
                if (inv.capacityFor(new ItemStack(feed)) >= need) continue;
                blocked = true;
                break outer;
            }
        }
        if (!blocked) return;
        // moved is 0 when every stack must stay or Storage takes nothing; then nothing is logged.
        int moved = makeRoom(level, mgr, npc, inv);
        if (moved > 0) {
            Log.info("Rancher " + npc.getName().getString()
                    + " put " + moved + " item(s) into Storage to make room for feed");
            // A diary failure is ignored, because the items have already been moved by this point.
            try {
                ctx.brain().diary()
                        .log(VillagerDiary.ts(level)
                                + " RANCHER pack full: put " + moved
                                + " item(s) into Storage to make room for feed");
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Moves items into Storage, leaving feed, shears, leads, tools and some food in the pack. */
    private static int makeRoom(ServerLevel level, VillageManager mgr,
                                 NpcEntity npc, InventoryManager inv) {
        // Matching is by Item, so every stack of a reserved feed stays whole.
        Set<Item> keep = new HashSet<>(RancherFeedReserve.feeds(npc));
        keep.add(Items.SHEARS);
        List<ProfessionToolRequirement> tools =
                ProfessionSupplyRules.toolRequirements(Profession.RANCHER);
        // The food budget is shared across all slots and used up in slot order.
        int foodLeft = KEEP_FOOD;
        int moved = 0;
        // The array only supplies the slot count; each stack is read through getSlot.
        ItemStack[] slots = inv.getSlots();
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = inv.getSlot(i);
            if (s == null || s.isEmpty()) continue;
            if (keep.contains(s.getItem())) continue;
            if (s.is(LeadSupply.VILLAGER_LEADS)) continue; // leads stay with the rancher
            if (isTool(s, tools)) continue;
            int giveBack = s.getCount();
            // Example: the first food stack of 10 all stays and leaves foodLeft at 6; a later
            // stack of 20 keeps 6 and offers 14. Milk buckets never use up the budget.
            if (s.has(DataComponents.FOOD) && !s.is(Items.MILK_BUCKET) && foodLeft > 0) {
                int stay = Math.min(foodLeft, s.getCount());
                foodLeft -= stay;
                giveBack -= stay;
                if (giveBack <= 0) continue;
            }
            // A copy is offered so that the slot stays unchanged until Storage reports what it
            // accepted.
            ItemStack stack = s.copyWithCount(giveBack);
            ItemStack left = VillageStock.putAsIs(level, mgr, stack);
            int went = giveBack - left.getCount();
            // When Storage takes nothing, the loop stops and later slots are left as they are.
            if (went <= 0) break; // storage full too
            // The slot shrinks only by the accepted amount, so a partly stored stack keeps its
            // remainder.
            inv.reduceSlot(i, went);
            moved += went;
        }
        return moved;
    }

    /**
     * True when the stack matches the tag of any tool requirement for ranchers.
     */
    private static boolean isTool(ItemStack s, Iterable<ProfessionToolRequirement> tools) {
        for (ProfessionToolRequirement r : tools) {
            if (s.is(r.toolTag())) return true;
        }
        return false;
    }

    private RancherPack() {}
}
