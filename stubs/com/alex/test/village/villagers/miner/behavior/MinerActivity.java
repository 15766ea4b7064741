// Stand-in for the host villages mod: MinerActivity (the miner's work; block breaking and hook points, no AI rebuilt).
package com.alex.test.village.villagers.miner.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.miner.MineShaftPlan;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MinerActivity extends WorkActivity {
    private MineShaftPlan plan;
    private UUID planMineId;
    private BlockPos wallOre;

    public MinerActivity() { super(Profession.MINER); }

    @Override
    public String name() { return "mining"; }

    @Override
    protected Activity.Status tick(Activity.Context ctx) { return plan == null ? Activity.Status.DONE : Activity.Status.RUNNING; }

    public static boolean isOre(BlockState state) {
        return state.is(Blocks.IRON_ORE) || state.is(Blocks.COAL_ORE) || state.is(Blocks.COPPER_ORE) || state.is(Blocks.GOLD_ORE);
    }

    /** Breaks one block: the yield goes into the inventory, the pickaxe wears. */
    void breakBlock(Activity.Context ctx, BlockPos pos) {
        ServerLevel level = ctx.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || isProtected(ctx.mgr(), pos)) return;
        ItemStack tool = ctx.npc().getMainHandItem();
        for (ItemStack drop : yieldOf(ctx, pos, state, state, tool)) ctx.npc().getInventory().addItem(drop);
        level.destroyBlock(pos, false);
        wearPickaxe(ctx, isOre(state) ? 1 : 0);
    }

    static List<ItemStack> yieldOf(Activity.Context ctx, BlockPos pos, BlockState state, BlockState yieldState, ItemStack tool) {
        return yieldOf(ctx.level(), pos, yieldState, ctx.npc(), tool);
    }

    /** What the block gives: the block's own item (plain: no loot tables). */
    static List<ItemStack> yieldOf(ServerLevel level, BlockPos pos, BlockState state, LivingEntity breaker, ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        ItemStack s = new ItemStack(state.getBlock().asItem());
        if (!s.isEmpty()) out.add(s);
        return out;
    }

    /** One point of wear on the held pickaxe. */
    void wearPickaxe(Activity.Context ctx, int xp) {
        ItemStack tool = ctx.npc().getMainHandItem();
        if (tool.isDamageableItem()) tool.setDamageValue(tool.getDamageValue() + 1);
    }

    private boolean ownedByMine(BlockPos pos) { return plan != null && insideMine(pos, 0); }

    boolean insideMine(BlockPos pos, int margin) {
        if (plan == null) return false;
        BlockPos m = plan.mouth();
        int reach = Math.max(plan.mainLength(), Math.max(plan.leftLength(), plan.rightLength())) + margin;
        return Math.abs(pos.getX() - m.getX()) <= reach && Math.abs(pos.getZ() - m.getZ()) <= reach;
    }

    boolean permitted(Activity.Context ctx, BlockPos pos) { return ownedByMine(pos) && !isProtected(ctx.mgr(), pos); }

    boolean isProtected(VillageManager mgr, BlockPos pos) {
        return planMineId == null ? mgr.isProtectedRoomBlock(pos) : mgr.isProtectedRoomBlockExcept(pos, planMineId);
    }

    boolean wallOreWanted(Activity.Context ctx, BlockPos pos) {
        return insideMine(pos, 2) && isOre(ctx.level().getBlockState(pos));
    }

    void collectVein(Activity.Context ctx, BlockPos pos) {
        if (insideMine(pos, 2) && isOre(ctx.level().getBlockState(pos))) breakBlock(ctx, pos);
    }

    BlockPos nextWallOre(Activity.Context ctx) { return wallOre; }

    /** Places a torch where the corridor is dark (the stand-in only uses one from the inventory). */
    void maybeLightCorridor(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        ItemStack[] slots = npc.getInventory().getSlots();
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null && slots[i].is(Items.TORCH)) { npc.getInventory().reduceSlot(i, 1); return; }
    }
}
