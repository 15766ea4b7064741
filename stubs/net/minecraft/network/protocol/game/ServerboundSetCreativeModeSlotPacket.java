// Stand-in for Minecraft: ServerboundSetCreativeModeSlotPacket (a creative player puts a stack in a slot of its inventory menu).
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;
import net.minecraft.network.protocol.Packet;

public record ServerboundSetCreativeModeSlotPacket(short slotNum, ItemStack itemStack) implements Packet<Object> {
}
