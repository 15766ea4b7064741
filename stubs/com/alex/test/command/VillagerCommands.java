// Stand-in for the host villages mod: VillagerCommands, the host's own /villager debug command (plain handlers on the village model).
package com.alex.test.command;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.VillageManager;
import com.alex.test.village.VillageManagerRegistry;
import com.alex.test.village.VillagerModel;
import com.alex.test.village.building.Building;
import com.alex.test.village.building.StorageBuilding;
import com.alex.test.village.villagers.core.Profession;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class VillagerCommands {
    /** The walking speed factor set by /villager walkfeel. */
    private static float walkFeel = 1.0f;

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("villager").requires(s -> s.hasPermission(2))
            .then(Commands.literal("catch").then(Commands.literal("report")
                .executes(c -> catchReport(c))))
            .then(Commands.literal("treecheck").executes(c -> treeCheck(c)))
            .then(Commands.literal("craftcheck")
                .then(Commands.argument("item", StringArgumentType.word())
                    .executes(c -> craftCheck(c, 1))
                    .then(Commands.argument("count", IntegerArgumentType.integer(1, 10000))
                        .executes(c -> craftCheck(c, IntegerArgumentType.getInteger(c, "count"))))))
            .then(Commands.literal("copycheck").executes(c -> copyCheck(c)))
            .then(Commands.literal("walkfeel")
                .then(Commands.argument("factor", FloatArgumentType.floatArg(0.1f, 4f))
                    .executes(c -> {
                        walkFeel = FloatArgumentType.getFloat(c, "factor");
                        c.getSource().sendSuccess(() -> Component.literal("Walk feel set to " + walkFeel), false);
                        return 1;
                    }))));
    }

    private static VillageManager village(ServerPlayer p) {
        return VillageManagerRegistry.get(p.getServer()).findVillageAt(p.serverLevel(), p.blockPosition());
    }

    private static int noVillage(CommandContext<CommandSourceStack> c) {
        c.getSource().sendFailure(Component.literal("You are not in a village."));
        return 0;
    }

    /** Villagers whose walks had to be re-planned. */
    private static int catchReport(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        VillageManager v = village(c.getSource().getPlayerOrException());
        if (v == null) return noVillage(c);
        int n = 0;
        for (VillagerModel m : v.getVillagers()) {
            if (m.stuckRepaths() == 0) continue;
            n++;
            String line = m.name() + ": " + m.stuckRepaths() + " re-plans";
            c.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        int total = n;
        c.getSource().sendSuccess(() -> Component.literal(total + " stuck villager(s)."), false);
        return total;
    }

    /** Counts the log blocks of the trunk beside the player. */
    private static int treeCheck(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerLevel level = p.serverLevel();
        int logs = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos base = p.blockPosition().relative(d);
            int here = 0;
            for (int dy = 0; dy < 32; dy++) {
                BlockPos at = new BlockPos(base.getX(), base.getY() + dy, base.getZ());
                if (!level.getBlockState(at).is(BlockTags.LOGS)) break;
                here++;
            }
            logs = Math.max(logs, here);
        }
        int n = logs;
        c.getSource().sendSuccess(() -> Component.literal(n == 0 ? "No tree in front of you."
                : "A tree of " + n + " log(s): lumberjacks can fell it."), false);
        return n;
    }

    /** Whether the village's storage holds count of the item. */
    private static int craftCheck(CommandContext<CommandSourceStack> c, int count) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        VillageManager v = village(p);
        if (v == null) return noVillage(c);
        String id = StringArgumentType.getString(c, "item");
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.contains(":") ? id : "minecraft:" + id));
        int have = 0;
        for (Building b : v.getBuildings())
            if (b instanceof StorageBuilding s && s.isValid())
                have += s.countMatching(p.serverLevel(), st -> st.is(item));
        int got = have;
        String name = new ItemStack(item).getHoverName().getString();
        c.getSource().sendSuccess(() -> Component.literal(got >= count
                ? "The village has " + got + " " + name + ": enough for " + count + "."
                : "The village has " + got + " " + name + ", " + (count - got) + " short."), false);
        return got >= count ? 1 : 0;
    }

    /** The village's builders and where they are. */
    private static int copyCheck(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        VillageManager v = village(c.getSource().getPlayerOrException());
        if (v == null) return noVillage(c);
        int n = 0;
        for (VillagerModel m : v.getVillagers()) {
            NpcEntity npc = m.puppet();
            if (npc == null || npc.getProfession() != Profession.BUILDER) continue;
            n++;
            String line = m.name() + " at " + npc.blockPosition().toShortString();
            c.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        int total = n;
        c.getSource().sendSuccess(() -> Component.literal(total + " builder(s)."), false);
        return total;
    }
}
