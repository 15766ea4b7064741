// Stand-in for Minecraft: EntityDataAccessor (the slot id and value kind of one synced entity field).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
