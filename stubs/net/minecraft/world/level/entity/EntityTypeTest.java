// Stand-in for Minecraft: EntityTypeTest (a type check that also casts).
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B entity) { return cls.isInstance(entity) ? cls.cast(entity) : null; }
            @Override public Class<? extends B> getBaseClass() { return cls; }
        };
    }

    /** The entity as T, or null when it is not one. */
    T tryCast(B entity);
    Class<? extends B> getBaseClass();
}
