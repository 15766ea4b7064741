// Stand-in for Minecraft: MobEffects (the effects the project names, each behind a holder).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = holder("minecraft:speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = holder("minecraft:slowness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> POISON = holder("minecraft:poison", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> REGENERATION = holder("minecraft:regeneration", MobEffectCategory.BENEFICIAL);

    private static Holder<MobEffect> holder(String id, MobEffectCategory category) {
        return Holder.direct(new MobEffect(id, category));
    }
}
