// Stand-in for Minecraft: ServerGamePacketListenerImpl (a player's connection: packets sent to it are kept; titles are
// printed as "[to NAME] (title) text").
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public ServerPlayer player;
    /** Every packet sent to the player, oldest first. */
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        String name = player.getGameProfile().getName();
        if (packet instanceof ClientboundSetTitleTextPacket t) System.out.println("[to " + name + "] (title) " + t.text().getString());
        if (packet instanceof ClientboundSetSubtitleTextPacket t) System.out.println("[to " + name + "] (subtitle) " + t.text().getString());
    }

    /** A player put a stack from the creative menu into a slot of its inventory menu (1-45: crafting, armour, main
     *  inventory 9-35, hotbar 36-44, off hand 45): as the game does, only in creative mode and for a stack of at most its
     *  stack size. */
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        int slot = packet.slotNum();
        ItemStack stack = packet.itemStack();
        if (player.isCreative() && slot >= 1 && slot <= 45 && stack.getCount() <= stack.getMaxStackSize())
            player.inventoryMenu.getSlot(slot).set(stack.copy());
    }
}
