// Stand-in for Minecraft: MobEffects (the effects the project names, each behind a holder).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = holder("minecraft:speed", MobEffectCategory.BENEFICIAL);
    public static final Holder<MobEffect> WEAKNESS = holder("minecraft:weakness", MobEffectCategory.HARMFUL);
    public static final Holder<MobEffect> BAD_OMEN = holder("minecraft:bad_omen", MobEffectCategory.NEUTRAL);

    private static Holder<MobEffect> holder(String id, MobEffectCategory category) {
        return Holder.direct(new MobEffect(id, category));
    }
}
