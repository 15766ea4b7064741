// Stand-in for the host villages mod: FarmerActivity (the farmer's field work; plain block changes, hook points, no AI rebuilt;
// with no field job left while food is urgent, bone meal on a growing crop, taken from Storage, where a bone makes three).
package com.alex.test.village.villagers.farmer.behavior;

import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.SpotWalk;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.farmer.FarmerBoneMeal;
import com.alex.test.village.villagers.farmer.FarmerManager;
import com.alex.test.village.villagers.farmer.settings.FarmerPlantingResources;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FarmerActivity extends WorkActivity {
    /** What a ripe crop gives besides its seed. */
    private static final Map<Block, Item> PRODUCE = Map.of(Blocks.WHEAT, Items.WHEAT, Blocks.CARROTS, Items.CARROT,
            Blocks.BEETROOTS, Items.BEETROOT);
    private static final Map<Block, Item> SEED = Map.of(Blocks.WHEAT, Items.WHEAT_SEEDS, Blocks.BEETROOTS, Items.BEETROOT_SEEDS);

    private FarmerManager.Job job;
    private MoveActivity move;
    private BlockPos growing;
    private final SpotWalk walk = new SpotWalk();

    public FarmerActivity() { super(Profession.FARMER); }

    @Override
    public String name() { return "farming"; }

    protected Activity.Status doTick(Activity.Context ctx) {
        if (job == null) {
            job = FarmerManager.of(ctx.mgr()).requestJob(ctx.level(), ctx.mgr(), ctx.npc(), 0);
            if (job == null) return boneMeal(ctx);
            walk.stop(ctx);
            move = new MoveActivity(job.target(), 0.6F);
        }
        if (move != null) {
            if (move.tickOuter(ctx) == Activity.Status.RUNNING) return Activity.Status.RUNNING;
            move = null;
        }
        performJob(ctx, job);
        job = null;
        return Activity.Status.RUNNING;
    }

    protected void doStop(Activity.Context ctx) {
        if (move != null) move.stop(ctx);
        walk.stop(ctx);
        job = null;
        move = null;
        growing = null;
    }

    /** Bone meal on a growing crop while the village's food is urgent: from the pack, else fetched from Storage first. */
    private Activity.Status boneMeal(Activity.Context ctx) {
        if (growing == null) {
            if (FarmerBoneMeal.foodUrgency(ctx.level(), ctx.mgr()) < FarmerBoneMeal.URGENT) return Activity.Status.DONE;
            growing = FarmerBoneMeal.growingCrop(ctx.level(), ctx.mgr());
            if (growing == null) return Activity.Status.DONE;
        }
        InventoryManager inv = ctx.npc().getInventory();
        if (inv.count(Items.BONE_MEAL) == 0) {
            StorageBuilding storage = null;
            for (Building b : ctx.mgr().getBuildings()) if (b instanceof StorageBuilding st && st.isValid()) storage = st;
            Activity.Status w = storage == null ? Activity.Status.FAILED : walk.tick(ctx, storage.getDoorPos());
            if (w == Activity.Status.RUNNING) return w;
            if (w == Activity.Status.FAILED || !takeBoneMeal(ctx, storage)) {
                growing = null;
                return Activity.Status.DONE;
            }
        }
        Activity.Status w = walk.tick(ctx, growing);
        if (w == Activity.Status.RUNNING) return w;
        if (w == Activity.Status.DONE && FarmerBoneMeal.apply(ctx.level(), growing)) {
            inv.take(Items.BONE_MEAL, 1);
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " FARMER used bone meal on the "
                    + ctx.level().getBlockState(growing).getBlock().getIdString() + " at " + growing.toShortString());
        }
        growing = null;
        return w;
    }

    /** One bone meal from Storage, else a bone, ground into three. */
    private static boolean takeBoneMeal(Activity.Context ctx, StorageBuilding storage) {
        ItemStack got = storage.withdrawMatchingNear(ctx.level(), storage.getDoorPos(), 32 * 32, s -> s.is(Items.BONE_MEAL));
        if (got.isEmpty() && !storage.withdrawMatchingNear(ctx.level(), storage.getDoorPos(), 32 * 32, s -> s.is(Items.BONE)).isEmpty())
            got = new ItemStack(Items.BONE_MEAL, 3);
        return !got.isEmpty() && ctx.npc().getInventory().addItem(got);
    }

    /** Does the job at its spot; true when it was done. */
    boolean performJob(Activity.Context ctx, FarmerManager.Job job) {
        return switch (job.type()) {
            case HARVEST -> harvestCrop(ctx, job);
            case PLANT -> {
                Item seed = seedInInventory(ctx.npc().getInventory());
                yield seed != null && plant(ctx, job.target(), seed);
            }
            case TILL, EXPAND -> {
                if (!ctx.level().getBlockState(job.target()).is(Blocks.DIRT)) yield false;
                ctx.level().setBlock(job.target(), Blocks.FARMLAND.defaultBlockState(), 3);
                yield true;
            }
        };
    }

    private static Item seedInInventory(InventoryManager inv) {
        for (ItemStack s : inv.getSlots()) if (!s.isEmpty() && FarmerPlantingResources.isSupported(s.getItem())) return s.getItem();
        return null;
    }

    /** Harvests the job's crop if it is ripe. */
    boolean harvestCrop(Activity.Context ctx, FarmerManager.Job job) {
        if (!FarmerManager.isMatureCrop(ctx.level().getBlockState(job.target()))) return false;
        return harvestBlock(ctx, job.target());
    }

    boolean harvestBlock(Activity.Context ctx, BlockPos pos) { return harvestBlock(ctx, pos, ctx.npc().getMainHandItem()); }

    /** Breaks the crop: its produce and a seed go into the inventory, the tool wears one point. */
    boolean harvestBlock(Activity.Context ctx, BlockPos pos, ItemStack tool) {
        BlockState state = ctx.level().getBlockState(pos);
        if (!(state.getBlock() instanceof CropBlock)) return false;
        Item produce = PRODUCE.get(state.getBlock());
        Item seed = SEED.get(state.getBlock());
        ctx.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (produce != null) ctx.npc().getInventory().addItem(new ItemStack(produce));
        if (seed != null) ctx.npc().getInventory().addItem(new ItemStack(seed));
        if (tool != null && tool.isDamageableItem()) tool.setDamageValue(tool.getDamageValue() + 1);
        return true;
    }

    /** Plants the item on the farmland below pos, using one from the inventory. */
    boolean plant(Activity.Context ctx, BlockPos pos, Item item) {
        Block crop = FarmerPlantingResources.cropFor(item);
        if (crop == null || !ctx.level().getBlockState(pos).isAir()
                || !ctx.level().getBlockState(pos.below()).is(Blocks.FARMLAND)) return false;
        InventoryManager inv = ctx.npc().getInventory();
        for (int i = 0; i < inv.size(); i++) {
            if (inv.getSlot(i).isEmpty() || !inv.getSlot(i).is(item)) continue;
            inv.reduceSlot(i, 1);
            ctx.level().setBlock(pos, crop.defaultBlockState(), 3);
            return true;
        }
        return false;
    }
}
