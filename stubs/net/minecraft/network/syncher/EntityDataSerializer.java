// Stand-in for Minecraft: EntityDataSerializer (the value kind of a synced entity field; copies a value).
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public final class EntityDataSerializer<T> {
    private final String name;
    private final UnaryOperator<T> copier;

    public EntityDataSerializer(String name, UnaryOperator<T> copier) {
        this.name = name;
        this.copier = copier;
    }

    public T copy(T value) { return copier.apply(value); }

    @Override
    public String toString() { return name; }
}
