/*
 * Fuel checks for cooks, made while a cook's decision runs between enter and exit. The context is
 * held in a ThreadLocal so that coalScarce and bestFuel, which take no context, can see it. Both
 * return the untouched answer when no context is set, the config is off or anything throws. A fuel
 * is usable if the cook carries it, or if reachable finds a Storage chest with some of it that the
 * cook can reach and has room to take from. When no usable fuel is found, bestFuel calls warn,
 * which messages the village at most once per WARN_EVERY ticks per village id.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.tokens.VillageItemOwnership;
import com.alex.test.village.villagers.cook.CookPlanner;
import com.alex.test.village.villagers.cook.behavior.CookActivity;
import com.alex.test.village.villagers.cook.settings.CookSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Cooks and fuel: makes cooks burn fuel they can actually get to, and warns the
 *  village when there is none. The cook currently deciding is kept in a ThreadLocal
 *  between enter() and exit(). */
public final class CookFuel {

    /**
     * exit must clear this after each decision; otherwise a later call on the same thread would
     * read a stale context.
     */
    private static final ThreadLocal<Activity.Context> COOK = new ThreadLocal<>();
    /**
     * Last warning tick per village id. Entries are only added or replaced here, never removed.
     */
    private static final Map<UUID, Long> warnedAt = new HashMap<>();
    private static final long WARN_EVERY = 24000L;

    public static void enter(Activity.Context ctx) { COOK.set(ctx); }
    public static void exit() { COOK.remove(); }

    public static boolean on() { return Config.on(Config.COOK_FIXES_ON); }

    /** The storage to walk to for this fuel, or null if there isn't one: a reachable
     *  chest holding it that the cook has room to take from. */
    public static StorageBuilding reachable(Activity.Context ctx, Item item) {
        ItemStack sample = VillageItemOwnership.materialSample(item, ctx.mgr());
        long now = ctx.level().getGameTime();
        // Nothing to fetch if all of it is reserved.
        StockReserves reserves = StockReserves.get(ctx.level().getServer());
        // Returns null at once if the free stock for this profession is zero or less, even when
        // chests hold the item.
        if (reserves.free(ctx.mgr(), ctx.level(), item, ctx.npc().getProfession()) <= 0) return null;
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof StorageBuilding s) || !s.isValid()) continue;
            for (BlockPos pos : s.findChestsWithItem(ctx.level(), sample)) {
                // Chests the brain marks unreachable at the current tick are skipped. The first
                // valid Storage with a reachable chest whose peeked stack is non-empty and fits
                // the inventory wins.
                if (ctx.brain().isChestUnreachable(pos, now)) continue;
                ItemStack first = s.peekItemFromChest(ctx.level(), pos, sample);
                if (!first.isEmpty() && ctx.npc().getInventory().capacityFor(first) > 0) return s;
            }
        }
        return null;
    }
    /**
     * Finds the first chest in a valid Storage that holds the item but is marked unreachable. warn
     * uses it to say where the fuel is stuck.
     */
    private static BlockPos stuckIn(Activity.Context ctx, Item item) {
        ItemStack sample = VillageItemOwnership.materialSample(item, ctx.mgr());
        long now = ctx.level().getGameTime();
        for (Building b : ctx.mgr().getBuildings()) {
            if (!(b instanceof StorageBuilding s) || !s.isValid()) continue;
            for (BlockPos pos : s.findChestsWithItem(ctx.level(), sample))
                if (ctx.brain().isChestUnreachable(pos, now)) return pos;
        }
        return null;
    }

    /** Whether the cook already has this item in its inventory. */
    private static boolean carries(Activity.Context ctx, Item item) {
        for (ItemStack s : ctx.npc().getInventory().getSlots())
            if (s != null && !s.isEmpty() && s.is(item)) return true;
        return false;
    }
    private static boolean usable(Activity.Context ctx, Item item) {
        return carries(ctx, item) || reachable(ctx, item) != null;
    }

    /** True when the cook can neither carry nor reach coal or charcoal; null leaves
     *  ZenteTra's own answer. */
    public static Boolean coalScarce() {
        Activity.Context ctx = COOK.get();
        if (ctx == null || !on()) return null;
        try {
            // Null means "not scarce, let ZenteTra decide", so this method never returns false.
            return (usable(ctx, Items.COAL) || usable(ctx, Items.CHARCOAL)) ? null : true;
        } catch (RuntimeException | LinkageError e) { return null; }
    }

    /** What to cook with: the picked fuel if the cook can get it, otherwise the usable
     *  fuel in the pantry that gives the most smelts. Warns when there is none. */
    public static Item bestFuel(Item picked, CookPlanner.Pantry pantry, CookSettings settings,
                                CookActivity.Recipe recipe) {
        Activity.Context ctx = COOK.get();
        if (ctx == null || !on() || picked == null) return picked;
        try {
            // A usable pick is kept even if another fuel would give more smelts.
            if (usable(ctx, picked)) return picked;
            // Candidates are coal, charcoal and every log or plank the pantry holds. The picked
            // item is skipped, and a duplicate entry changes nothing because only a strictly
            // larger score replaces best.
            List<Item> options = new ArrayList<>(List.of(Items.COAL, Items.CHARCOAL));
            for (TagKey<Item> tag : List.of(ItemTags.LOGS, ItemTags.PLANKS))
                for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag))
                    if (pantry.count(h.value()) > 0) options.add(h.value());
            Item best = null; double most = 0;
            for (Item it : options) {
                if (it == picked || pantry.count(it) <= 0) continue;
                if (!CookPlanner.mayBurn(it, settings, recipe)) continue;
                if (!usable(ctx, it)) continue;
                // The score is pantry count times smelts per item. If coal gave 8 and planks 1.5,
                // then 10 coal scores 80 and beats 30 planks at 45.
                double n = pantry.count(it) * CookPlanner.smeltsPerFuel(it);
                if (n > most) { most = n; best = it; }
            }
            if (best != null) {
                diary(ctx, "COOK can't get " + picked.getDescription().getString()
                        + ": burning " + best.getDescription().getString() + " instead");
                FixLog.once("Cooks only pick fuel they can reach");
                return best;
            }
            // With no alternative, the original pick is still returned after the throttled
            // warning.
            warn(ctx, picked);
            return picked;
        } catch (RuntimeException | LinkageError e) {
            // On any failure, keep the original choice.
            return picked;
        }
    }

    private static void warn(Activity.Context ctx, Item picked) {
        VillageManager mgr = ctx.mgr();
        long now = ctx.level().getGameTime();
        Long last = warnedAt.get(mgr.getVillageId());
        // Last warning at tick 1000 and now 20000 gives 19000, below 24000, so nothing is sent.
        // The timestamp is stored before the message is built, so a failure further down still
        // counts as a warning.
        if (last != null && now - last < WARN_EVERY) return;
        warnedAt.put(mgr.getVillageId(), now);

        BlockPos at = stuckIn(ctx, picked);
        String fuel = picked.getDescription().getString();
        String where = at == null ? "" : " The " + fuel + " is in a chest they can't reach at "
                + at.getX() + ", " + at.getY() + ", " + at.getZ() + ".";
        Component msg = Component.literal("🔥 " + VillageAudience.name(mgr)
                + ": the Kitchen has no fuel the Cooks can reach (coal, charcoal or logs), so nothing gets baked."
                + where).withStyle(ChatFormatting.GOLD);
        VillageAudience.routine(ctx.level().getServer(), mgr, msg);
        diary(ctx, "COOK no fuel it can reach (wanted " + fuel
                + (at == null ? "" : ", stuck in " + at.toShortString()) + ")");
    }

    /**
     * Package-visible so CookFoodSpread can log through it too. Each line is prefixed with the
     * diary timestamp.
     */
    static void diary(Activity.Context ctx, String what) {
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level()) + " " + what);
        } catch (RuntimeException e) {
            // A diary line is never worth breaking the villager over.
        }
    }

    private CookFuel() {}
}
