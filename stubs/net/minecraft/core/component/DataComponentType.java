// Stand-in for Minecraft: DataComponentType (the key of one kind of item data; identity-compared, named for printing).
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    public String name() { return name; }

    @Override
    public String toString() { return name; }
}
