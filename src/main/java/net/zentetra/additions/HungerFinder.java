/*
 * find picks the hungry or starving villagers of the village that VillageCommands.village finds
 * for the player, using the same HungerSystem tests as the hunger alert, and sorts them by hunger
 * value. A villager loaded in the player's level goes on the glow list; otherwise it gets a block
 * box at its last seen spot, and both lists go to Tracker.track at the end. Chat shows at most 8
 * villagers, each with hunger, carried food and a cause. It returns the number found, or 0 when
 * there is no village or nobody matches.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.stats.HungerSystem;
import com.alex.test.village.stats.VillagerStats;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

// /villager find: lists the hungry or starving villagers of the nearby village, makes them glow and says why they aren't eating
final class HungerFinder
{
    // /villager find [starving]
    static int find(ServerPlayer p, boolean starving)
    {
        VillageManager mgr = VillageCommands.village(p);

        if (mgr == null)
        {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.").withStyle(ChatFormatting.RED));
            return 0;
        }

        String what = starving ? "starving" : "hungry";

        // the needing, counted straight off the village like the hunger alert counts them
        List<VillagerModel> found = new ArrayList<>();

        for (VillagerModel model : mgr.getVillagers())
        {
            if (model.brain() == null) continue;

            VillagerStats stats = model.brain().needs();
            HungerSystem rules = stats.hungerRules();

            boolean crit = rules.isCritical(stats);

            // Starving mode takes critical villagers only, while the default takes villagers who
            // are low but not critical, so the two lists never overlap. The HUNGER_INCLUDE_HUNGRY
            // setting is not consulted here.
            if (starving ? crit : rules.isLow(stats) && !crit) found.add(model);
        }

        if (found.isEmpty())
        {
            p.sendSystemMessage(Component.literal("No " + what + " villagers in " + VillageAudience.inName(mgr) + "." + (starving ? "" : " (/villager find starving shows the worst off.)")).withStyle(ChatFormatting.GREEN));
            return 0;
        }

        // Sorted ascending by the hunger value, so the lowest value is listed first.
        found.sort(Comparator.comparingDouble(m -> m.brain().needs().hunger)); // hungriest first

        p.sendSystemMessage(Component.literal(found.size() + " " + what + " villager" + (found.size() == 1 ? "" : "s") + " in " + VillageAudience.inName(mgr) + ", glowing for " + Tracker.secondsLeft() + " seconds (hungriest first):").withStyle(starving ? ChatFormatting.RED : ChatFormatting.GOLD));

        List<Entity> glow = new ArrayList<>();
        List<AABB> boxes = new ArrayList<>();

        int shown = 0;

        for (VillagerModel model : found)
        {
            NpcEntity npc = model.puppet();

            Component where;
            // -1 means carried food is unknown because the villager isn't loaded here, and it
            // hides the "carrying" text.
            int carried = -1;

            // The same-level check limits glow and positions to entities in the player's own
            // level.
            if (npc != null && npc.isAlive() && npc.level() == p.level())
            {
                glow.add(npc);

                where = VillageCommands.where(p, npc.position());

                // carrying their own food is why a starving villager might seem to do nothing
                carried = 0;

                for (ItemStack s : npc.getInventory().getSlots())
                {
                    if (s == null || s.isEmpty() || !s.has(DataComponents.FOOD)) continue;

                    carried += s.getCount();
                }
            }
            else if (model.lastSeenSpot() != null)
            {
                // in an unloaded chunk: glow the BLOCK (the villager itself isn't loaded to show)
                BlockPos s = model.lastSeenSpot();

                // A one-block box stretched one block up, so it covers two blocks of height at the
                // last seen spot.
                boxes.add(new AABB(s).expandTowards(0, 1, 0));

                where = Component.literal("unloaded, last seen at " + s.getX() + " " + s.getY() + " " + s.getZ()).withStyle(ChatFormatting.GRAY);
            }
            else
            {
                where = Component.literal("unloaded").withStyle(ChatFormatting.GRAY);
            }

            // shown counts from 0, so villagers 0 to 7 get lines; with 11 found, 8 are listed and
            // the closing line reports 3 more.
            if (shown++ >= 8) continue; // glow them all, but don't spam chat lines

            String name = model.name() != null && !model.name().isBlank() ? model.name() : "A villager";
            Profession job = VillageAudience.job(model);
            int hunger = Math.round(model.brain().needs().hunger);

            p.sendSystemMessage(Component.literal("  " + name + (job != null && job != Profession.NONE ? " (" + job.shownName() + ")" : "")).withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("  hunger " + hunger + "/100" + (carried >= 0 ? ", carrying " + carried + " food" : "") + "  ").withStyle(ChatFormatting.YELLOW))
                    .append(where));

            // WHY, in a plain line under them
            String why = carried > 0
                    ? "has food with them: they eat before their next task, so they may be busy or stuck"
                    : HungerAlerts.reasonFor(mgr, model); // the specific cause read off the village

            // The cause comes from carried food if there is any, otherwise from reasonFor, which
            // rescans the village's buildings and storage for each listed villager.
            p.sendSystemMessage(Component.literal("    • " + why).withStyle(ChatFormatting.GRAY));
        }

        if (found.size() > 8) p.sendSystemMessage(Component.literal("  ...and " + (found.size() - 8) + " more (they glow too).").withStyle(ChatFormatting.GRAY));

        // This is called even when both lists are empty.
        Tracker.track(p, glow, boxes);

        return found.size();
    }

    private HungerFinder() {}
}
