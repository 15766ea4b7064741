// Stand-in for Minecraft: Packet (a message between server and client; here plain records of their fields).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
