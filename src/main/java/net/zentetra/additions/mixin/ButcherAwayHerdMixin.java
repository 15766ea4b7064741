/*
 * Adjusts which herds a butcher's away-pen shift may cull. After construction, keep is passed
 * through ButcherHerd.keepUnderCap. When herds returns and the floor is on, herds whose spare
 * beasts are at or below the floor are dropped. Herds over the cap are kept or added, and the
 * result is reordered by ButcherHerd.biggestFirst. The npc and settings fields feed the floor, and
 * the beast lists are passed through without being rebuilt.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;
import com.alex.test.village.economy.away.AwayPens;
import com.alex.test.village.villagers.rancher.RanchAnimals;
import com.alex.test.village.villagers.settings.ProfessionSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.zentetra.additions.ButcherHerd;
import net.zentetra.additions.Config;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The butcher's away-pen shift: how many of a herd to keep, which herds are left out under the
 * floor, and the herds over the cap, which are added to the base's picks.
 */
@Mixin(targets = "com.alex.test.village.economy.away.jobs.ButcherAway$Shift", remap = false)
abstract class ButcherAwayHerdMixin {

    @Shadow(remap = false) @Final private NpcEntity npc;
    @Shadow(remap = false) @Final private ProfessionSettings settings;
    /**
     * Mutable lets the constructor hook overwrite this final field after the base has set it.
     */
    @Shadow(remap = false) @Final @Mutable private int keep;

    /** Adjusts the final keep count once the shift is constructed. */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void zentetraAdditions$keepUnderCap(CallbackInfo ci) {
        try {
            keep = ButcherHerd.keepUnderCap(keep);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Inject(method = "herds", at = @At("RETURN"), remap = false, require = 0, cancellable = true)
    private void zentetraAdditions$herds(AwayPens.Pen pen,
                                          CallbackInfoReturnable<Map<EntityType<?>, List<AwayPens.Beast>>> cir) {
        try {
            Map<EntityType<?>, List<AwayPens.Beast>> herds = cir.getReturnValue();
            boolean floorOn = Config.on(Config.BUTCHER_HERD_ON);
            Map<EntityType<?>, List<AwayPens.Beast>> over =
                    ButcherHerd.capOn() ? overCap(pen) : Map.of();
            // With neither rule active, the base map is returned untouched, including its order.
            if (herds == null || (!floorOn && over.isEmpty())) {
                return;
            }
            int floor = floorOn ? ButcherHerd.floor(npc, settings) : 0;
            Map<EntityType<?>, List<AwayPens.Beast>> out = new HashMap<>();
            for (Map.Entry<EntityType<?>, List<AwayPens.Beast>> e : herds.entrySet()) {
                // Herds over the cap are exempt from the floor. Example: with floor 3, a herd of 5
                // beasts with 2 being led has 3 spare, so it is cut unless it is over the cap.
                boolean cut = floorOn && !over.containsKey(e.getKey());
                if (cut && spare(e.getValue()) <= floor) {
                    continue;
                }
                out.put(e.getKey(), e.getValue());
            }
            for (Map.Entry<EntityType<?>, List<AwayPens.Beast>> e : over.entrySet()) {
                // An over-cap herd the base left out is added with the overCap list; one already
                // present keeps the base list.
                out.putIfAbsent(e.getKey(), e.getValue());
            }
            cir.setReturnValue(ButcherHerd.biggestFirst(out));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Butcherable adult beasts, unnamed and unsaddled, of each type whose away count is over the cap. */
    private static Map<EntityType<?>, List<AwayPens.Beast>> overCap(AwayPens.Pen pen) {
        Map<EntityType<?>, List<AwayPens.Beast>> out = new HashMap<>();
        int cap = ButcherHerd.cap();
        for (AwayPens.Beast b : pen.beasts()) {
            if (b.baby() || b.named() || b.saddled() || RanchAnimals.meatFor(b.type()) == null) {
                continue;
            }
            // awayCount depends only on the type, so a type qualifies at its first eligible beast
            // or never; once it is in the map, later beasts skip the lookup.
            if (out.containsKey(b.type()) || ButcherHerd.awayCount(pen, b.type()) > cap) {
                out.computeIfAbsent(b.type(), t -> new ArrayList<>()).add(b);
            }
        }
        return out;
    }

    /** Beasts of the herd not being led. */
    private static int spare(List<AwayPens.Beast> herd) {
        int n = 0;
        for (AwayPens.Beast b : herd) {
            if (!b.led()) {
                n++;
            }
        }
        return n;
    }
}
