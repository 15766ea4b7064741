// Stand-in for Minecraft: SynchedEntityData (synced entity fields; DataValue is one field's value as sent to clients).
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }
}
