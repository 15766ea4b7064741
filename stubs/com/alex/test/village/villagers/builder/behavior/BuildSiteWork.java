// Stand-in for the host villages mod: BuildSiteWork (a builder's steps on one project: walk into reach, fetch the block
// from Storage or make it, place or clear it; plain steps, no AI rebuilt).
package com.alex.test.village.villagers.builder.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.NavGraph;
import com.alex.test.village.NavNode;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.ItemLossLog;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.builder.blueprint.Blueprint;
import com.alex.test.village.villagers.builder.craft.MaterialPlanner;
import com.alex.test.village.villagers.builder.project.BuildProjects;
import com.alex.test.village.villagers.builder.project.BuildSite;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BuildSiteWork {
    /** What a step of site work answers. */
    public enum Result { WORKING, DONE, FAILED }

    private final UUID projectId;
    private final Blueprint blueprint;
    private Activity sub;
    private BlockPos current;
    private BlockState wanted;
    private BuildSite.Need need;
    private int busyTicks;
    private int placed;
    private long deferredUntil;

    public BuildSiteWork(UUID projectId, Blueprint blueprint) { this.projectId = projectId; this.blueprint = blueprint; }

    /** A routable cell near the block, within reach of it, other than the block itself and {@code avoid}; null when none. */
    private static BlockPos standSpot(Activity.Context ctx, BuildProjects.Project project, Blueprint blueprint,
                                      BlockPos pos, BlockPos avoid) {
        NavGraph graph = ctx.mgr().getGraph();
        if (graph == null) return null;
        Predicate<NavNode> notAvoided = n -> !n.feetPos().equals(avoid);
        Predicate<NavNode> open = n -> ctx.level().getBlockState(n.feetPos()).isAir();
        NavNode node = graph.nearestRoutable(pos, 3, 2,
                n -> notAvoided.test(n) && open.test(n) && !n.feetPos().equals(pos) && n.feetPos().distSqr(pos) <= 25.0);
        return node == null ? null : node.feetPos();
    }

    /** One step: walk, work on the current cell, or pick the next one; DONE when the blueprint stands. */
    Result tick(Activity.Context ctx) {
        BuildProjects.Project project = BuildProjects.get(ctx.level().getServer()).byId(projectId);
        if (project == null) return Result.DONE;
        if (sub != null) {
            Activity.Status s = tickSub(ctx);
            if (s == Activity.Status.RUNNING) return Result.WORKING;
            if (s == Activity.Status.FAILED && sub instanceof MakeBuildMaterialsActivity) defer(ctx, project);
            sub = null;
        }
        if (current != null) {
            if (--busyTicks > 0) return Result.WORKING;
            if (need == BuildSite.Need.PLACE) place(ctx, current, wanted); else clear(ctx, current);
            current = null;
            return Result.WORKING;
        }
        long now = ctx.level().getGameTime();
        if (now < deferredUntil) return Result.WORKING;
        for (BlockPos off : blueprint.offsets()) {
            BlockPos pos = project.origin.offset(off);
            BlockState want = blueprint.stateAt(off);
            BuildSite.Need n = BuildSite.need(ctx.level().getBlockState(pos), want);
            if (n != null) return begin(ctx, project, blueprint, pos, want, n, now);
        }
        return finish(ctx, project, placed);
    }

    /** Takes up one cell: walk into reach first, then work on it for the block time. */
    Result begin(Activity.Context ctx, BuildProjects.Project project, Blueprint blueprint, BlockPos pos,
                 BlockState wanted, BuildSite.Need need, long now) {
        if (!inReach(ctx, pos)) {
            BlockPos stand = standSpot(ctx, project, blueprint, pos, null);
            if (stand == null) { project.idlePasses++; defer(ctx, project); return Result.WORKING; }
            sub = new MoveActivity(stand, 0.6F);
            return Result.WORKING;
        }
        Item item = wanted.getBlock().asItem();
        if (need == BuildSite.Need.PLACE && carried(ctx.npc().getInventory(), item) == 0 && fetch(ctx, item) == 0) {
            // the village has none: the builder makes what the rest of the build takes, if it can
            MaterialPlanner.Plan make = MakeBuildMaterialsActivity.villagePlan(ctx, BuiltInRegistries.ITEM.getKey(item).toString(),
                    stillToPlace(ctx, project, item), 64);
            if (make != null && !make.steps().isEmpty()) sub = new MakeBuildMaterialsActivity(make.item(), make.count());
            else defer(ctx, project);
            return Result.WORKING;
        }
        current = pos;
        this.wanted = wanted;
        this.need = need;
        busyTicks = 20;
        return Result.WORKING;
    }

    /** Puts the project aside for a while. */
    private void defer(Activity.Context ctx, BuildProjects.Project project) {
        deferredUntil = ctx.level().getGameTime() + 100;
        current = null;
    }

    /** Whether the builder can work on the block from where it stands (5 blocks). */
    private static boolean inReach(Activity.Context ctx, BlockPos pos) {
        return ctx.npc().blockPosition().distSqr(pos) <= 25.0;
    }

    /** Takes up to a stack of the item from the village's Storage; answers how many. */
    int fetch(Activity.Context ctx, Item item) {
        int want = 64;
        int got = 0;
        ItemStack sample = new ItemStack(item);
        for (Building b : ctx.mgr().getBuildings().stream().filter(b -> b instanceof StorageBuilding st && st.isValid()).toList()) {
            StorageBuilding st = (StorageBuilding) b;
            for (BlockPos chest : st.findChestsWithItem(ctx.level(), sample)) {
                if (got >= want) break;
                ItemStack s = st.withdrawItemFromChest(ctx.level(), chest, sample, want - got);
                got += s.getCount();
                if (!s.isEmpty()) ctx.npc().getInventory().addItem(s);
            }
        }
        return got;
    }

    /** Sets the block and uses up its item. */
    void place(Activity.Context ctx, BlockPos pos, BlockState wanted) {
        ctx.level().setBlock(pos, wanted, 3);
        take(ctx, wanted.getBlock().asItem(), 1);
        placed++;
    }

    /** Removes n of the item from the builder's inventory. */
    private static void take(Activity.Context ctx, Item item, int n) {
        InventoryManager inv = ctx.npc().getInventory();
        for (int i = 0; i < inv.size() && n > 0; i++) {
            ItemStack s = inv.getSlot(i);
            if (s.isEmpty() || !s.is(item)) continue;
            int k = Math.min(n, s.getCount());
            inv.reduceSlot(i, k);
            n -= k;
        }
    }

    /** Breaks the block in the way; what does not fit in the inventory is dropped. */
    void clear(Activity.Context ctx, BlockPos pos) {
        ItemStack drop = new ItemStack(ctx.level().getBlockState(pos).getBlock().asItem());
        ctx.level().destroyBlock(pos, false);
        if (!drop.isEmpty() && !ctx.npc().getInventory().addItem(drop)) ItemLossLog.pop(ctx, pos, drop, "cleared from build site");
    }

    /** One tick of the walk. */
    Activity.Status tickSub(Activity.Context ctx) { return sub.tickOuter(ctx); }

    /** The blueprint stands: the project is closed. */
    Result finish(Activity.Context ctx, BuildProjects.Project project, int placed) {
        BuildProjects.get(ctx.level().getServer()).remove(project.id);
        return Result.DONE;
    }

    /** How many blocks of the item the blueprint still wants placed. */
    private int stillToPlace(Activity.Context ctx, BuildProjects.Project project, Item item) {
        int n = 0;
        for (BlockPos off : blueprint.offsets())
            if (blueprint.stateAt(off).getBlock().asItem() == item && !ctx.level().getBlockState(project.origin.offset(off)).equals(blueprint.stateAt(off))) n++;
        return n;
    }

    private static int carried(InventoryManager inv, Item item) {
        return Arrays.stream(inv.getSlots()).filter(s -> !s.isEmpty() && s.is(item)).mapToInt(ItemStack::getCount).sum();
    }
}
