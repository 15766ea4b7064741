// Stand-in for the host villages mod: FetchFromStorageActivity, walk to the village's Storage (beside the chest that
// holds what is wanted; a chest it can't walk to is marked unreachable a while) and take items of one kind, or one
// item, or a job's tool, from its chests (plain: real chest reads and withdrawals; no AI rebuilt).
package com.alex.test.village.brain;

import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.archer.behavior.GetBowActivity;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.supplies.ProfessionSupplyRules;
import com.alex.test.village.villagers.supplies.StorageSupplyRestocker;
import com.alex.test.village.villagers.tools.ProfessionToolRequirement;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FetchFromStorageActivity extends Activity {
    private static final Predicate<Item> SKIP_NONE = item -> false;
    /** Ticks a chest that could not be walked to stays marked unreachable. */
    public static final int UNREACHABLE_TICKS = 2400;

    private final String activityName;
    protected final StorageBuilding.ResourceType type;
    protected final int amount;
    /** Items this fetch leaves in the chests: none, or all but the one item it is for. */
    private final Predicate<Item> skip;
    /** The job's tool this fetch is for, or null. */
    private final ProfessionToolRequirement tool;
    protected StorageBuilding storage;
    protected int taken;
    private MoveActivity move;
    private BlockPos chest;

    public FetchFromStorageActivity(String activityName, StorageBuilding.ResourceType type, int amount) {
        this(activityName, type, amount, SKIP_NONE, null);
    }

    /** A fetch of one item (any other is left in the chests). */
    public FetchFromStorageActivity(String activityName, Item item, int amount) {
        this(activityName, StorageBuilding.ResourceType.ANY, amount, other -> other != item, null);
    }

    /** A fetch of a job's tool: to the chest that holds the best one it may take, which the supply restocker takes. */
    public FetchFromStorageActivity(String activityName, ProfessionToolRequirement tool) {
        this(activityName, StorageBuilding.ResourceType.ANY, 1, SKIP_NONE, tool);
    }

    private FetchFromStorageActivity(String activityName, StorageBuilding.ResourceType type, int amount, Predicate<Item> skip,
                                     ProfessionToolRequirement tool) {
        this.activityName = activityName;
        this.type = type;
        this.amount = amount;
        this.skip = skip;
        this.tool = tool;
    }

    /** The trip for the job's tool when the worker carries none and the nearest Storage holds one it may take (the
     *  Archer's through GetBowActivity); null else. */
    static FetchFromStorageActivity toolTrip(Context ctx, Profession job) {
        StorageBuilding storage = nearestStorage(ctx);
        if (storage == null) return null;
        for (ProfessionToolRequirement req : ProfessionSupplyRules.toolRequirements(job))
            if (!StorageSupplyRestocker.carriesTool(ctx.npc(), req) && StorageSupplyRestocker.bestTool(ctx, storage, req) != null)
                return req == GetBowActivity.REQUIREMENT ? new GetBowActivity() : new FetchFromStorageActivity(req.activityName(), req);
        return null;
    }

    @Override
    public String name() {
        return activityName;
    }

    /** The Storage to fetch from: the nearest valid one of the village; for food, the nearest with food it may take. */
    public StorageBuilding selectStorage(Context ctx) {
        return type == StorageBuilding.ResourceType.FOOD ? nearestStorage(ctx, s -> hasFoodItMayTake(ctx, s)) : nearestStorage(ctx);
    }

    public static StorageBuilding nearestStorage(Context ctx) { return nearestStorage(ctx, s -> true); }

    private static StorageBuilding nearestStorage(Context ctx, Predicate<StorageBuilding> ok) {
        StorageBuilding best = null;
        double bestD = Double.MAX_VALUE;
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof StorageBuilding s) || !s.isValid() || s.getDoorPos() == null || !ok.test(s)) continue;
            double d = s.getDoorPos().distSqr(ctx.npc().blockPosition());
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return best;
    }

    /** The walk to a Storage (null without one), shared with DepositActivity: to where the room says to stand beside
     *  the chest, or to its door when there is no chest to go to or no spot beside it. */
    static MoveActivity walkTo(Context ctx, StorageBuilding storage, BlockPos chest) {
        if (storage == null) return null;
        BlockPos stand = chest == null ? null : storage.getWalkTargetBeside(chest, ctx.mgr().getGraph(), ctx.npc().blockPosition());
        return new MoveActivity(stand != null ? stand : storage.getDoorPos(), 0.6F);
    }

    /**
     * One tick of a trip to the Storage, shared with DepositActivity: walks there (the walk is stopped when it ends), then
     * transacts once. RUNNING only while the walk goes on. A chest it could not walk to is marked unreachable for a while.
     */
    static Status tripTick(Context ctx, StorageBuilding storage, BlockPos chest, MoveActivity move, BooleanSupplier transact) {
        if (storage == null) return Status.FAILED;
        if (move != null) {
            Status s = move.tickOuter(ctx);
            if (s == Status.RUNNING) return s;
            move.stop(ctx);
            if (s == Status.FAILED && chest != null) ctx.brain().markChestUnreachable(chest, ctx.level().getGameTime() + UNREACHABLE_TICKS);
            if (s == Status.FAILED) return Status.FAILED;
        }
        return transact.getAsBoolean() ? Status.DONE : Status.FAILED;
    }

    /** Whether any chest of the Storage holds food the villager may take. */
    public static boolean hasFoodItMayTake(Context ctx, StorageBuilding storage) {
        for (BlockPos chest : storage.getFunctionalBlocks()) {
            ItemStack s = storage.peekResourceFromChest(ctx.level(), chest,
                    StorageBuilding.ResourceType.FOOD, SKIP_NONE);
            if (s != null && !s.isEmpty()) return true;
        }
        return false;
    }

    /** How many items to take from this chest: what it offers, up to what is still wanted. */
    public int spaceForChest(Context ctx, StorageBuilding storage, BlockPos chest) {
        ItemStack s = storage.peekResourceFromChest(ctx.level(), chest, type, skip);
        if (s == null || s.isEmpty()) return 0;
        return Math.min(amount - taken, Math.min(s.getCount(), ctx.npc().getInventory().capacityFor(s)));
    }

    @Override
    protected void start(Context ctx) {
        taken = 0;
        storage = selectStorage(ctx);
        chest = null;
        if (storage != null)
            for (BlockPos c : storage.getFunctionalBlocks())
                if (chest == null && !storage.peekResourceFromChest(ctx.level(), c, type, skip).isEmpty()) chest = c;
        ItemStack best = tool == null || storage == null ? null : StorageSupplyRestocker.bestTool(ctx, storage, tool);
        if (best != null) chest = storage.findChestsWithItem(ctx.level(), best).get(0);
        move = walkTo(ctx, storage, chest);
    }

    @Override
    protected Status tick(Context ctx) {
        Status s = tripTick(ctx, storage, chest, move, () -> transact(ctx));
        if (s != Status.RUNNING) move = null;
        return s;
    }

    /** At the Storage: takes the items chest by chest into the villager's inventory; a tool through the supply restocker. */
    public boolean transact(Context ctx) {
        if (storage == null) storage = selectStorage(ctx);
        if (storage == null) return false;
        if (tool != null) {
            StorageSupplyRestocker.restockAfterStorageVisit(ctx, storage, tool);
            return StorageSupplyRestocker.carriesTool(ctx.npc(), tool);
        }
        for (BlockPos chest : storage.getFunctionalBlocks()) {
            if (taken >= amount) break;
            int n = spaceForChest(ctx, storage, chest);
            if (n <= 0) continue;
            ItemStack got = storage.withdrawItemsFromChest(ctx.level(), chest, type, n, skip);
            if (got == null || got.isEmpty()) continue;
            if (ctx.npc().getInventory().addItem(got)) taken += got.getCount();
            else storage.depositItems(ctx.level(), got);
        }
        return taken > 0;
    }

    @Override
    public void stop(Context ctx) {
        if (move != null) move.stop(ctx);
        move = null;
        super.stop(ctx);
    }
}
