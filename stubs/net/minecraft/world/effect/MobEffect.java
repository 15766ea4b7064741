// Stand-in for Minecraft: MobEffect (plain: a name and a category).
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;
    private final MobEffectCategory category;

    public MobEffect(String id, MobEffectCategory category) {
        this.id = id;
        this.category = category;
    }

    public MobEffectCategory getCategory() { return category; }
    @Override public String toString() { return id; }
}
