// Stand-in for Minecraft: EntityDataSerializers (the synced value kinds the project uses).
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>("byte", v -> v);

    private EntityDataSerializers() {}
}
