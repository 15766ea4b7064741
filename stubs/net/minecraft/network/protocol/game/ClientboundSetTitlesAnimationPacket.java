// Stand-in for Minecraft: ClientboundSetTitlesAnimationPacket (how long the title fades in, stays and fades out, in ticks).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<Object> {
}
