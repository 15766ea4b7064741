/*
 * Periodically checks every village for hungry and starving villagers and warns the players that
 * VillageAudience picks out. tick counts calls until the configured number of minutes has passed.
 * Then, for each village, it counts the needy villagers, notes which food jobs exist and records
 * in the sent map what it reported, so a warning repeats only when things get worse or after 72000
 * ticks. The chat text names what the village lacks, read off its buildings and storage, and lists
 * each starving villager with a cause from reason, which reasonFor also exposes for single
 * lookups. storedFood returns -1 rather than 0 when stored food can't be read, and callers only
 * claim the village is empty on exactly 0.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.KitchenBuilding;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.building.StorageContainers;
import com.alex.test.village.building.StorageInventory;
import com.alex.test.village.stats.HungerSystem;
import com.alex.test.village.stats.VillagerStats;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

final class HungerAlerts
{
    /**
     * Counts tick calls since the last scan; one counter is shared by all villages and is reset to
     * 0 each time a scan runs.
     */
    private static int ticks;

    /**
     * The last warning per village id: the server tick it was sent at and the hungry and starving
     * counts it reported. An entry is dropped once the village has no needy villagers, so the next
     * trouble warns at once.
     */
    private record Sent(long at, int hungry, int starving) {}
    private static final Map<UUID, Sent> sent = new HashMap<>();

    static void tick(MinecraftServer server)
    {
        if (!Config.on(Config.HUNGER_ON)) return;
        // 20 * 60 turns minutes into ticks: with HUNGER_MINUTES at 5 the scan runs on every 6000th
        // call.
        if (++ticks < Config.HUNGER_MINUTES.get() * 20 * 60) return;
        ticks = 0;
        long now = server.getTickCount();

        for (VillageManager mgr : VillageManagerRegistry.get(server).all())
        {
            // starving (critical) and hungry are counted separately so the alert can name both

            int hungry = 0;

            List<VillagerModel> starving = new ArrayList<>();

            boolean cook = false, farmer = false, allLoaded = true;

            for (VillagerModel model : mgr.getVillagers())
            {
                // Villagers without a brain have no needs to read, so they are left out of both
                // the counts and the job checks.
                if (model.brain() == null) continue;

                VillagerStats stats = model.brain().needs();

                HungerSystem rules = stats.hungerRules();

                // A critical villager counts only as starving, never also as hungry.
                if (rules.isCritical(stats)) starving.add(model); else if (rules.isLow(stats)) hungry++;

                Profession job = VillageAudience.job(model);

                // A null job clears allLoaded, which later stops the code from claiming the
                // village has no Cook or food gatherer.
                if (job == null) allLoaded = false;
                if (job == Profession.COOK) cook = true;
                if (job == Profession.FARMER || job == Profession.RANCHER || job == Profession.BUTCHER) farmer = true;
            }

            // This is applied after counting, so starving villagers are still reported and the
            // stored hungry count is the zeroed one.
            if (!Config.HUNGER_INCLUDE_HUNGRY.get()) hungry = 0;

            UUID id = mgr.getVillageId();

            if (hungry + starving.size() == 0)
            {
                sent.remove(id);
                continue;
            }

            Sent last = sent.get(id);

            // re-warn only when it's WORSE (more starving / more hungry overall) or an hour (72000 ticks) has passed since the last word
            boolean worse = last == null || starving.size() > last.starving() || hungry + starving.size() > last.hungry() + last.starving();

            // last is non-null here, since a null last makes worse true and the short-circuit
            // skips last.at().
            if (!worse && now - last.at() < 72000L) continue;

            if (!VillageAudience.anyone(server, mgr)) continue; // nobody here to need it; stay quiet

            // The record is written only after the audience check, so a scan with nobody to tell
            // keeps the old record and a later scan can still warn.
            sent.put(id, new Sent(now, hungry, starving.size()));

            // what's missing, read off the village itself: a working Kitchen, a Cook, someone to bring in food, and any food at all

            KitchenBuilding kitchen = null;

            for (Building b : mgr.getBuildings())
            {
                if (b instanceof KitchenBuilding k && b.isValid()) { kitchen = k; break; }
            }

            int food = storedFood(mgr); // -1 = couldn't be read: can't claim "empty"

            List<String> missing = new ArrayList<>();

            if (kitchen == null) missing.add("build a Kitchen");

            if (allLoaded && !cook) missing.add("give a villager the Cook job");
            if (allLoaded && !farmer) missing.add("hire a Farmer, Rancher or Butcher to bring in food");

            int n = hungry + starving.size();

            // Example: 2 starving and 3 hungry gives "2 starving and 3 hungry", with n = 5 making
            // "villagers"; 1 starving and none hungry gives "1 starving" and "villager".
            String what = (starving.isEmpty() ? "" : starving.size() + " starving" + (hungry > 0 ? " and " : "")) + (hungry > 0 ? hungry + " hungry" : "");

            // The header is red when anyone is starving and gold otherwise. The advice is the
            // missing list if there is one; otherwise the empty-storage line appears only when
            // food is exactly 0, so an unreadable -1 gets the general stocking hint.
            MutableComponent msg = Component.literal("Food warning: ").withStyle(starving.isEmpty() ? ChatFormatting.GOLD : ChatFormatting.RED, ChatFormatting.BOLD)
                    .append(Component.literal(VillageAudience.startName(mgr) + " has " + what + " villager" + (n == 1 ? "" : "s") + ". ").withStyle(s -> s.withColor(ChatFormatting.YELLOW).withBold(false)))
                    .append(Component.literal(!missing.isEmpty() ? "Try to " + String.join(", ", missing) + "." : (food == 0 ? "There's no food in the village's Storage or Kitchen: stock it with food or ingredients." : "Stock the kitchen's storage with food or ingredients.")).withStyle(s -> s.withColor(ChatFormatting.GRAY).withBold(false)));

            // only the starving villagers are listed one by one, each with the reason they aren't eating, and glow

            List<Entity> glowing = new ArrayList<>();
            List<Component> lines = new ArrayList<>();

            for (VillagerModel model : starving)
            {
                NpcEntity npc = model.puppet();

                // Only loaded, living villagers can glow; unloaded ones are still listed with
                // their reason.
                if (npc != null && npc.isAlive()) glowing.add(npc);

                String name = model.name() != null && !model.name().isBlank() ? model.name() : "A villager";
                Profession job = VillageAudience.job(model);

                lines.add(Component.literal("  " + name + (job != null && job != Profession.NONE ? " (" + job.shownName() + ")" : "") + ": ")
                        .withStyle(ChatFormatting.RED)
                        .append(Component.literal(reason(mgr, model, kitchen, cook, allLoaded, food)).withStyle(ChatFormatting.GRAY)));
            }

            // msg is handed to VillageAudience.routine, and the per-villager lines and the glow
            // note go only to the players it returns.
            for (ServerPlayer p : VillageAudience.routine(server, mgr, msg))
            {
                for (Component l : lines) p.sendSystemMessage(l);

                // The glow note is sent only when glowUnlessSearching returns true, so a player
                // whose search glow was kept is not told about a glow.
                if (Config.on(Config.HUNGER_GLOW) && VillageAudience.near(p, mgr) && Tracker.glowUnlessSearching(p, glowing)) // don't clobber a search glow
                {
                    p.sendSystemMessage(Component.literal("  Starving villagers glow for " + Tracker.secondsLeft() + " seconds.")
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
            }
        }
    }

    // the reason a single villager isn't eating, with the village's kitchen, cook and food read straight off the village
    static String reasonFor(VillageManager mgr, VillagerModel model)
    {
        KitchenBuilding kitchen = null;

        for (Building b : mgr.getBuildings())
        {
            if (b instanceof KitchenBuilding k && b.isValid()) { kitchen = k; break; }
        }

        // Unlike tick, this also counts villagers with no brain, and it doesn't check for food
        // gatherers because reason never uses them.
        boolean cook = false, allLoaded = true;

        for (VillagerModel m : mgr.getVillagers())
        {
            Profession j = VillageAudience.job(m);
            if (j == null) allLoaded = false;
            if (j == Profession.COOK) cook = true;
        }

        return reason(mgr, model, kitchen, cook, allLoaded, storedFood(mgr));
    }

    // WHY THIS VILLAGER ISN'T EATING, most specific cause first
    private static String reason(VillageManager mgr, VillagerModel model, KitchenBuilding kitchen, boolean cook, boolean allLoaded, int food)
    {
        // Causes are tried in order: not loaded, stuck, Kitchen unreachable, no Kitchen, no Cook,
        // no food, and finally a general shortage; the first that applies is returned.
        NpcEntity npc = model.puppet();

        if (npc == null) return "away from the village (not loaded), so they can't get to food"; // can't inspect what isn't loaded

        // a villager who can't reach anywhere is the first thing to rule out
        try
        {
            // More than 2 stuck repaths, so 3 or more, counts as stuck.
            if (model.stuckRepaths() > 2) return "stuck and can't get anywhere: check the path, or use /villager find";

            // Reachability is tested only when there is a kitchen, a graph and a door position; if
            // any one is missing the check is skipped.
            if (kitchen != null && mgr.getGraph() != null && kitchen.getDoorPos() != null && !model.canReach(mgr.getGraph(), kitchen.getDoorPos()))
            {
                return "can't walk to the Kitchen: check its door and the path to it";
            }
        }
        catch (RuntimeException ignored)
        {
            // reachability couldn't be checked: fall through to the shortage checks
        }

        if (kitchen == null) return "there's no working Kitchen to eat at";

        if (allLoaded && !cook) return "there's no Cook to make meals";

        // Only an exact 0 reads as empty; a -1 from storedFood falls through to the shortage
        // message.
        if (food == 0) return "there's no food in Storage or the Kitchen";

        return "not enough food to go round: add more food, or another Cook";
    }

    // FOOD SITTING IN THE VILLAGE'S STORAGE AND KITCHEN CONTAINERS, counted raw. Containers in unloaded chunks are skipped.
    // Returns -1 when there's no level or the read failed: "unknown" must not read as "empty".
    static int storedFood(VillageManager mgr)
    {
        ServerLevel level = mgr.getLevel();
        if (level == null) return -1;

        int count = 0;
        // Holds inventory keys, so an inventory reached through more than one functional block or
        // building is counted once.
        Set<Object> seen = new HashSet<>();

        try
        {
        for (Building b : mgr.getBuildings())
        {
            if (!(b instanceof StorageBuilding) && !(b instanceof KitchenBuilding)) continue;
            if (!b.isValid()) continue;

            for (BlockPos pos : b.getFunctionalBlocks())
            {
                if (!level.isLoaded(pos)) continue; // chunk not held: its food is invisible right now

                StorageInventory inv = StorageContainers.inventory(level, pos);

                // Any plain Container block entity is wrapped when StorageContainers gives no
                // inventory.
                if (inv == null && level.getBlockEntity(pos) instanceof Container c) inv = new StorageInventory.OfContainer(c);

                if (inv == null || !seen.add(inv.key())) continue; // the same inventory is counted once

                for (int i = 0; i < inv.size(); i++)
                {
                    ItemStack s = inv.peek(i);

                    // This counts items, not nutrition: two stacks of 16 food items count as 32.
                    if (!s.isEmpty() && s.has(DataComponents.FOOD)) count += s.getCount();
                }
            }
        }
        }
        catch (RuntimeException e)
        {
            // A failure partway through discards the partial count too.
            return -1; // "unknown" is not "empty"
        }

        return count;
    }

    private HungerAlerts() {}
}
