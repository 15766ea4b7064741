/*
 * Hands every line written to a villager's diary, together with that villager's id, to DiaryWatch
 * before the original log method runs. Any runtime or linkage error from DiaryWatch is swallowed,
 * so logging always goes ahead.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.brain.VillagerDiary;

import java.util.UUID;

import net.zentetra.additions.DiaryWatch;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * feature: every diary line is passed to DiaryWatch the moment it is logged. optional and
 * guarded, so a failure never reaches the diary itself.
 */
@Mixin(value = VillagerDiary.class, remap = false)
abstract class DiaryLiveMixin {

    /**
     * Id of the villager that owns this diary, read from the target so each line can be tied to
     * it.
     */
    @Shadow(remap = false)
    @Final
    private UUID npcId;

    /**
     * Runs at HEAD, so DiaryWatch sees the text before the diary stores it; require = 0 lets
     * loading go on if log is not found.
     */
    @Inject(method = "log", at = @At("HEAD"), remap = false, require = 0)
    private void zentetraAdditions$live(String text, CallbackInfo ci) {
        try {
            DiaryWatch.line(npcId, text);
        } catch (RuntimeException | LinkageError ignored) {}
    }
}
