// Stand-in for Minecraft: ClientboundSetEntityDataPacket (changed synced values of one entity).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<Object> {
}
