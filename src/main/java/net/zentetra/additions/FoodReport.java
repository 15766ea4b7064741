/*
 * Builds the chat report for one village by reading it in three passes: its Storage rooms for food
 * on the shelves, its loaded villagers for what they carry, and the food rules in force. Shelf
 * counts go through StockReserves so that only food villagers may take is reported as free, while
 * pocket counts come from FoodRules.carried, which already leaves out what a villager's Work holds
 * back. The shelf and pocket totals give a meals-per-villager figure that drives the share and
 * status lines. The same Pocket list then feeds either the full listing or the most-carried and
 * hungry sections. Nothing in the village is changed; every step only reads and sends messages.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.Activity;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.economy.StockReserves;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Backs {@code /village food}: how much food a village has on its shelves and in its villagers' pockets, the food rules in
 *  force, and which villagers are hungry with nothing on them. With {@code all}, every loaded villager's pocket is listed. */
final class FoodReport {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FoodReport() {
    }

    /**
     * How many hungry villagers are listed by name before the rest are summed up in one line.
     */
    private static final int SHOWN = 8;

    /**
     * One loaded villager's reading: pocket counts after Work set-asides, hunger rounded to a
     * whole number, and whether it is a Cook so the totals can leave it out.
     */
    private record Pocket(VillagerModel model, int cooked, int raw, int setAside, int hunger, boolean cook) {

        /**
         * Raw plus cooked only; the set-aside share is never part of this total.
         */
        int total() {
            return cooked + raw;
        }
    }

    /** Show the report for the village the player is in if they may see it, otherwise for the player's home village. */
    static int show(ServerPlayer p, boolean all) {
        // A null manager here means the player is not standing in a village, so the home-village
        // lookup below takes over.
        VillageManager mgr = VillageCommands.village(p);
        // Only operators and members may see this village's report; anyone else falls back to their home village.
        if (mgr != null && !p.hasPermissions(2) && !VillageCommands.member(mgr, p)) {
            mgr = null;
        }
        // Reached both when the player stands in no village and when they were refused the one
        // they stand in.
        if (mgr == null) mgr = VillageAudience.homeOf(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("The food report is only for your own village, and you don't belong to one yet.").withStyle(ChatFormatting.RED));
            return 0;
        }

        // Without a loaded level neither the chests nor the villagers can be read, so the report
        // stops here.
        ServerLevel level = mgr.getLevel();
        if (level == null) {
            p.sendSystemMessage(Component.literal("That village isn't loaded right now.").withStyle(ChatFormatting.RED));
            return 0;
        }
        StockReserves reserves = StockReserves.get(level.getServer());

        // ── The shelves ──
        Map<Item, Integer> onShelves = new HashMap<>();
        // Counts only valid Storage rooms that were read successfully, because a room that throws
        // is skipped before the per-room line is added.
        int rooms = 0;
        List<String> roomLines = new ArrayList<>();
        for (Building b : mgr.getBuildings()) {
            if (!(b instanceof StorageBuilding st) || !st.isValid()) continue;
            rooms++;
            Map<Item, Integer> here;
            try {
                // The filter never matches, so raw and cooked food are both counted here and split
                // below with RawFoodLast.isRawItem.
                here = st.countResourceByItem(level, StorageBuilding.ResourceType.FOOD, it -> false);
            } catch (RuntimeException | LinkageError e) {
                continue; // a room that can't be read is left out of the report rather than breaking it
            }
            int c = 0, r = 0;
            for (var e : here.entrySet()) {
                // Totals per item across all rooms, so the reserve check below runs once per item
                // and not once per room.
                onShelves.merge(e.getKey(), e.getValue(), Integer::sum);
                if (RawFoodLast.isRawItem(e.getKey())) r += e.getValue(); else c += e.getValue();
            }
            roomLines.add(st.getDisplayName() + ": " + c + " cooked, " + r + " raw");
        }
        int cookedFree = 0;
        int rawFree = 0;
        int heldBack = 0;
        List<Map.Entry<Item, Integer>> dishes = new ArrayList<>();
        for (var e : onShelves.entrySet()) {
            int free;
            try {
                // The reserve answer is clamped to the shelf count: with 20 on the shelf, a
                // reserve answer of 30 gives 20 free and an answer of -5 gives 0 free.
                free = Math.max(0, Math.min(e.getValue(), reserves.free(mgr, level, e.getKey())));
            } catch (RuntimeException | LinkageError e2) {
                free = e.getValue(); // if the reserve check fails, everything on the shelf counts as free
            }
            // Whatever is not free counts as held back; with 20 on the shelf and 12 free, 8 are
            // added here.
            heldBack += e.getValue() - free;
            if (RawFoodLast.isRawItem(e.getKey())) rawFree += free;
            else {
                cookedFree += free;
                // Only cooked items with some free stock can become top dishes; raw food is never
                // listed there.
                if (free > 0) dishes.add(Map.entry(e.getKey(), free));
            }
        }
        // Sorts largest free count first.
        dishes.sort((a, b) -> b.getValue() - a.getValue());

        // ── What they carry ──
        List<Pocket> pockets = new ArrayList<>();
        int unloaded = 0;
        for (VillagerModel m : mgr.getVillagers()) {
            var npc = m.puppet();
            // Villagers without a live body or a brain cannot have their inventory read, so they
            // are only counted.
            if (npc == null || m.brain() == null || !npc.isAlive()) {
                unloaded++;
                continue;
            }
            int hunger = 0;
            try {
                // If reading the need fails, hunger stays 0, which puts that villager among the
                // hungriest below.
                hunger = Math.round(m.brain().needs().hunger);
            } catch (RuntimeException ignored) {
            }
            boolean cook = npc.getProfession() == Profession.COOK;

            // A Cook's pocket is work stock, so Cooks are left out of the pocket totals below.
            try {
                // Builds the same activity context the villager's brain uses, so set-asides are
                // read exactly as its Work sees them.
                FoodRules.Carried c = FoodRules.carried(new Activity.Context(m.brain(), m, mgr, level, npc));
                pockets.add(new Pocket(m, c.cooked(), c.raw(), c.setAside(), hunger, cook));
            } catch (RuntimeException | LinkageError e) {
                // A villager whose pocket cannot be counted is reported the same way as an
                // unloaded one.
                unloaded++;
            }
        }
        int pocketCooked = 0;
        int pocketRaw = 0;
        for (Pocket k : pockets) {
            // Cooks still appear in the pocket list and count as loaded villagers; only their food
            // is left out of these sums.
            if (k.cook()) continue;
            pocketCooked += k.cooked();
            pocketRaw += k.raw();
        }

        // The divisor counts every villager, loaded or not, and is at least 1 so an empty village
        // does not divide by zero.
        int villagers = Math.max(1, mgr.getVillagers().size());
        String name = VillageAudience.inName(mgr);

        p.sendSystemMessage(Component.literal("Food in " + name + " (" + mgr.getVillagers().size() + " villagers)").withStyle(ChatFormatting.GOLD));
        p.sendSystemMessage(line("Storage", cookedFree + " cooked + " + rawFree + " raw that villagers may take, in "
                + rooms + " Storage room" + (rooms == 1 ? "" : "s")
                + (heldBack > 0 ? " (" + heldBack + " more held back for \"For me\" orders and Cooks)" : "")));
        p.sendSystemMessage(line("Pockets", (pocketCooked + pocketRaw) + " (" + pocketCooked
                + " cooked, " + pocketRaw + " raw) carried by " + pockets.size() + " loaded villager"
                + (pockets.size() == 1 ? "" : "s") + ", Cooks left out" + (unloaded > 0 ? "; " + unloaded
                + " unloaded villager" + (unloaded == 1 ? "'s" : "s'") + " pockets aren't counted" : "")));
        // Meals per villager: all free food, and the cooked part of it.
        double perVillager = (double) (cookedFree + rawFree + pocketCooked + pocketRaw) / villagers;
        double cookedPer = (double) (cookedFree + pocketCooked) / villagers;
        p.sendSystemMessage(line("Per villager", String.format("%.1f meals (%.1f cooked)", perVillager, cookedPer)));

        // ── How food is shared out, and whether the village is short ──
        boolean sharing = FoodSharing.on();
        // The rounded-up meals per villager, kept between 5 and 16: 3.2 meals gives 5, 9.4 gives
        // 10, 20.1 gives 16.
        int share = (int) Math.max(FoodSharing.ABOVE_LOW_RESERVE, Math.min(16, Math.ceil(perVillager)));
        if (sharing) {
            // Short means the village's free food per villager, shelves and non-Cook pockets
            // together, is under the configured threshold.
            boolean shortNow = perVillager < Config.FOOD_SHORT_BELOW.get();
            p.sendSystemMessage(line("Fair share", share + " meals each, from every Storage room"
                    + (shortNow ? "" : " (ZenteTra's limit of 16 a pocket applies)")));
            p.sendSystemMessage(Component.literal("  Status: ").withStyle(ChatFormatting.WHITE).append(shortNow
                    ? Component.literal("SHORT (under " + Config.FOOD_SHORT_BELOW.get() + " meals per villager): pockets capped at "
                            + Math.max(FoodSharing.ABOVE_LOW_RESERVE, Config.FOOD_POCKET.get()) + ", villagers who aren't hungry top up to "
                            + Math.max(FoodSharing.ABOVE_LOW_RESERVE, Config.FOOD_FULL_TOP_UP.get()) + ", spare meals go back to Storage").withStyle(ChatFormatting.RED)
                    : Component.literal("enough food (" + Config.FOOD_SHORT_BELOW.get() + "+ meals per villager)").withStyle(ChatFormatting.GREEN)));
        } else {
            p.sendSystemMessage(line("Fair share", "ZenteTra's own: the food in the one Storage room a villager visits, "
                    + "divided by every villager (2 to 16). Fair food sharing is off."));
        }

        // ── Which food rules are on, and any fix that has fallen back to ZenteTra's own ──
        p.sendSystemMessage(line("Rules", "raw food last " + onOff(RawFoodLast.on())
                + ", cooked meal when refused " + onOff(Config.on(Config.COOKED_MEAL_FALLBACK))
                + ", fair food sharing " + onOff(Config.on(Config.FOOD_SHARING_ON))));
        // Prints a warning for each hook group that FoodHooks reports as using a fallback; groups
        // that return null print nothing.
        for (FoodHooks.Group g : FoodHooks.Group.values()) {
            String fallback = FoodHooks.fallbackIfOff(g);
            if (fallback != null)
                p.sendSystemMessage(Component.literal("  ZenteTra changed: using " + fallback + " instead of Additions' fix until Additions is updated")
                        .withStyle(ChatFormatting.RED));
        }

        // ── Top dishes: the cooked food villagers may take, most first ──
        if (!dishes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Lists at most five dishes, in the order sorted above.
            for (int i = 0; i < Math.min(5, dishes.size()); i++) {
                if (i > 0) sb.append(", ");
                sb.append(dishes.get(i).getValue()).append(' ')
                        .append(new ItemStack(dishes.get(i).getKey()).getHoverName().getString());
            }
            p.sendSystemMessage(line("Top dishes", sb.toString()));
        } else {
            p.sendSystemMessage(line("Top dishes", "no cooked food villagers may take. Check the Cook's Stock and Kitchen."));
        }
        // With a single room the Storage line already gives its counts, so per-room lines appear
        // only for two or more rooms.
        if (rooms > 1) {
            for (String r : roomLines) p.sendSystemMessage(Component.literal("    " + r).withStyle(ChatFormatting.DARK_GRAY));
        }

        // Every later section reads the pocket list, so with nothing loaded the report ends here
        // with success.
        if (pockets.isEmpty()) {
            p.sendSystemMessage(Component.literal("  No villagers are loaded, so pockets can't be checked. Go closer to the village.")
                    .withStyle(ChatFormatting.GRAY));
            return 1;
        }

        // ── Every pocket on request; otherwise who carries most and who is hungry with nothing ──
        if (all) {
            // The full listing includes Cooks and empty pockets, sorted by total carried, largest
            // first.
            pockets.sort((a, b) -> b.total() - a.total());
            p.sendSystemMessage(Component.literal("Every loaded villager, most food first:").withStyle(ChatFormatting.GOLD));
            for (Pocket k : pockets) p.sendSystemMessage(pocketLine(k));
            return 1;
        }

        // The villagers other than Cooks carrying the most food.
        List<Pocket> most = new ArrayList<>();
        // Cooks and villagers carrying nothing are left out of the most-carried list.
        for (Pocket k : pockets) if (!k.cook() && k.total() > 0) most.add(k);
        most.sort((a, b) -> b.total() - a.total());
        if (!most.isEmpty()) {
            p.sendSystemMessage(Component.literal("Carrying the most:").withStyle(ChatFormatting.GOLD));
            for (int i = 0; i < Math.min(5, most.size()); i++) p.sendSystemMessage(pocketLine(most.get(i)));
        }

        // Uses the same eat target as FoodRules.takeMeal as the hunger line below which a villager
        // counts as hungry.
        float eatBelow = Config.EAT_TO.get().floatValue();
        List<Pocket> hungry = new ArrayList<>();
        for (Pocket k : pockets) {
            // Hungry here means nothing in the pocket after set-asides and hunger below the eat
            // target; with a target of 80, hunger 79 with an empty pocket qualifies.
            if (k.total() == 0 && k.hunger() < eatBelow) hungry.add(k);
        }
        // Lowest hunger first, so the hungriest villagers stay within the SHOWN names.
        hungry.sort((a, b) -> a.hunger() - b.hunger());
        int empty = 0;
        // Counts every empty pocket, Cooks and villagers who are not hungry included.
        for (Pocket k : pockets) if (k.total() == 0) empty++;
        if (!hungry.isEmpty()) {
            p.sendSystemMessage(Component.literal("Hungry with no food on them (" + hungry.size() + "):").withStyle(ChatFormatting.GOLD));
            for (int i = 0; i < Math.min(SHOWN, hungry.size()); i++) p.sendSystemMessage(pocketLine(hungry.get(i)));
            if (hungry.size() > SHOWN)
                p.sendSystemMessage(Component.literal("    ...and " + (hungry.size() - SHOWN) + " more (/villager find hungry makes them glow).")
                        .withStyle(ChatFormatting.GRAY));
        }
        p.sendSystemMessage(Component.literal("  " + empty + " of " + pockets.size()
                + " loaded villagers carry no food. /village food all lists everyone; a villager's diary lines starting with FOOD say why.")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Shared two-tone layout: a white label followed by grey text.
     */
    private static Component line(String label, String text) {
        return Component.literal("  " + label + ": ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /**
     * Renders one villager as its name, job, hunger and food, used by all three pocket lists.
     */
    private static Component pocketLine(Pocket k) {
        VillagerModel m = k.model();
        // Blank and null names both show as a generic villager.
        String name = m.name() != null && !m.name().isBlank() ? m.name() : "A villager";
        Profession job = VillageAudience.job(m);
        String food = k.total() == 0 ? "no food" : k.cooked() + " cooked, " + k.raw() + " raw";
        if (k.setAside() > 0) food += " (+" + k.setAside() + " set aside for work)";
        if (k.cook()) food += ", Cook's work stock";
        // Hunger 20 or lower shows red, 21 to 45 yellow, and above 45 green.
        ChatFormatting hungerColour = k.hunger() <= 20 ? ChatFormatting.RED
                : k.hunger() <= 45 ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
        return Component.literal("    " + name + (job != null && job != Profession.NONE
                        ? " (" + job.shownName() + ")" : "") + "  ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal("hunger " + k.hunger() + "/100").withStyle(hungerColour))
                .append(Component.literal("  " + food).withStyle(ChatFormatting.GRAY));
    }
}
