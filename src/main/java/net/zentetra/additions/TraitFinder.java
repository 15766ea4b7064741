/*
 * Handles the find-by-trait command: it resolves the player's nearby village and matches the typed
 * trait, then collects the villagers whose personality carries it. It reports them in chat and
 * hands them to Tracker as one search. Loaded villagers in the player's level glow; others get a
 * box at their last-seen spot.
 */
package net.zentetra.additions;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.brain.PersonalityTraits;
import com.alex.test.village.villagers.core.Profession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** "Find a villager with trait X": list and highlight the village's villagers carrying that
 *  PersonalityTraits trait. Personalities are only read, never changed. */
final class TraitFinder {
    /** Lowercase trait names, for tab-complete. */
    static List<String> names() {
        // Names come out in the enum's declaration order.
        List<String> l = new ArrayList<>();
        for (PersonalityTraits.Trait t : PersonalityTraits.Trait.values())
            l.add(t.name().toLowerCase(Locale.ROOT));
        return l;
    }

    /** List the village's villagers carrying `wanted`, highlight them, and return how many
     *  carry it. Also returns 0 when the player is not near a village or the trait is
     *  unknown; the chat message tells these apart. */
    static int find(ServerPlayer p, String wanted) {
        VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(Component.literal("You're not near a ZenteTra village.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        PersonalityTraits.Trait trait = null;
        // Matches either the enum name or the display title with underscores read as spaces,
        // ignoring case; there is no break, so if several traits match, the last one wins.
        for (PersonalityTraits.Trait t : PersonalityTraits.Trait.values())
            if (t.name().equalsIgnoreCase(wanted)
                    || t.title.equalsIgnoreCase(wanted.replace('_', ' '))) trait = t;
        if (trait == null) {
            p.sendSystemMessage(Component.literal("Unknown trait: " + wanted + ". Try: "
                    + String.join(", ", names())).withStyle(ChatFormatting.RED));
            return 0;
        }
        List<VillagerModel> found = new ArrayList<>();
        for (VillagerModel model : mgr.getVillagers()) {
            // Villagers without a brain are skipped, which also keeps the personality read further
            // down from seeing a null brain.
            if (model.brain() == null
                    || !PersonalityTraits.of(model.brain().personality()).contains(trait))
                continue;
            found.add(model);
        }
        if (found.isEmpty()) {
            p.sendSystemMessage(Component.literal("No " + trait.title + " villagers in "
                    + VillageAudience.inName(mgr) + ".").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        p.sendSystemMessage(Component.literal(found.size() + " " + trait.title
                + " villager" + (found.size() == 1 ? "" : "s") + " in "
                + VillageAudience.inName(mgr) + " (" + trait.line1.toLowerCase(Locale.ROOT)
                + " " + trait.line2 + "), glowing for " + Tracker.secondsLeft() + " seconds:")
                .withStyle(ChatFormatting.GOLD));
        ArrayList<Entity> glow = new ArrayList<>();
        ArrayList<AABB> boxes = new ArrayList<>();
        int shown = 0;
        for (VillagerModel model : found) {
            NpcEntity npc = model.puppet();
            Component where;
            // A villager that is loaded in another level is treated like an unloaded one and falls
            // back to its last-seen spot.
            if (npc != null && npc.isAlive() && npc.level() == p.level()) {
                glow.add(npc);        // loaded here: glow it
                where = VillageCommands.where(p, npc.position());
            } else if (model.lastSeenSpot() != null) {
                // Unloaded villagers get a box outlined at their last-seen spot.
                BlockPos s = model.lastSeenSpot();
                // The box covers the spot's block and the block above it, two blocks tall.
                boxes.add(new AABB(s).expandTowards(0, 1, 0));
                where = Component.literal("unloaded, last seen at "
                        + s.getX() + " " + s.getY() + " " + s.getZ()).withStyle(ChatFormatting.GRAY);
            } else {
                where = Component.literal("unloaded").withStyle(ChatFormatting.GRAY);
            }
            // shown is checked before it is incremented, so villagers 1 to 10 are listed; the rest
            // are still added to glow or boxes above.
            if (shown++ >= 10) continue; // still glowing them all, just not all listed
            String name = model.name() != null && !model.name().isBlank() ? model.name() : "A villager";
            Profession job = VillageAudience.job(model);
            List<String> all = new ArrayList<>();
            for (PersonalityTraits.Trait t : PersonalityTraits.of(model.brain().personality()))
                all.add(t.title);
            p.sendSystemMessage(Component.literal("  " + name
                    + (job != null && job != Profession.NONE ? " (" + job.shownName() + ")" : ""))
                    .withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("  " + String.join(", ", all) + "  ").withStyle(ChatFormatting.AQUA))
                    .append(where));
        }
        // Example: 13 found gives "...and 3 more".
        if (found.size() > 10) {
            p.sendSystemMessage(Component.literal("  ...and " + (found.size() - 10)
                    + " more (they glow too).").withStyle(ChatFormatting.GRAY));
        }
        // This always replaces any earlier search, even when both lists are empty because every
        // match is unloaded with no last-seen spot.
        Tracker.track(p, glow, boxes);
        // The count includes villagers that were not listed and ones that could not be
        // highlighted.
        return found.size();
    }

    private TraitFinder() {}
}
