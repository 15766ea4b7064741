// Stand-in for Minecraft: FoodProperties (a record: nutrition, saturation, whether it can always be eaten, seconds to eat).
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public FoodProperties(int nutrition, float saturation) { this(nutrition, saturation, false, 1.6f); }
}
