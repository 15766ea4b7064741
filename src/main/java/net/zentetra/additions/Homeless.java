/*
 * Handles the player's homeless check: finds the village near the player, collects the villagers
 * with no assigned bed and prints one line per villager with where they are. For the first five it
 * also asks the village for its no-bed report, condenses it through reasons into short lines, and
 * attaches the raw report as hover text on each reason. Loaded villagers in the player's level
 * glow, and unloaded ones with a last seen spot get a marker box; both sets go to Tracker at the
 * end. reasons, bedProblem, at and house only parse report text.
 */
package net.zentetra.additions;

/** Lists the villagers of the nearby village who have no bed, gives a short reason for each from
 *  ZenteTra's bed report (the full report on hover), and makes them glow through the Tracker. */
final class Homeless {

    private Homeless() {}

    /**
     * Matches three signed integers separated by commas and/or spaces, such as "12, -3 40" or "12
     * 64 -8".
     */
    private static final java.util.regex.Pattern POS = java.util.regex.Pattern.compile(
            "(-?\\d+)[, ]+(-?\\d+)[, ]+(-?\\d+)");

    /** Report and glow. Returns the number of villagers without a bed. */
    static int find(net.minecraft.server.level.ServerPlayer p) {
        com.alex.test.village.VillageManager mgr = VillageCommands.village(p);
        if (mgr == null) {
            p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "You're not near a ZenteTra village.").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }

        java.util.List<com.alex.test.village.VillagerModel> homeless = new java.util.ArrayList<>();
        for (var model : mgr.getVillagers()) {
            // A villager counts as bedless when getAssignedBed returns null for their id.
            if (mgr.getAssignedBed(model.npcId) == null) homeless.add(model);
        }
        if (homeless.isEmpty()) {
            p.sendSystemMessage(net.minecraft.network.chat.Component
                    .literal("Every villager in " + VillageAudience.inName(mgr) + " has a bed.")
                    .withStyle(net.minecraft.ChatFormatting.GREEN));
            return 0;
        }

        java.util.List<net.minecraft.world.entity.Entity> glow = new java.util.ArrayList<>();
        java.util.List<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
        p.sendSystemMessage(net.minecraft.network.chat.Component.literal(homeless.size()
                + " villager" + (homeless.size() == 1 ? " has" : "s have") + " no bed, glowing for "
                + Tracker.secondsLeft() + " seconds:").withStyle(net.minecraft.ChatFormatting.GOLD));
        int shown = 0;
        for (var model : homeless) {
            var npc = model.puppet();
            net.minecraft.network.chat.Component where;
            // Only a living entity in the same level as the player can glow. Anyone else falls
            // back to their last seen spot.
            if (npc != null && npc.isAlive() && npc.level() == p.level()) {
                glow.add(npc);
                where = VillageCommands.where(p, npc.position());
            } else if (model.lastSeenSpot() != null) {
                // Unloaded villagers can't glow: give their last seen spot and mark it with a box.
                net.minecraft.core.BlockPos s = model.lastSeenSpot();
                // The box is the block at the last seen spot stretched one block upward.
                boxes.add(new net.minecraft.world.phys.AABB(s).expandTowards(0, 1, 0));
                where = net.minecraft.network.chat.Component
                        .literal("unloaded, last seen at " + s.getX() + " " + s.getY() + " " + s.getZ())
                        .withStyle(net.minecraft.ChatFormatting.GRAY);
            } else {
                where = net.minecraft.network.chat.Component.literal("unloaded")
                        .withStyle(net.minecraft.ChatFormatting.GRAY);
            }
            // shown advances for every homeless villager, so only the first five get a printed
            // entry. The loop stops here from the sixth on, but those villagers were already added
            // to glow or boxes above.
            if (shown++ >= 5) continue;
            java.util.List<String> report;
            // A failing report becomes a single line holding the exception message, so the hover
            // still has text and reasons falls back to its "No clear reason" line.
            try { report = mgr.explainNoBed(model); }
            catch (RuntimeException e) { report = java.util.List.of("(ZenteTra couldn't explain: "
                    + e.getMessage() + ")"); }
            // The hover carries ZenteTra's report unedited.
            var hover = net.minecraft.network.chat.Component.literal("ZenteTra's bed report:")
                    .withStyle(net.minecraft.ChatFormatting.GOLD);
            for (String line : report) {
                hover.append(net.minecraft.network.chat.Component.literal("\n" + line)
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
            p.sendSystemMessage(net.minecraft.network.chat.Component
                    .literal("  " + model.name() + "  ").withStyle(net.minecraft.ChatFormatting.WHITE)
                    .append(where));
            // One line per distinct reason, with the full report one hover away.
            for (String reason : reasons(report)) {
                p.sendSystemMessage(net.minecraft.network.chat.Component.literal("    • " + reason)
                        .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.YELLOW)
                                .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                        net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, hover))));
            }
        }
        if (homeless.size() > 5) {
            p.sendSystemMessage(net.minecraft.network.chat.Component
                    .literal("  ...and " + (homeless.size() - 5) + " more (they glow too).")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        p.sendSystemMessage(net.minecraft.network.chat.Component
                .literal("Hover a reason for ZenteTra's full report.")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        // Tracker receives every glowing entity and box, including those past the fifth villager.
        Tracker.track(p, glow, boxes);
        return homeless.size();
    }

    /** Turns the lines of ZenteTra's bed report into short, distinct reasons a player can act on. */
    static java.util.List<String> reasons(java.util.List<String> report) {
        // Identical reason sentences appear once, in the order first met.
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        // houses counts every house line seen and full counts those reported FULL. okBeds holds
        // the distinct bed labels whose status starts with OK.
        int houses = 0, full = 0;
        java.util.HashSet<String> okBeds = new java.util.HashSet<>();
        for (String raw : report) {
            String l = raw.trim();
            // The checks run in order and the first match wins, so each report line is handled
            // under exactly one rule.
            if (l.startsWith("nav graph rebuild pending")) {
                out.add("The village is re-mapping its paths. Check again in a minute.");
            } else if (l.startsWith("villager not loaded")) {
                out.add("They're in an unloaded area, so the reason can't be checked. Go closer and try again.");
            } else if (l.contains("is not on the nav graph")) {
                out.add("They're standing where villagers can't walk from (stuck in a hole, on a roof, behind a wall?). Bring them back onto the village paths.");
            } else if (l.equals("no houses registered")) {
                out.add("The village has no houses. Build one (see the ZenteTra Guide).");
            } else if (l.startsWith("village has no level")) {
                out.add("The village isn't fully loaded. Go closer and try again.");
            } else if (l.startsWith("claimed bed is gone")) {
                out.add("Their old bed was broken or moved. They'll take a free bed once one is reachable.");
            } else if (l.startsWith("own bed ")) {
                out.add("Their home bed" + at(l) + " has a problem: "
                        + bedProblem(l.substring(l.indexOf(':') + 1).trim()));
            } else if (l.contains(": INVALID (room scan failed)")) {
                houses++;
                out.add(house(l) + " isn't a valid house (walls, roof, floor or door missing?). Fix the room so it's fully closed in.");
            } else if (l.contains(": INVALID (not reachable")) {
                houses++;
                out.add(house(l) + " can't be reached from the village. Connect it with a path or open the door.");
            } else if (l.contains(" FULL, held by")) {
                houses++; full++;  // tallied: if EVERY house is full, that is one sentence (below)
            } else if (l.contains(": claims ")) {
                houses++;
            } else if (l.startsWith("no beds found in the room scan")) {
                out.add("A house has room but no beds were found in it. Place beds inside the room.");
            } else if (l.startsWith("bed ")) {
                String problem = l.substring(l.indexOf(':') + 1).trim();
                if (problem.startsWith("OK")) {
                    // Keying by the text before the colon means a bed repeated in the report
                    // counts once.
                    okBeds.add(l.substring(0, l.indexOf(':')));
                } else if (problem.startsWith("claimed by") || problem.startsWith("someone else")
                        || problem.startsWith("barracks")) {
                    // a bed that isn't theirs to take: no reason of its own
                } else {
                    out.add("Bed" + at(l) + ": " + bedProblem(problem));
                }
            }
        }
        // Example: 3 house lines, all FULL, give one "Every house is full" line. If one of them
        // claims instead, full is 2 of 3 and nothing is added.
        if (full > 0 && full == houses) {
            out.add("Every house is full. Build another house or add beds.");
        }
        // okBeds only speaks when no other reason was found.
        if (!okBeds.isEmpty() && out.isEmpty()) {
            // No problem found and some beds look usable: they just haven't claimed one yet.
            out.add(okBeds.size() + " bed" + (okBeds.size() == 1 ? " looks" : "s look")
                    + " fine for them. They should claim one soon (usually by evening).");
        }
        if (out.isEmpty()) out.add("No clear reason. Hover for ZenteTra's full report.");
        return new java.util.ArrayList<>(out);
    }

    /**
     * Each check is a prefix or suffix match on the report text; an unknown problem passes through
     * unchanged.
     */
    private static String bedProblem(String p) {
        if (p.startsWith("chunk not loaded")) return "it's in an unloaded area.";
        if (p.startsWith("no bed head")) return "the bed isn't there any more.";
        if (p.endsWith("is invalid")) return "the house it's in isn't valid.";
        if (p.startsWith("not in the room's last scan"))
            return "it was placed after the house was last checked, or it's outside the room.";
        if (p.startsWith("no reachable tile"))
            return "there's no free floor beside it to walk up to. Clear a space next to the bed.";
        if (p.startsWith("room not restored")) return "the house hasn't loaded yet.";
        return p;
    }

    private static String at(String line) {
        java.util.regex.Matcher m = POS.matcher(line);
        // Gives " at x y z", with a leading space for splicing into a sentence, or an empty string
        // when no triple is found.
        return m.find() ? " at " + m.group(1) + " " + m.group(2) + " " + m.group(3) : "";
    }

    private static String house(String line) {
        // The name is everything before the first " at "; if that is missing or at the very start,
        // "A house" is used. Example: "House 2 at 10, 64, -5: INVALID ..." gives "House 2 at 10 64
        // -5".
        int i = line.indexOf(" at ");
        String name = i > 0 ? line.substring(0, i) : "A house";
        return name + at(line);
    }
}
