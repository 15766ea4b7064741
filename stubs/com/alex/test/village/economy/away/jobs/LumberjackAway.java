// Stand-in for the host villages mod: LumberjackAway, the lumberjack's work while the village's owner is away (plain:
// each dawn, a shift for the day past: a tree a TICKS_PER_TREE, its logs into Storage, a sapling the lumberjack carries
// back in each spot; tree growth is not simulated).
package com.alex.test.village.economy.away.jobs;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.away.AwayContext;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.lumberjack.behavior.LumberjackActivity;
import com.alex.test.village.villagers.lumberjack.data.TreeStructure;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LumberjackAway {
    /** Ticks of the time away an away lumberjack takes to fell a tree. */
    public static final int TICKS_PER_TREE = 2400;

    private LumberjackAway() {}

    /** The village's owner is away: offline or off the village's land, as the village notes it. */
    public static boolean ownerAway(VillageManager mgr, ServerLevel level) {
        return mgr.ownerAwaySince() >= 0;
    }

    /** The village's tick: at dawn, while its owner is away, each lumberjack (with an axe) works a shift for the day past. */
    public static void dawn(VillageManager mgr, ServerLevel level) {
        if (level.getDayTime() % 24000L != 0 || !ownerAway(mgr, level)) return;
        for (VillagerModel m : mgr.getVillagers()) {
            NpcEntity npc = m.puppet();
            if (npc == null || npc.getProfession() != Profession.LUMBERJACK) continue;
            for (ItemStack s : npc.getInventory().getSlots())
                if (!s.isEmpty() && s.is(ItemTags.AXES)) { new Shift(new AwayContext(mgr, level, 24000L)).work(npc); break; }
        }
    }

    /** One away shift of one lumberjack. */
    public static final class Shift {
        private final AwayContext ctx;

        public Shift(AwayContext ctx) {
            this.ctx = ctx;
        }

        /** Fells a tree for each TICKS_PER_TREE of the time away, nearest the bell first; answers how many. */
        public int work(NpcEntity npc) {
            int felled = 0;
            for (long t = TICKS_PER_TREE; t <= ctx.ticksAway; t += TICKS_PER_TREE, felled++) {
                BlockPos base = LumberjackActivity.findTree(ctx.level, ctx.mgr.getBellPos());
                if (base == null) break;
                TreeStructure tree = TreeStructure.scan(ctx.level, base);
                for (BlockPos log : tree.logs()) {
                    ItemStack wood = new ItemStack(ctx.level.getBlockState(log).getBlock().asItem());
                    ctx.level.destroyBlock(log, false);
                    store(npc, wood);
                }
                for (BlockPos leaf : tree.leaves()) ctx.level.destroyBlock(leaf, false);
                for (List<BlockPos> spot : saplingSpots(tree)) plant(npc.getInventory(), spot);
            }
            return felled;
        }

        /** Groups of spots where saplings go back after a felled tree, one list per sapling: the trunk's base cells. */
        public List<List<BlockPos>> saplingSpots(TreeStructure tree) {
            List<BlockPos> base = new ArrayList<>(List.of(tree.base()));
            if (tree.twoByTwo()) base.addAll(List.of(tree.base().east(), tree.base().south(), tree.base().east().south()));
            List<List<BlockPos>> spots = new ArrayList<>();
            spots.add(base);
            return spots;
        }

        /** Into the village's Storage, bound to the village as its own goods (noted as made while away); what doesn't fit
         *  stays in the pack. */
        private void store(NpcEntity npc, ItemStack stack) {
            ctx.mgr.awayMade().merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), Integer::sum);
            stack = VillageItemOwnership.produce(stack, ctx.mgr);
            for (Building b : ctx.mgr.getBuildings())
                if (b instanceof StorageBuilding s && s.isValid() && !stack.isEmpty()) stack = s.depositItems(ctx.level, stack);
            if (!stack.isEmpty()) npc.getInventory().addItem(stack);
        }

        /** A sapling the lumberjack carries on each free spot with dirt or grass below. */
        private void plant(InventoryManager inv, List<BlockPos> spot) {
            for (BlockPos p : spot)
                for (ItemStack s : inv.getSlots()) {
                    BlockState sapling = s.isEmpty() || !s.is(ItemTags.SAPLINGS) ? Blocks.AIR.defaultBlockState()
                            : BuiltInRegistries.BLOCK.get(BuiltInRegistries.ITEM.getKey(s.getItem())).defaultBlockState();
                    BlockState ground = ctx.level.getBlockState(p.below());
                    if (sapling.isAir() || !ctx.level.getBlockState(p).isAir() || !(ground.is(Blocks.DIRT) || ground.is(Blocks.GRASS_BLOCK))) continue;
                    s.shrink(1);
                    ctx.level.setBlockAndUpdate(p, sapling);
                    break;
                }
        }
    }
}
