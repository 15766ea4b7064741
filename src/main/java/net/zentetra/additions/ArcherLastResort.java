/*
 * Moves arrows lying on the ground near an NPC into its inventory, up to the number asked for, and
 * returns how many it took. Each stack is split, tagged with village ownership when a manager
 * exists, and then added to the inventory. The ground stack is then shrunk or removed. A diary
 * line is written when any arrows were picked up.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.archer.ArcherBowUtils;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class ArcherLastResort {

    private ArcherLastResort() {}

    public static int get(Activity.Context ctx, int wanted) {
        if (wanted <= 0) return 0;
        int got = 0;
        NpcEntity npc = ctx.npc();
        VillageManager mgr = ctx.mgr();
        // The search box is the NPC's bounds grown 2.5 blocks sideways and 1 block up and down.
        // Stacks that PlayerDrops marks as a player's are skipped.
        for (ItemEntity e : ctx.level().getEntitiesOfClass(
                ItemEntity.class,
                npc.getBoundingBox().inflate(2.5, 1.0, 2.5),
                x -> x.isAlive() && !PlayerDrops.isPlayers(x)
                        && ArcherBowUtils.isArrow(x.getItem()))) {
            if (got >= wanted) break;
            ItemStack stack = e.getItem();
            // Only what is still needed is taken. With wanted 5, got 2 and a ground stack of 10, n
            // is 3 and 7 stay on the ground.
            int n = Math.min(wanted - got, stack.getCount());
            ItemStack take = stack.copyWithCount(n);
            try {
                if (mgr != null) {
                    // If ownership tagging throws, the untagged copy is added instead.
                    take = VillageItemOwnership.produce(take, mgr);
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            // The ground stack changes only after the inventory accepts the copy. Once the
            // inventory refuses, the loop stops and that stack stays whole.
            if (!npc.getInventory().addItem(take)) break;
            stack.shrink(n);
            if (stack.isEmpty()) e.discard();
            else e.setItem(stack);
            got += n;
        }
        if (got > 0) {
            note(ctx, "no village arrows: picked up " + got + " from the ground");
        }
        return got;
    }

    private static void note(Activity.Context ctx, String what) {
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level())
                    + " ARCHER " + what);
        } catch (RuntimeException ignored) {
        }
    }
}
