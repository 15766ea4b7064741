/*
 * Builds a one-shot village status report and sends it to a player as chat lines. The village is
 * picked first, then villagers are tallied into counts and a per-profession job map that later
 * sections reuse to find unstaffed buildings and choose advice wording. Storage figures are read
 * only when the Storage is loaded, and problems found along the way go into two parallel lists: a
 * sentence, plus an optional command for a clickable button. Those lists are printed last as a
 * capped "To do" section. Small helpers build the coloured text, counts and buttons.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.ArcheryRangeBuilding;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.ButcheryBuilding;
import com.alex.test.village.building.ForgeBuilding;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.building.MageTowerBuilding;
import com.alex.test.village.building.MerchantStallBuilding;
import com.alex.test.village.building.MineBuilding;
import com.alex.test.village.building.RanchBuilding;
import com.alex.test.village.building.SchoolBuilding;
import com.alex.test.village.building.TavernBuilding;
import com.alex.test.village.stats.VillagerStats;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * "How is my village doing?" on one screen: people, jobs, births, storage
 * and unstaffed buildings, in plain words.
 *
 * At the bottom, a "To do" list: anything that needs a decision from the
 * player, in plain sentences, each with a button that finds it when there's
 * one.
 */
final class Dashboard {
    private Dashboard() {}

    /**
     * Pairs a display name with a predicate that picks the matching items; the predicate is what
     * gets passed to VillageStock.count.
     */
    record Stock(String name, Predicate<Item> what) {}

    /** Logs and planks. */
    static final Stock WOOD = new Stock("Wood",
            i -> i.builtInRegistryHolder().is(ItemTags.LOGS)
                    || i.builtInRegistryHolder().is(ItemTags.PLANKS));
    /** Stone materials, plus Stone and Stone Bricks. */
    static final Stock STONE = new Stock("Stone",
            i -> i.builtInRegistryHolder().is(ItemTags.STONE_CRAFTING_MATERIALS)
                    || i.builtInRegistryHolder().is(ItemTags.STONE_TOOL_MATERIALS)
                    || i == Items.STONE || i == Items.STONE_BRICKS);
    /** Other stocks, shown without a low-stock line. */
    private static final List<Stock> OTHER = List.of(
            new Stock("Coal", i -> i.builtInRegistryHolder().is(ItemTags.COALS)),
            new Stock("Iron", i -> i == Items.IRON_INGOT || i == Items.RAW_IRON),
            new Stock("Torches", i -> i == Items.TORCH),
            new Stock("Emeralds", i -> i == Items.EMERALD));

    /** Which profession a building of this type needs someone working at. */
    private static Profession worker(Building b) {
        // The checks run in this order and stop at the first matching building type; null tells
        // callers the building needs nobody, so it never shows up as unstaffed.
        if (b instanceof KitchenBuilding) return Profession.COOK;
        if (b instanceof RanchBuilding) return Profession.RANCHER;
        if (b instanceof ButcheryBuilding) return Profession.BUTCHER;
        if (b instanceof ForgeBuilding) return Profession.BLACKSMITH;
        if (b instanceof MineBuilding) return Profession.MINER;
        if (b instanceof SchoolBuilding) return Profession.TEACHER;
        if (b instanceof TavernBuilding) return Profession.BARD;
        if (b instanceof MerchantStallBuilding) return Profession.TRADESMAN;
        if (b instanceof ArcheryRangeBuilding) return Profession.ARCHER;
        if (b instanceof MageTowerBuilding) return Profession.MAGE;
        return null; // nothing to staff
    }

    /** Show the dashboard. Returns success for Brigadier (0 = nothing). */
    static int show(ServerPlayer p) {
        VillageManager mgr = VillageCommands.village(p);
        // The village from VillageCommands.village is kept only for operators (permission level 2)
        // or its members; anyone else falls back to their home village.
        if (mgr != null && !p.hasPermissions(2) && !VillageCommands.member(mgr, p)) mgr = null;
        if (mgr == null) mgr = VillageAudience.homeOf(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("The dashboard is only for your own village, and you don't belong to one yet.")
                    .withStyle(ChatFormatting.RED));
            // Returns 0 so Brigadier sees the command as doing nothing when the player has no
            // village.
            return 0;
        }
        ServerLevel level = p.serverLevel();

        // ── People: jobs, idleness, the bad stats ────────────────────
        int total = 0, jobless = 0, children = 0, away = 0, hungry = 0, starving = 0;
        // An EnumMap iterates in Profession declaration order, so the Jobs line always lists
        // professions in that order.
        Map<Profession, Integer> jobs = new EnumMap<>(Profession.class);
        for (VillagerModel m : mgr.getVillagers()) {
            total++;
            try {
                VillagerStats st = m.brain().needs();
                // Critical is checked first so a starving villager is not also counted as hungry;
                // if reading the stats throws, that villager is in neither count.
                if (st.hungerRules().isCritical(st)) starving++;
                else if (st.hungerRules().isLow(st)) hungry++;
            } catch (RuntimeException ignored) {}
            Profession j = VillageAudience.job(m);
            // A null job means the villager's job could not be read, and it is counted as away; a
            // nonzero away count later suppresses the unstaffed-building checks.
            if (j == null) away++;                    // unloaded: can't read it
            else if (j == Profession.NONE) jobless++;
            else if (j == Profession.CHILD) children++;
            else jobs.merge(j, 1, Integer::sum);
        }
        int homeless = Census.homeless(mgr);

        line(p, Component.literal("Dashboard: " + VillageAudience.name(mgr))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        MutableComponent people = label("People: ").append(plain(
                total + " villager" + (total == 1 ? "" : "s")
                        + (children > 0 ? ", " + children + " child" + (children == 1 ? "" : "ren") : "")
                        + (away > 0 ? ", " + away + " not loaded" : "") + ". "));
        // Each count gets a Find button only when it is above zero; see count.
        people.append(count("Jobless", jobless, "villager find jobless")).append(plain("  "));
        people.append(count("Homeless", homeless, "villager find homeless")).append(plain("  "));
        people.append(count("Hungry", hungry, "villager find hungry")).append(plain("  "));
        people.append(count("Starving", starving, "villager find starving"));
        line(p, people);

        // Why no child is being born, or else when the next one is ready.
        List<String> noBabies = Births.why(level, mgr);
        if (!noBabies.isEmpty()) {
            line(p, label("Why no babies: ").append(Component.literal(String.join(" ", noBabies))
                    .withStyle(ChatFormatting.YELLOW)));
        } else {
            String ready = Births.ready(mgr);
            if (ready != null) line(p, label("Babies: ").append(plain(ready)));
        }

        // Bedside study, only when it's on.
        if (BedsideStudy.on()) {
            try {
                int[] beds = BedsideStudy.count(mgr);
                // beds[0] is the number of beds and beds[1] the number with a bookshelf, going by
                // the text shown; the line is skipped when there are no beds.
                if (beds[0] > 0) line(p, label("Bedside bookshelves: ")
                        .append(plain(beds[1] + " of " + beds[0] + " beds"
                                + (beds[1] < beds[0] ? " (a bookshelf beside a bed helps that villager learn at night)" : ""))));
            } catch (RuntimeException | LinkageError ignored) {}
        }

        // Who's doing what, as a line rather than a widget: this is a
        // status screen, and /villager find has the buttons.
        if (!jobs.isEmpty()) {
            List<String> parts = new java.util.ArrayList<>();
            // Plurals just add "s": one Cook gives "1 Cook", three give "3 Cooks".
            jobs.forEach((j, n) -> parts.add(n + " " + j.shownName() + (n == 1 ? "" : "s")));
            line(p, label("Jobs: ").append(plain(String.join(", ", parts))));
        }

        // ── Buildings with nobody working in them ────────────────────
        // Deduplicated by name: four Kitchens missing a Cook is one
        // problem to solve, not four.
        Map<String, Profession> unstaffed = new LinkedHashMap<>();
        try {
            for (Building b : mgr.getBuildings()) {
                // Invalid buildings and buildings that need nobody are skipped by making need
                // null.
                Profession need = b.isValid() ? worker(b) : null;
                // A building counts as staffed if anyone in the village holds that profession, not
                // necessarily someone assigned to that building.
                if (need == null || jobs.containsKey(need)) continue;
                // putIfAbsent keeps the first profession seen for each display name, and the
                // LinkedHashMap keeps the order in which buildings were first met.
                unstaffed.putIfAbsent(b.getDisplayName(), need);
            }
        } catch (RuntimeException ignored) {}
        // Only shown when every villager is loaded: an unloaded villager's
        // job can't be read, so the building might be staffed after all.
        if (!unstaffed.isEmpty() && away == 0) {
            List<String> parts = new java.util.ArrayList<>();
            unstaffed.forEach((name, j) -> parts.add(name + " (no " + j.shownName() + ")"));
            line(p, label("Nobody working in: ").append(Component.literal(String.join(", ", parts))
                    .withStyle(ChatFormatting.YELLOW)));
        }

        // ── Storage and its settings ─────────────────────────────────
        List<String> todo = new java.util.ArrayList<>();
        List<String> todoCmd = new java.util.ArrayList<>();
        // Reused below to gate both the storage figures and the lead check, since neither can be
        // read from an unloaded Storage.
        boolean loaded = VillageStock.loaded(level, mgr);
        // No Storage at all is an issue in its own right, reported before
        // anything that reads it.
        if (VillageStock.door(mgr) == null) {
            line(p, label("Storage: ").append(Component.literal("no working Storage room")
                    .withStyle(ChatFormatting.RED)));
            todo.add("Build a Storage room: villagers need somewhere to keep things.");
            todoCmd.add(null);
        } else if (!loaded) {
            line(p, label("Storage: ").append(Component.literal("not loaded (walk closer to see what's in it)")
                    .withStyle(ChatFormatting.GRAY)));
        } else {
            int food = HungerAlerts.storedFood(mgr);
            int wood = VillageStock.count(level, mgr, WOOD.what(), true);
            int stone = VillageStock.count(level, mgr, STONE.what(), true);
            // The food threshold scales with the population, and an empty village still uses one
            // villager's share. For example, 4 per villager with 5 villagers gives 20.
            int foodLow = LowStock.foodPer(mgr) * Math.max(1, total);

            MutableComponent st = label("Storage: ");
            // Shows a per-villager share when there are villagers; for example, 23 food among 5
            // villagers shows "4 each" by integer division.
            st.append(stock("Food", food, foodLow, total > 0 ? food / Math.max(1, total) + " each" : null)).append(plain("  "));
            st.append(stock("Wood", wood, LowStock.wood(mgr), null)).append(plain("  "));
            st.append(stock("Stone", stone, LowStock.stone(mgr), null));
            for (Stock s : OTHER) {
                // Other stocks pass a threshold of 0, so they are never coloured red.
                st.append(plain("  ")).append(stock(s.name(),
                        VillageStock.count(level, mgr, s.what(), true), 0, null));
            }
            // Leads are only shown when someone in the village uses them.
            if (Ranching.hasLeadUser(mgr)) {
                st.append(plain("  ")).append(stock("Leads", Ranching.leadsInStorage(level, mgr), 0, null));
            }
            line(p, st);
            // A negative food count is shown as "?" by stock and never triggers the low-food
            // entry; a threshold of 0 turns the check off.
            if (food >= 0 && foodLow > 0 && food < foodLow) {
                // The advice changes depending on whether a Farmer already exists.
                todo.add(jobs.containsKey(Profession.FARMER)
                        ? "Food is low: more Farmers, or put food in Storage."
                        : "Food is low: hire a Farmer, or put food in Storage.");
                todoCmd.add(null);
            }
            // A wood threshold of 0 turns the check off; the Lumberjack wording depends on whether
            // one exists.
            if (LowStock.wood(mgr) > 0 && wood < LowStock.wood(mgr)) {
                todo.add(jobs.containsKey(Profession.LUMBERJACK)
                        ? "Wood is low: another Lumberjack would help."
                        : "Wood is low: hire a Lumberjack.");
                todoCmd.add(null);
            }
            // The stone check works the same way, keyed on Miners.
            if (LowStock.stone(mgr) > 0 && stone < LowStock.stone(mgr)) {
                todo.add(jobs.containsKey(Profession.MINER)
                        ? "Stone is low: your Miners bring it in, or put some in Storage."
                        : "Stone is low: hire a Miner, or put some in Storage.");
                todoCmd.add(null);
            }
        }
        for (Map.Entry<String, Profession> e : unstaffed.entrySet()) {
            // An unloaded villager's job can't be read; it might be filled.
            if (away > 0) break;
            todo.add("Give a villager the " + e.getValue().shownName() + " job: the " + e.getKey()
                    + " has nobody" + (jobless > 0 ? " (you have " + jobless + " jobless)." : "."));
            // The button appears only when there are jobless villagers to hand the job to.
            todoCmd.add(jobless > 0 ? "villager find jobless" : null);
        }
        if (homeless > 0) {
            todo.add("Build a house: " + homeless + " villager" + (homeless == 1 ? " has" : "s have") + " no bed.");
            todoCmd.add("village find bed");
        }
        if (starving > 0) {
            todo.add(starving + " villager" + (starving == 1 ? " is" : "s are") + " starving: see why.");
            todoCmd.add("villager find starving");
        }
        // Ranchers and Butchers without a lead, while Storage has none.
        int noLead = Ranching.withoutLead(mgr);
        // Leads in Storage are counted only when it is loaded; otherwise this entry is left out.
        if (noLead > 0 && loaded && Ranching.leadsInStorage(level, mgr) == 0) {
            todo.add("Put a lead in Storage: " + noLead + " Rancher/Butcher" + (noLead == 1 ? " has" : "s have")
                    + " none to bring animals back.");
            todoCmd.add(null);
        }
        // Animal kinds a breeder would breed, but the village has no feed for.
        for (EntityType<?> kind : Ranching.KINDS) {
            // Any failed precondition in this loop breaks out, so no animal kind is reported once
            // one check fails.
            boolean penned = false;
            // Needs a valid Ranch building.
            try {
                for (Building b : mgr.getBuildings()) {
                    if (b instanceof RanchBuilding && b.isValid()) penned = true;
                }
            } catch (RuntimeException ignored) {}
            if (!penned) break;
            if (!jobs.containsKey(Profession.RANCHER)) break;
            if (away > 0) break;
            boolean anyBreeder = false;
            for (VillagerModel m : mgr.getVillagers()) {
                // Villagers without a loaded entity are skipped.
                if (m.puppet() != null && Ranching.breeder(m.puppet(), kind)) anyBreeder = true;
            }
            if (anyBreeder && !Ranching.villageBreeds(mgr, level, kind)) {
                todo.add(kind.getDescription().getString()
                        + " can't breed: the Rancher has no feed it can take (Storage, its Stock tab, or a full pack).");
                todoCmd.add(null);
            }
        }
        // When unstaffed buildings are listed, their entries already mention the jobless count and
        // carry the find-jobless button, so this general entry is only for when none are listed.
        if (jobless > 0 && (unstaffed.isEmpty() || away > 0)) {
            todo.add(jobless + " villager" + (jobless == 1 ? " has" : "s have") + " no job: give them one.");
            todoCmd.add("villager find jobless");
        }

        if (todo.isEmpty()) {
            line(p, Component.literal("Nothing needs doing right now.").withStyle(ChatFormatting.GREEN));
        } else {
            line(p, label("To do:"));
            for (int i = 0; i < todo.size() && i < 8; i++) {
                MutableComponent t = Component.literal(" \u2022 " + todo.get(i)).withStyle(ChatFormatting.WHITE);
                if (todoCmd.get(i) != null) t.append(plain(" ")).append(button("[Show]", todoCmd.get(i)));
                line(p, t);
            }
        }
        // Returns 1 whenever a village was found and the report was sent.
        return 1;
    }

    // ── formatting ───────────────────────────────────────────────────

    private static void line(ServerPlayer p, Component c) {
        p.sendSystemMessage(c);
    }

    private static MutableComponent label(String s) {
        return Component.literal(s).withStyle(ChatFormatting.AQUA);
    }

    private static MutableComponent plain(String s) {
        return Component.literal(s).withStyle(ChatFormatting.GRAY);
    }

    /** A count that is yellow when it needs attention, plus a Find button. */
    private static MutableComponent count(String what, int n, String command) {
        MutableComponent c = Component.literal(what + " " + n)
                .withStyle(n > 0 ? ChatFormatting.YELLOW : ChatFormatting.GRAY);
        if (n > 0) c.append(plain(" ")).append(button("[Find]", command));
        return c;
    }

    /** A storage figure, red under its low-stock line. */
    private static MutableComponent stock(String name, int n, int low, String extra) {
        // Red only when a threshold is set (low > 0) and the count is known (n >= 0); a negative
        // count prints "?".
        boolean isLow = low > 0 && n >= 0 && n < low;
        MutableComponent c = Component.literal(name + " " + (n < 0 ? "?" : n)
                        + (extra == null ? "" : " (" + extra + ")"))
                .withStyle(isLow ? ChatFormatting.RED : ChatFormatting.WHITE);
        // Hovering over a low figure shows its threshold, for example "Low: under 20".
        if (isLow) c.withStyle((UnaryOperator<Style>) s -> s.withHoverEvent(
                new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Low: under " + low))));
        return c;
    }

    private static MutableComponent button(String text, String command) {
        // Clicking runs the command as the player, with a leading slash added, and hovering shows
        // that command.
        return Component.literal(text).withStyle((UnaryOperator<Style>) s -> s
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("/" + command))));
    }
}
