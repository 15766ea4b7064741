/*
 * Registers /village nearest for operators. Without an argument it lists the five villages closest
 * to the caller in the caller's dimension, measured by bell position; with a count from 1 to 20 it
 * lists up to that many; nearest tp <id> teleports to a village given its full UUID. Each listed
 * village takes three messages: a header with a clickable teleport link, the totals, and the
 * defender breakdown. Teleporting looks near the bell for a block with a solid floor and two clear
 * blocks above it, and otherwise uses the heightmap. Every subcommand needs a player source,
 * because getPlayerOrException throws for any other source.
 */
package net.zentetra.additions;

import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.villagers.core.Profession;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** {@code /village nearest [count]} and {@code /village nearest tp <id>}. */
final class VillageNearest {

    private VillageNearest() {}

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("village")
                .then(Commands.literal("nearest").requires(s -> s.hasPermission(2))
                        .executes(c -> list(c.getSource().getPlayerOrException(), 5))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 20))
                                .executes(c -> list(c.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(c, "count"))))
                        .then(Commands.literal("tp")
                                .then(Commands.argument("village", StringArgumentType.word())
                                        .executes(c -> teleport(c.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(c, "village")))))));
    }

    /** Defender professions, in the order the line prints them. */
    private static final Profession[] DEFENDERS = {
            Profession.GUARD,
            Profession.CAPTAIN,
            Profession.ARCHER,
            Profession.MAGE,
            Profession.CLERIC,
    };
    /**
     * Matched to DEFENDERS by index, so both arrays must keep the same length and order.
     */
    private static final String[] DEFENDER_NAMES = {"Guards", "Captains", "Archers", "Mages", "Clerics"};

    private static int list(ServerPlayer p, int count) {
        ServerLevel level = p.serverLevel();
        java.util.List<VillageManager> here = new java.util.ArrayList<>();
        // Villages in other dimensions are only counted for the heading, never listed.
        int elsewhere = 0;
        for (VillageManager mgr : VillageManagerRegistry.get(p.server).all()) {
            // Villages without a bell are skipped entirely and count neither here nor elsewhere.
            if (mgr.getBellPos() == null) continue;
            // Levels are compared by identity, the same ServerLevel object the player stands in.
            if (mgr.getLevel() == level) here.add(mgr);
            else elsewhere++;
        }
        BlockPos at = p.blockPosition();
        // Squared distance gives the same order as true distance without a square root.
        here.sort((a, b) -> Double.compare(
                a.getBellPos().distSqr(at), b.getBellPos().distSqr(at)));

        if (here.isEmpty()) {
            p.sendSystemMessage(Component.literal("No ZenteTra villages in this dimension"
                    + (elsewhere > 0 ? " (" + elsewhere + " in other dimensions)." : "."))
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        // Asking for 5 when only 3 villages are in this dimension shows 3.
        int shown = Math.min(count, here.size());
        p.sendSystemMessage(Component.literal("Nearest villages (" + shown + " of " + here.size()
                        + " in this dimension" + (elsewhere > 0 ? ", " + elsewhere + " elsewhere" : "") + ")")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (int i = 0; i < shown; i++) line(p, i + 1, here.get(i));
        return shown;
    }

    /** One village: a summary line, then the counts, then what the counts are made of. */
    private static void line(ServerPlayer p, int n, VillageManager mgr) {
        int villagers = 0, notLoaded = 0, buildings = 0, defenders = 0;
        java.util.Map<Profession, Integer> jobs =
                new java.util.EnumMap<>(Profession.class);
        // If iteration throws, the counts gathered so far are kept and the line still prints.
        try {
            for (VillagerModel m : mgr.getVillagers()) {
                villagers++;
                Profession job = VillageAudience.job(m);
                // No job means the villager isn't loaded; it is counted apart.
                if (job == null) { notLoaded++; continue; }
                jobs.merge(job, 1, Integer::sum);
            }
        } catch (RuntimeException ignored) {}
        try {
            // Only buildings reporting isValid are counted.
            for (Building b : mgr.getBuildings()) if (b.isValid()) buildings++;
        } catch (RuntimeException ignored) {}
        StringBuilder each = new StringBuilder();
        // All five defender professions are printed even at zero, for example "Guards 2, Captains
        // 0, Archers 1, Mages 0, Clerics 0", and their sum becomes the Defenders total.
        for (int i = 0; i < DEFENDERS.length; i++) {
            int k = jobs.getOrDefault(DEFENDERS[i], 0);
            defenders += k;
            if (each.length() > 0) each.append(", ");
            each.append(DEFENDER_NAMES[i]).append(' ').append(k);
        }

        // This bell is never null, because list skipped villages without one.
        BlockPos bell = mgr.getBellPos();
        net.minecraft.network.chat.MutableComponent head =
                Component.literal(n + ". ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(VillageAudience.name(mgr))
                                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                        .append(Component.literal("  "))
                        .append(VillageCommands.where(p, bell.getCenter()))
                        .append(Component.literal("  [Teleport]").withStyle(st -> st
                                .withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                        "/village nearest tp " + mgr.getVillageId()))
                                .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                        net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("Teleport next to the bell at "
                                                + bell.getX() + ", " + bell.getY() + ", " + bell.getZ())))));

        p.sendSystemMessage(head);
        p.sendSystemMessage(Component.literal(
                        "   Villagers " + villagers + " · Buildings " + buildings
                                + " · Defenders " + defenders)
                .withStyle(ChatFormatting.GREEN));
        // The suffix appears only when some villagers are not loaded, and it is singular for
        // exactly one: "(1 villager not loaded…)" but "(3 villagers not loaded…)".
        p.sendSystemMessage(Component.literal(
                        "   " + each + (notLoaded > 0
                                ? "  (" + notLoaded + " villager" + (notLoaded == 1 ? "" : "s")
                                  + " not loaded, jobs unknown)" : ""))
                .withStyle(ChatFormatting.GRAY));
    }

    private static int teleport(ServerPlayer p, String id) {
        java.util.UUID uuid;
        // UUID.fromString rejects any text that is not a UUID, and such text is answered without
        // scanning the registry.
        try { uuid = java.util.UUID.fromString(id); }
        catch (IllegalArgumentException e) {
            p.sendSystemMessage(Component.literal("That isn't a village id.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Looked up rather than trusted: the village may have been removed since the id was printed.
        VillageManager mgr = null;
        for (VillageManager m : VillageManagerRegistry
                .get(p.server).all()) {
            if (uuid.equals(m.getVillageId())) { mgr = m; break; }
        }
        // A village with no bell or no level cannot be targeted, so it is reported as gone.
        if (mgr == null || mgr.getBellPos() == null || mgr.getLevel() == null) {
            p.sendSystemMessage(Component.literal("That village doesn't exist any more.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        ServerLevel level = mgr.getLevel();
        BlockPos spot = safeSpot(level, mgr.getBellPos());
        // Adding 0.5 centres the player on the block, and the Y is the feet position. The player's
        // current facing is kept.
        p.teleportTo(level, spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
                p.getYRot(), p.getXRot());
        p.sendSystemMessage(Component.literal("Teleported to " + VillageAudience.inName(mgr) + ".")
                .withStyle(ChatFormatting.GREEN));
        Log.info("Village nearest: " + p.getGameProfile().getName() + " teleported to " + VillageAudience.inName(mgr));
        return 1;
    }

    /** A standable spot next to the bell, or the heightmap top above it. */
    private static BlockPos safeSpot(ServerLevel level, BlockPos bell) {
        // Load the bell's chunk before probing its blocks.
        level.getChunk(bell);
        // Offsets are tried in order: the four adjacent blocks, then those two away, then the
        // diagonals. For each one, dy runs from 2 below to 3 above, so the lowest standable height
        // in the first usable column wins.
        for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {2, 0}, {-2, 0}, {0, 2}, {0, -2},
                {1, 1}, {-1, -1}, {1, -1}, {-1, 1}}) {
            for (int dy = -2; dy <= 3; dy++) {
                BlockPos at = bell.offset(o[0], dy, o[1]);
                if (standable(level, at)) return at;
            }
        }
        // Nowhere nearby works: fall back to the heightmap rather than teleporting into the bell.
        return level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bell);
    }

    private static boolean standable(ServerLevel level, BlockPos at) {
        // Standable means the block below has a sturdy top face, the feet and head blocks have no
        // collision shape, and the feet block holds no fluid.
        return level.getBlockState(at.below()).isFaceSturdy(level, at.below(), net.minecraft.core.Direction.UP)
                && level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                && level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()
                && level.getFluidState(at).isEmpty();
    }
}
