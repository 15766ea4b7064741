// Stand-in for the host villages mod: VillageFounding, a player founding a village and what happens when one is founded
// (plain: the Town Hall token goes into a frame over a bell that no village's land holds, a village is made there for
// the player, and a gift chest is placed).
package com.alex.test.village;

import com.alex.test.DynamicVillages;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;

public class VillageFounding {
    /** A new village's land: this many chunks around its bell's. */
    public static final int RADIUS = 1;

    /**
     * The player founds a village at the bell: the Town Hall token in hand goes into a frame over it, and a village of
     * the player's is made around it, unless its land would reach another village's; then onFounded. Null (the player
     * told why) when it can't be.
     */
    public static VillageManager found(ServerLevel level, ServerPlayer player, BlockPos bell) {
        ItemStack token = player.getMainHandItem();
        VillageManagerRegistry registry = VillageManagerRegistry.get(level.getServer());
        String why = !(DynamicVillages.MODID + ":town_hall").equals(token.getItem().getIdString()) ? "Hold a Town Hall token to found a village."
                : !(level.getBlockState(bell).getBlock() instanceof BellBlock) ? "A village is founded at a bell."
                : registry.overlapsActiveVillage(level, bell, RADIUS) ? "Too close to another village: its land would overlap."
                : null;
        if (why != null) {
            player.sendSystemMessage(Component.literal(why));
            return null;
        }
        Direction side = Direction.getNearest(player.getX() - bell.getX() - 0.5, 0, player.getZ() - bell.getZ() - 0.5);
        ItemFrame frame = new ItemFrame(level, bell.above(), side);
        frame.setItem(token.split(1), false);
        level.addFreshEntity(frame);
        String owner = player.getGameProfile().getName();
        VillageManager village = new VillageManager(UUID.randomUUID(), owner + "'s Village", level, bell, RADIUS);
        village.claim().setOwner(player.getUUID(), owner);
        village.setTownHallFrame(frame.getUUID(), frame.getPos());
        registry.add(village, frame.getUUID());
        player.sendSystemMessage(Component.literal("You founded " + village.getName() + " at the bell " + bell.toShortString() + "."));
        onFounded(level, village, bell, side);
        return village;
    }

    /** Places a barrel (a chest-like container) beside the bell, facing dir, filled with the goods; returns where it stands. */
    public static BlockPos placeGiftChest(ServerLevel level, VillageManager mgr, BlockPos pos, Direction dir,
                                          List<ItemStack> goods) {
        BlockPos at = pos.relative(dir);
        level.setBlock(at, Blocks.BARREL.defaultBlockState(), 3);
        if (level.getBlockEntity(at) instanceof Container c) {
            for (int i = 0; i < goods.size() && i < c.getContainerSize(); i++) c.setItem(i, goods.get(i).copy());
            c.setChanged();
        }
        return at;
    }

    /** The village was founded at pos: its founding time (epoch milliseconds) is set and the gift chest placed. */
    public static void onFounded(ServerLevel level, VillageManager mgr, BlockPos pos, Direction dir) {
        com.alex.test.village.names.VillageNames.setFoundedAt(mgr, System.currentTimeMillis());
        placeGiftChest(level, mgr, pos, dir, List.of());
    }
}
