/*
 * Coordinates arrow restocking between a village's Archers and reports why more arrows can't be
 * made. count sums matching items across every valid StorageBuilding. claim and release let one
 * Archer per village hold a 600-tick exclusive claim, kept in a static map keyed by village id.
 * cantMake logs the missing ingredients or station to the diary on every call. It also sends a
 * gold chat message, at most once per 6000 ticks per village.
 */
package net.zentetra.additions;

import com.alex.test.village.brain.Activity;
import com.alex.test.village.brain.VillagerDiary;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.archer.ArcherBowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArcherStockUp {

    /**
     * Holds the Archer's NPC id and the game time after which its claim lapses.
     */
    private record Claim(UUID archer, long until) {}

    private static final Map<UUID, Claim> claims = new HashMap<>();
    /**
     * Game time of the last chat warning, per village id.
     */
    private static final Map<UUID, Long> lastWarn = new HashMap<>();

    public static int storageArrows(Activity.Context ctx) {
        return count(ctx, ArcherBowUtils::isArrow);
    }

    /**
     * Scans every building on each call; storages whose isValid is false are ignored.
     */
    private static int count(Activity.Context ctx, Predicate<ItemStack> what) {
        int n = 0;
        for (Building b : ctx.mgr().getBuildings()) {
            if (b instanceof StorageBuilding s && s.isValid()) {
                n += s.countMatching(ctx.level(), what);
            }
        }
        return n;
    }

    /**
     * Succeeds when there is no claim, when the caller already holds it, or when it has lapsed.
     * Each success renews the claim for 600 ticks. Example: if A claims at 1000 (until 1600), B
     * gets false at 1500 and true at 1600, because until must be greater than now.
     */
    public static boolean claim(Activity.Context ctx, long now) {
        UUID village = ctx.mgr().getVillageId();
        UUID me = ctx.npc().getNpcId();
        Claim c = claims.get(village);
        if (c != null && !c.archer().equals(me) && c.until() > now) {
            return false;
        }
        claims.put(village, new Claim(me, now + 600L));
        return true;
    }

    public static void release(Activity.Context ctx) {
        Claim c = claims.get(ctx.mgr().getVillageId());
        // Only the holder's call removes the claim; a call from any other Archer leaves it in
        // place.
        if (c != null && c.archer().equals(ctx.npc().getNpcId())) {
            claims.remove(ctx.mgr().getVillageId());
        }
    }

    public static void cantMake(Activity.Context ctx, int stock, long now) {
        int flint = count(ctx, s -> s.is(Items.FLINT));
        int gravel = count(ctx, s -> s.is(Items.GRAVEL));
        int feathers = count(ctx, s -> s.is(Items.FEATHER));
        int wood = count(ctx, s -> s.is(Items.STICK))
                + count(ctx, s -> s.is(ItemTags.PLANKS))
                + count(ctx, s -> s.is(ItemTags.LOGS));
        ArrayList<String> missing = new ArrayList<>();
        // Four gravel count as one flint. With no flint, 3 gravel gives 0 and is reported missing,
        // while 4 gravel gives 1.
        if (flint + gravel / 4 < 1) missing.add("flint or gravel");
        if (feathers < 1) missing.add("feathers");
        if (wood < 1) missing.add("sticks (or planks or logs)");
        if (!ArcherBowUtils.setting(ctx.npc(), "make_arrows")) {
            missing.add("the Archers' \"Make arrows\" setting turned on");
        }
        // With every ingredient present and the setting on, the crafting station is named as what
        // Storage needs.
        String what = missing.isEmpty()
                ? "a fletching table in the Archery Range, or a crafting table in Storage"
                : String.join(", ", missing);
        // The diary line is written on every call; only the chat message below is rate limited.
        try {
            ctx.brain().diary().log(VillagerDiary.ts(ctx.level())
                    + " ARCHER Storage is low on arrows (" + stock + ") but I can't make more: needs " + what);
        } catch (RuntimeException ignored) {
        }
        UUID village = ctx.mgr().getVillageId();
        Long last = lastWarn.get(village);
        // Chat warning at most once every 6000 ticks per village
        if (last != null && now - last < 6000L) {
            return;
        }
        lastWarn.put(village, now);
        // The wording follows stock: 0 gives "has no arrows", 1 gives "has only 1 arrow", and 5
        // gives "has only 5 arrows".
        MutableComponent msg = Component.literal("🏹 "
                        + VillageAudience.startName(ctx.mgr()) + " "
                        + (stock == 0 ? "has no arrows" : "has only " + stock + (stock == 1 ? " arrow" : " arrows"))
                        + " in Storage and the Archers can't make more. Storage needs " + what + ".")
                .withStyle(ChatFormatting.GOLD);
        VillageAudience.routine(ctx.level().getServer(), ctx.mgr(), msg);
    }
}
