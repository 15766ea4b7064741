// Stand-in for Minecraft: FluidState (plain: which fluid, if any, fills a block).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("minecraft:empty");
    public static final FluidState WATER = new FluidState("minecraft:water");
    public static final FluidState LAVA = new FluidState("minecraft:lava");

    private final String fluid;

    private FluidState(String fluid) { this.fluid = fluid; }

    public boolean isEmpty() { return this == EMPTY; }
    @Override public String toString() { return fluid; }
}
