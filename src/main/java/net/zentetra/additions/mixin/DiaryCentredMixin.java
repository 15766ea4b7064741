/*
 * Adjusts VillagerScreen's layout for the diary tab. After sizeForTab it sets imageHeight from the
 * window height, and in init it replaces the value of a Math.clamp call with a top edge that
 * centres the taller panel. The grown flag ties the two together, so init recentres only when
 * sizeForTab last grew the diary.
 */
package net.zentetra.additions.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Open the diary taller, and centred rather than pinned to the top edge.
 */
@Mixin(targets = "com.alex.test.ui.screen.VillagerScreen", remap = false)
abstract class DiaryCentredMixin extends AbstractContainerScreen<AbstractContainerMenu> {

    private static final int TAB_ROOM    = 24;
    private static final int BOTTOM_ROOM = 24;
    private static final int MIN_HEIGHT  = 194;
    private static final int MAX_HEIGHT  = 300;
    private static final int DIARY       = 1;

    @Shadow(remap = false) private int tab;

    private boolean zentetraAdditions$grown;

    /**
     * Needed because the superclass constructor takes these arguments; a mixin class is never
     * constructed itself.
     */
    private DiaryCentredMixin(AbstractContainerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Inject(method = "sizeForTab", at = @At("TAIL"), remap = false, require = 0)
    private void zentetraAdditions$diaryHeight(CallbackInfo ci) {
        zentetraAdditions$grown = tab == DIARY;
        if (tab != DIARY) return;
        // Window height less 48 for margins, held between 194 and 300. A 400-high window gives
        // 300, and a 200-high one gives 194.
        imageHeight = Math.clamp((long) this.height - TAB_ROOM - BOTTOM_ROOM, MIN_HEIGHT, MAX_HEIGHT);
    }

    @ModifyExpressionValue(
            method = "init",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;clamp(JII)I", remap = false),
            remap = false,
            require = 0
    )
    private int zentetraAdditions$diaryCentred(int top) {
        if (tab != DIARY || !zentetraAdditions$grown) return top;
        // The upper bound never drops below 24, which keeps Math.clamp from throwing when min
        // exceeds max. With height 400 and image 300 the top is 50; with height 200 and image 194
        // it is 24.
        return Math.clamp((this.height - this.imageHeight) / 2, TAB_ROOM,
                Math.max(TAB_ROOM, this.height - this.imageHeight - BOTTOM_ROOM));
    }
}
