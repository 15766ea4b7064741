/*
 * Skill perks for the village workers: each public method is one self-contained perk check, called
 * with the worker's activity context, an entity or a damage event. Every perk first compares the
 * worker's skill level in the matching tree against its unlock level, then rolls the level's
 * random source where the perk is a chance. Items a perk creates are passed through
 * VillageItemOwnership.produce before they reach a pack or Storage. Builder and Tradesman perks
 * keep state between calls: blueprint hashes in the NPC's persistent data, and merchant UUIDs in
 * two static collections shared by every caller.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.entity.inventory.InventoryManager;
import com.alex.test.entity.visitor.VisitorEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerBrain;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.core.Profession;
import com.alex.test.village.villagers.farmer.FarmerManager;
import com.alex.test.village.villagers.miner.behavior.MinerActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** The perks the skill levels unlock, one small check each. */
public final class SkillAbilities {

    // Persistent-data key listing the content hashes of the blueprints a Builder has finished.
    private static final String STUDIED = "zentetra_additions:studied_blueprints";

    // Charcoal Burner (75): spare logs in the pack become charcoal while the village is short of fuel.
    public static void charcoalBurner(Activity.Context ctx) {
        // Every return before the pack loop leaves the inventory untouched, so a failed check
        // costs nothing.
        if (SkillTrees.lumberjack(ctx) < 75) return;
        VillageManager mgr = ctx.mgr();
        if (!VillageStock.loaded(ctx.level(), mgr)) return;

        // Coal and charcoal count together as one fuel total.
        int fuel = VillageStock.count(ctx.level(), mgr, i -> i == Items.COAL || i == Items.CHARCOAL, true);
        // Shortfall against the configured fuel floor; for example a floor of 64 with 40 fuel in
        // Storage gives want 24.
        int want = Config.LUMBER_CHARCOAL_BELOW.get() - fuel;
        if (want <= 0) return;

        // Only logs beyond the reserve (stored plus carried) may be burned, and only carried ones.
        InventoryManager inv = ctx.npc().getInventory();
        int haul = 0;
        // Slots 0 to 26 are read as the pack here and in torches().
        for (int i = 0; i < 27; i++) {
            ItemStack s = inv.getSlot(i);
            if (!s.isEmpty() && s.is(ItemTags.LOGS_THAT_BURN)) haul += s.getCount();
        }
        int stored = VillageStock.count(ctx.level(), mgr, i -> new ItemStack(i).is(ItemTags.LOGS_THAT_BURN), true);
        // The reserve counts stored and carried logs together, so carried logs may be burned even
        // when Storage alone is under the reserve. Example: stored 50, haul 30, reserve 64 gives
        // spare 16, and with want 24 the burn is min(30, 16, 24) = 16.
        int spare = stored + haul - Config.LUMBER_CHARCOAL_RESERVE.get();
        int burn = Math.min(Math.min(haul, spare), want);
        if (burn <= 0) return;

        // Take the logs from the pack, never from storage.
        int need = burn;
        for (int i = 0; i < 27 && need > 0; i++) {
            ItemStack s = inv.getSlot(i);
            if (!s.isEmpty() && s.is(ItemTags.LOGS_THAT_BURN)) {
                int take = Math.min(need, s.getCount());
                inv.reduceSlot(i, take);
                need -= take;
            }
        }
        // need is whatever the pack loop could not take, so made never exceeds the logs actually
        // removed.
        int made = burn - need;
        if (made <= 0) return;
        ItemStack charcoal = VillageItemOwnership.produce(new ItemStack(Items.CHARCOAL, made), mgr);
        // Charcoal that does not fit back into the pack goes to putOrDrop instead of being lost.
        if (!inv.addItem(charcoal)) VillageStock.putOrDrop(ctx.level(), mgr, charcoal, ctx.npc());
        // Diary failures are swallowed because the logs are already converted by this point.
        try { ctx.brain().diary().log("CHARCOAL BURNER turned " + made + " logs into charcoal"); }
        catch (RuntimeException ignored) {}
        FixLog.once("Skill trees: Lumberjacks at level 75 burn spare logs into charcoal");
    }

    // Green Thumb (25): 10% chance the crop at `crop` moves one growth stage ahead, never up to the last stage.
    public static void greenThumb(Activity.Context ctx, BlockPos crop) {
        if (SkillTrees.farmer(ctx) < 25) return;
        // One float roll per call: values from 0.10 upward return, leaving a 10% chance.
        if (ctx.level().random.nextFloat() >= 0.10f) return;
        net.minecraft.world.level.block.state.BlockState st = ctx.level().getBlockState(crop);
        // Only the first integer property named "age" is used, and the method returns after it
        // whether or not the crop changed; blocks without one are left alone.
        for (Property<?> p : st.getProperties())
            if (p instanceof IntegerProperty ip && p.getName().equals("age")) {
                // Highest possible age; orElse(0) covers an empty value set.
                int max = ip.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
                int age = st.getValue(ip);
                // The stage is raised only when it stays below the maximum. For ages 0 to 7, age 5
                // becomes 6, but age 6 is left as it is because 7 would be the last stage.
                if (age + 1 < max) ctx.level().setBlock(crop, st.setValue(ip, age + 1), Block.UPDATE_CLIENTS);
                return;
            }
    }

    // Seed Saver (50) and Golden Harvest (100): a bonus item from the harvested crop, into the pack or else
    // Storage.
    public static void afterHarvest(Activity.Context ctx, BlockState harvested) {
        if (harvested == null) return;
        int lvl = SkillTrees.farmer(ctx);
        ItemStack bonus = ItemStack.EMPTY;
        // The branches are exclusive, and each random roll happens only once its level and block
        // checks pass, so at most one bonus is made per harvest. nextInt(3) == 0 is a one-in-three
        // chance.
        if (lvl >= 50 && harvested.is(Blocks.WHEAT) && ctx.level().random.nextInt(3) == 0) {
            bonus = new ItemStack(Items.WHEAT_SEEDS);
        } else if (lvl >= 50 && harvested.is(Blocks.BEETROOTS) && ctx.level().random.nextInt(3) == 0) {
            bonus = new ItemStack(Items.BEETROOT_SEEDS);
        } else if (lvl >= 100 && harvested.is(Blocks.CARROTS) && ctx.level().random.nextFloat() < 0.02f) {
            bonus = new ItemStack(Items.GOLDEN_CARROT);
        } else if (lvl >= 100 && harvested.is(Blocks.MELON) && ctx.level().random.nextFloat() < 0.02f) {
            bonus = new ItemStack(Items.GLISTERING_MELON_SLICE);
        }
        if (bonus.isEmpty()) return;
        ItemStack s = VillageItemOwnership.produce(bonus, ctx.mgr());
        // The bonus goes into the pack, or through putOrDrop when the pack is full.
        if (!ctx.npc().getInventory().addItem(s)) VillageStock.putOrDrop(ctx.level(), ctx.mgr(), s, ctx.npc());
    }

    // Wide Rows (75): a harvest also takes a ripe neighbour of the same crop, on farmland and inside the town.
    // Returns null when there is none or ripeness cannot be checked.
    public static BlockPos wideRowsNeighbour(Activity.Context ctx, BlockPos origin, BlockState harvested) {
        if (SkillTrees.farmer(ctx) < 75 || harvested == null) return null;
        Direction facing = ctx.npc().getDirection();
        // Sides across its facing first, then ahead and behind.
        Direction[] dirs = facing.getAxis() == Direction.Axis.X
                ? new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST }
                : new Direction[] { Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH };
        for (Direction d : dirs) {
            BlockPos p = origin.relative(d);
            BlockState s = ctx.level().getBlockState(p);
            // Same crop as the block already harvested.
            if (s.getBlock() != harvested.getBlock()) continue;
            // The block below must be farmland, so a matching crop on any other ground is skipped.
            if (!ctx.level().getBlockState(p.below()).is(Blocks.FARMLAND)) continue;
            try {
                if (!FarmerManager.isMatureCrop(s)) continue;
            } catch (RuntimeException | LinkageError ignored) {
                // If the maturity check throws, the whole search gives up rather than trying the
                // other sides.
                return null;
            }
            // Only inside the town.
            if (IdleBuilder.inTown(ctx.mgr(), p)) return p;
        }
        return null;
    }

    // Gravel & Flint: rock broken in the mine throws back a little loose grit. Scales from 2%/1% to 6%/3%.
    public static void gravelAndFlint(Activity.Context ctx) {
        if (!Config.on(Config.MINER_GRAVEL_FLINT)) return;
        // Level is raised to at least 1 before it is passed to SkillTrees.lerp along with the
        // 0.02..0.06 and 0.01..0.03 end points.
        int lvl = Math.max(1, SkillTrees.miner(ctx));
        double gravel = SkillTrees.lerp(lvl, 0.02, 0.06), flint = SkillTrees.lerp(lvl, 0.01, 0.03);
        float r = ctx.level().random.nextFloat();
        // A single roll covers both drops: r below flint gives flint, r below flint + gravel gives
        // gravel. With 0.03 and 0.06 that means r < 0.03 for flint, 0.03 to 0.09 for gravel, and
        // nothing otherwise.
        Item drop = r < flint ? Items.FLINT : r < flint + gravel ? Items.GRAVEL : null;
        if (drop == null) return;
        ctx.npc().getInventory().addItem(VillageItemOwnership.produce(new ItemStack(drop), ctx.mgr()));
    }

    // Torch saving: each torch the Miner placed has a configured chance to be given back. `torches` gives the
    // count to compare before and after placing.
    public static int torches(NpcEntity npc) {
        int n = 0;
        InventoryManager inv = npc.getInventory();
        // Sums torch counts over the 27 pack slots; callers take this count before placing and
        // pass it to maybeSaveTorch as before.
        for (int i = 0; i < 27; i++) { ItemStack s = inv.getSlot(i); if (s.is(Items.TORCH)) n += s.getCount(); }
        return n;
    }
    /**
     * Unlike the other Miner perks this one has no level check, so every Miner gets it once the
     * configured percent is above zero.
     */
    public static void maybeSaveTorch(Activity.Context ctx, int before) {
        int pct = Config.MINER_TORCH_SAVE.get();
        if (pct <= 0 || before <= 0) return;
        int after = torches(ctx.npc());
        if (after >= before) return;                          // no torch was used
        int kept = 0;
        // Each used torch is rolled separately against pct out of 100. Example: before 10, after 8
        // and pct 30 give two rolls, each a 30% chance, and a pct of 100 or more returns every
        // torch.
        for (int i = 0; i < before - after; i++) if (ctx.level().random.nextInt(100) < pct) kept++;
        if (kept > 0) ctx.npc().getInventory().addItem(VillageItemOwnership.produce(new ItemStack(Items.TORCH, kept), ctx.mgr()));
    }

    // Pack Mule (25): a Miner walks 15% faster while on a mining activity.
    public static float packMule(VillagerModel model, float speed) {
        // No level or activity check runs when the model has no puppet; the speed passes through
        // unchanged.
        NpcEntity n = model.puppet();
        if (n == null || n.getProfession() != Profession.MINER || SkillTrees.minerOf(n) < 25) return speed;
        VillagerBrain brain = model.brain();
        Object a = brain == null ? null : brain.currentActivity();
        // Only a MinerActivity scales the speed, so 0.5 becomes 0.575; any other activity or a
        // missing brain leaves it unchanged.
        return a instanceof MinerActivity ? speed * 1.15f : speed;
    }

    // Tough Hide (50): a Miner takes half damage from monsters underground.
    public static void toughHide(LivingIncomingDamageEvent e) {
        // The checks run from cheapest to most specific, and the damage amount changes only when
        // every one passes.
        if (!(e.getEntity() instanceof NpcEntity n) || n.getProfession() != Profession.MINER) return;
        if (!(e.getSource().getEntity() instanceof Enemy)) return;
        if (SkillTrees.minerOf(n) < 50) return;
        // Underground means the block above the Miner cannot see the sky.
        if (n.level().canSeeSky(n.blockPosition().above())) return;      // the bonus applies underground
        // Halves the incoming amount, for example 8 becomes 4.
        e.setAmount(e.getAmount() * 0.5f);
    }

    /** Has this Builder already finished this exact blueprint? Keyed by the file's content hash. Counts only
     *  from level 75. */
    public static boolean studied(NpcEntity npc, String hash) {
        // Below level 75 nothing counts as studied, even when the hash is already in the list.
        if (hash == null || SkillTrees.working(npc, SkillTrees.Tree.BUILDER) < 75) return false;
        // Linear scan of the stored hash list, which holds at most 64 entries.
        var tag = npc.getPersistentData().getList(STUDIED, Tag.TAG_STRING);
        for (int i = 0; i < tag.size(); i++) if (hash.equals(tag.getString(i))) return true;
        return false;
    }

    /** Record a finished blueprint, keeping at most the 64 newest so the tag never grows without bound. */
    public static void rememberBlueprint(NpcEntity npc, String hash) {
        if (npc == null || hash == null) return;
        // Duplicates return early, so a hash is stored only once.
        var tag = npc.getPersistentData().getList(STUDIED, Tag.TAG_STRING);
        for (int i = 0; i < tag.size(); i++) if (hash.equals(tag.getString(i))) return;
        tag.add(StringTag.valueOf(hash));
        while (tag.size() > 64) tag.remove(0);
        // Writing the list back makes sure the key exists in persistent data, even when it had
        // been missing before.
        npc.getPersistentData().put(STUDIED, tag);
    }

    /** The build cadence: base ticks each block costs, scaled by the Builder's pace and by Quick Study when it
     *  knows the blueprint. Never below 4 ticks, so even a practised reader cannot place more than five a
     *  second from one spot. */
    public static int blockTicks(NpcEntity npc, String hash, int base) {
        int lvl = SkillTrees.working(npc, SkillTrees.Tree.BUILDER);
        // Example: base 10 with a pace of 0.8 gives 8.0, and Quick Study turns that into 6.0. The
        // result is rounded and then clamped to 4.
        double t = base * SkillTrees.blockPace(lvl);
        if (studied(npc, hash)) t *= 0.75;                // Quick Study at 75
        // 4 ticks at 20 ticks a second is the five-per-second limit.
        return Math.max(4, (int) Math.round(t));
    }

    /** Carpenter: one extra piece for each craft it took to make `made` slabs, stairs or panes (6, 4 and 16
     *  per craft). Anything else gets nothing. */
    public static int carpenterBonus(Item result, int made) {
        if (made <= 0) return 0;
        ItemStack one = new ItemStack(result);
        // The tag checks run in order: slabs, then stairs, then panes.
        int perCraft = one.is(ItemTags.SLABS) ? 6 : one.is(ItemTags.STAIRS) ? 4 : isPane(result) ? 16 : 0;
        if (perCraft == 0) return 0;
        // Ceiling division, so a partial craft still counts: 7 slabs give (7 + 5) / 6 = 2, and 6
        // slabs give 1.
        return (made + perCraft - 1) / perCraft;
    }
    private static boolean isPane(Item i) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(i);
        // Any item whose registry path ends in "_pane" counts as a pane, and iron bars count too.
        return id.getPath().endsWith("_pane") || i == Items.IRON_BARS;
    }

    /** Merchants that have already had their bulk deal, by UUID. */
    private static final Set<UUID> bulkUsed = new HashSet<>();

    /**
     * True only when there is a merchant, the Tradesman is at level 75 or above, and that
     * merchant's UUID has not yet been recorded.
     */
    public static boolean bulkAvailable(Activity.Context ctx, VisitorEntity merchant) {
        return merchant != null && SkillTrees.working(ctx.npc(), SkillTrees.Tree.TRADESMAN) >= 75
                && !bulkUsed.contains(merchant.getUUID());
    }

    /** Record that this Merchant has had its bulk deal. */
    public static void bulkUsed(Activity.Context ctx, VisitorEntity merchant) {
        // add returns false for a UUID already present, so a repeat call neither clears nor logs.
        if (merchant == null || !bulkUsed.add(merchant.getUUID())) return;
        // Kept bounded: cleared once past 512 entries.
        if (bulkUsed.size() > 512) bulkUsed.clear();
        try { ctx.brain().diary().log("TRADESMAN bulk deal: the Merchant took a full lot past its purse"); }
        catch (RuntimeException ignored) {}
    }

    /** Extra stay already worked out for each merchant, so it is derived only once. */
    private static final Map<UUID, Long> patienceAdded = new HashMap<>();

    /** Patience: extra ticks a visiting Merchant stays, from the best Tradesman's level, worked out once per
     *  merchant and then reused. */
    public static long patience(VillageManager mgr, UUID merchant) {
        if (mgr == null || merchant == null) return 0L;
        Long cached = patienceAdded.get(merchant);
        // Once cached, a value stays even if the best Tradesman's level changes later.
        if (cached != null) return cached;
        int lvl = SkillTrees.bestTradesman(mgr);
        // The patience factor is multiplied by 12000 ticks, so a factor of 0.5 adds 6000 ticks.
        long add = Math.round(SkillTrees.patience(lvl) * 12000.0);
        patienceAdded.put(merchant, add);
        // The clear runs after the put, so the value just worked out is dropped too, though it is
        // still returned this time.
        if (patienceAdded.size() > 512) patienceAdded.clear();
        return add;
    }

    private SkillAbilities() {}
}
