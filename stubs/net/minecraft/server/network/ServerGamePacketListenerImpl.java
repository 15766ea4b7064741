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

    /** A creative player put a stack into a slot of its inventory menu (hotbar slots 36-44, main inventory 9-35). */
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        int slot = packet.slotNum();
        if (slot >= 36 && slot <= 44) player.getInventory().setItem(slot - 36, packet.itemStack().copy());
        else if (slot >= 9 && slot <= 35) player.getInventory().setItem(slot, packet.itemStack().copy());
    }
}
