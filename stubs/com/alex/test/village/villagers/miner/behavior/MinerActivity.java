// Stand-in for the host villages mod: MinerActivity (the miner's work, plain: down to the village's Mine, along its plan
// cell by cell, breaking what is still rock, taking the ore in the walls and lighting the dark; the yield to Storage).
package com.alex.test.village.villagers.miner.behavior;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.DepositActivity;
import com.alex.test.village.brain.MoveActivity;
import com.alex.test.village.brain.WorkActivity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.MineBuilding;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.miner.MineReservations;
import com.alex.test.village.villagers.miner.MineShaftPlan;
import com.alex.test.village.villagers.miner.PickaxeUtils;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

public class MinerActivity extends WorkActivity {
    /** Ticks between two steps of work (a block broken, a vein taken, a cell walked into). */
    public static final int STEP_TICKS = 10;
    /** A torch goes up where none is this close. */
    public static final int TORCH_GAP = 5;
    /** Ore blocks one vein gives at most. */
    public static final int VEIN_MAX = 16;
    /** Items of yield carried before a trip to Storage. */
    public static final int LOAD = 32;
    /** What an ore gives (the game's drops, without loot tables): other ore gives its own block. */
    private static final Map<Block, Item> DROPS = Map.of(Blocks.IRON_ORE, Items.RAW_IRON, Blocks.DEEPSLATE_IRON_ORE, Items.RAW_IRON,
            Blocks.GOLD_ORE, Items.RAW_GOLD, Blocks.COPPER_ORE, Items.RAW_COPPER, Blocks.COAL_ORE, Items.COAL,
            Blocks.EMERALD_ORE, Items.EMERALD, Blocks.DIAMOND_ORE, Items.DIAMOND);

    private MineShaftPlan plan;
    private UUID planMineId;
    private BlockPos wallOre;
    /** The plan cell worked on next; -1 while walking down to the mouth. */
    private int cell = -1;
    private Activity sub;
    private int wait;

    public MinerActivity() { super(Profession.MINER); }

    @Override
    public String name() { return "mining"; }

    /** One step every STEP_TICKS: wall ore first, then the next cell: its rock broken, then walked into (where the corridor
     *  is dark a torch goes up); at the end of the plan (or with a full pack) the yield goes to Storage. */
    @Override
    protected Activity.Status doTick(Activity.Context ctx) {
        if (sub != null) {
            Activity.Status s = sub.tickOuter(ctx);
            if (s == Activity.Status.RUNNING) return s;
            boolean deposited = sub instanceof DepositActivity;
            sub = null;
            if (deposited) return cell >= plan.cellCount() ? Activity.Status.DONE : Activity.Status.RUNNING;
            if (s == Activity.Status.FAILED) return Activity.Status.FAILED;
            maybeLightCorridor(ctx);
        }
        if (plan == null && !takeMine(ctx)) return Activity.Status.DONE;
        if (cell < 0) {
            cell = 0;
            return walk(plan.mouth());
        }
        if (--wait > 0) return Activity.Status.RUNNING;
        wait = STEP_TICKS;
        wallOre = nextWallOre(ctx);
        if (wallOre != null) {
            collectVein(ctx, wallOre);
            return Activity.Status.RUNNING;
        }
        while (cell < plan.cellCount() && plan.cell(cell) == null) cell++;
        if (cell >= plan.cellCount() || carried(ctx) >= LOAD) {
            if (carried(ctx) == 0) return Activity.Status.DONE;
            sub = new DepositActivity();
            return Activity.Status.RUNNING;
        }
        BlockPos feet = plan.cell(cell).floor();
        for (BlockPos p : List.of(feet.above(), feet)) {
            if (ctx.level().getBlockState(p).isAir()) continue;
            if (!permitted(ctx, p)) { cell++; return Activity.Status.RUNNING; }
            if (ctx.npc().blockPosition().distManhattan(p) > 4) return walk(approach(cell));
            breakBlock(ctx, p);
            return Activity.Status.RUNNING;
        }
        cell++;
        return walk(feet);
    }

    @Override
    protected void doStop(Activity.Context ctx) {
        if (sub != null) sub.stop(ctx);
        sub = null;
    }

    private Activity.Status walk(BlockPos to) {
        sub = new MoveActivity(to, 0.6F, false, true, Set.of());
        return Activity.Status.RUNNING;
    }

    /** The village's first Mine (not paused), and its plan. */
    private boolean takeMine(Activity.Context ctx) {
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof MineBuilding mine) || !b.isValid() || ctx.mgr().mineShape(mine.getItemFrameId()).paused()) continue;
            plan = MineReservations.planFor(mine, MineReservations.snapshot(ctx.level()), ctx.mgr());
            planMineId = mine.getItemFrameId();
            if (plan != null) return true;
        }
        return false;
    }

    /** Where to stand to break a cell's rock: the mouth or the nearest earlier cell. */
    private BlockPos approach(int i) {
        BlockPos to = plan.cell(i).floor(), best = plan.mouth();
        for (int j = 0; j < i; j++)
            if (plan.cell(j) != null && plan.cell(j).floor().distSqr(to) < best.distSqr(to)) best = plan.cell(j).floor();
        return best;
    }

    /** Items of yield in the pack. */
    private static int carried(Activity.Context ctx) {
        int n = 0;
        for (ItemStack s : ctx.npc().getInventory().getSlots()) if (s != null && isYield(s)) n += s.getCount();
        return n;
    }

    /** What a miner brings up: ore's drops and the rock it keeps. */
    public static boolean isYield(ItemStack s) {
        return DROPS.containsValue(s.getItem()) || s.is(Items.COBBLESTONE) || s.is(Items.GRAVEL) || s.is(Items.FLINT);
    }

    public static boolean isOre(BlockState state) { return state.is(Tags.Blocks.ORES); }

    /** Breaks one block: the yield goes into the inventory, the pickaxe wears, the work earns experience. */
    void breakBlock(Activity.Context ctx, BlockPos pos) {
        ServerLevel level = ctx.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || isProtected(ctx.mgr(), pos)) return;
        ItemStack tool = ctx.npc().getMainHandItem();
        for (ItemStack drop : yieldOf(ctx, pos, state, state, tool)) ctx.npc().getInventory().addItem(drop);
        level.destroyBlock(pos, false);
        wearPickaxe(ctx, isOre(state) ? 1 : 0);
        earn(ctx, Profession.MINER, 1F);
    }

    static List<ItemStack> yieldOf(Activity.Context ctx, BlockPos pos, BlockState state, BlockState yieldState, ItemStack tool) {
        return yieldOf(ctx.level(), pos, yieldState, ctx.npc(), tool);
    }

    /** What the block gives: an ore its drop (or its own block), rock nothing (plain: no loot tables). */
    static List<ItemStack> yieldOf(ServerLevel level, BlockPos pos, BlockState state, LivingEntity breaker, ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        if (!isOre(state)) return out;
        ItemStack s = new ItemStack(DROPS.getOrDefault(state.getBlock(), state.getBlock().asItem()));
        if (!s.isEmpty()) out.add(s);
        return out;
    }

    /** One point of wear on the held pickaxe; the block's experience mends it when it has Mending. */
    void wearPickaxe(Activity.Context ctx, int xp) {
        ItemStack tool = ctx.npc().getMainHandItem();
        if (!tool.isDamageableItem()) return;
        tool.setDamageValue(tool.getDamageValue() + 1);
        if (xp > 0 && EnchantmentHelper.has(tool, EnchantmentEffectComponents.REPAIR_WITH_XP))
            PickaxeUtils.repairFromExperience(ctx.level(), tool, xp);
    }

    /** Within the Mine's land: the square its longest tunnel reaches round the mouth. */
    private boolean ownedByMine(BlockPos pos) {
        if (plan == null) return false;
        BlockPos m = plan.mouth();
        int reach = Math.max(plan.mainLength(), Math.max(plan.leftLength(), plan.rightLength()));
        return Math.abs(pos.getX() - m.getX()) <= reach && Math.abs(pos.getZ() - m.getZ()) <= reach;
    }

    /** Within margin blocks (each way) of a tunnel block of the plan: a cell's floor block or the one above it. */
    boolean insideMine(BlockPos pos, int margin) {
        if (plan == null) return false;
        for (int i = 0; i < plan.cellCount(); i++) {
            if (plan.cell(i) == null) continue;
            BlockPos f = plan.cell(i).floor();
            if (Math.abs(pos.getX() - f.getX()) <= margin && Math.abs(pos.getZ() - f.getZ()) <= margin
                    && pos.getY() >= f.getY() - margin && pos.getY() <= f.getY() + 1 + margin) return true;
        }
        return false;
    }

    /** The miner may break the tunnel's blocks and its walls, on the Mine's land, outside the village's other rooms. */
    boolean permitted(Activity.Context ctx, BlockPos pos) { return insideMine(pos, 1) && ownedByMine(pos) && !isProtected(ctx.mgr(), pos); }

    boolean isProtected(VillageManager mgr, BlockPos pos) {
        return planMineId == null ? mgr.isProtectedRoomBlock(pos) : mgr.isProtectedRoomBlockExcept(pos, planMineId);
    }

    /** Ore in the tunnel's walls. */
    boolean wallOreWanted(Activity.Context ctx, BlockPos pos) {
        return insideMine(pos, 1) && isOre(ctx.level().getBlockState(pos));
    }

    /** Breaks the vein from pos: each joined ore block in the tunnel's walls that it may break, up to VEIN_MAX. */
    void collectVein(Activity.Context ctx, BlockPos pos) {
        ArrayDeque<BlockPos> todo = new ArrayDeque<>(List.of(pos));
        Set<BlockPos> seen = new HashSet<>(todo);
        for (int n = 0; !todo.isEmpty() && n < VEIN_MAX; ) {
            BlockPos p = todo.poll();
            if (!insideMine(p, 1) || !isOre(ctx.level().getBlockState(p)) || !permitted(ctx, p)) continue;
            breakBlock(ctx, p);
            n++;
            for (Direction d : Direction.values()) if (seen.add(p.relative(d))) todo.add(p.relative(d));
        }
    }

    /** Wanted ore beside the miner's feet or head, or null. */
    BlockPos nextWallOre(Activity.Context ctx) {
        BlockPos feet = ctx.npc().blockPosition();
        for (BlockPos at : List.of(feet, feet.above()))
            for (Direction d : Direction.values()) {
                BlockPos p = at.relative(d);
                if (wallOreWanted(ctx, p) && permitted(ctx, p)) return p;
            }
        return null;
    }

    /** Where no torch is within TORCH_GAP blocks, one from the pack goes on the wall beside the miner's head. */
    void maybeLightCorridor(Activity.Context ctx) {
        NpcEntity npc = ctx.npc();
        BlockPos head = npc.blockPosition().above();
        for (BlockPos p : BlockPos.betweenClosed(head.offset(-TORCH_GAP, -2, -TORCH_GAP), head.offset(TORCH_GAP, 1, TORCH_GAP)))
            if (ctx.level().getBlockState(p).is(Blocks.TORCH)) return;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos wall = head.relative(d);
            if (!ctx.level().getBlockState(wall).is(BlockTags.BASE_STONE_OVERWORLD) || insideMine(wall, 0)) continue;
            ItemStack[] slots = npc.getInventory().getSlots();
            for (int i = 0; i < slots.length; i++)
                if (slots[i] != null && slots[i].is(Items.TORCH)) {
                    npc.getInventory().reduceSlot(i, 1);
                    ctx.level().setBlockAndUpdate(wall, Blocks.TORCH.defaultBlockState());
                    return;
                }
            return;
        }
    }
}
