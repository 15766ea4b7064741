/*
 * Post-processes every LandView built by LandView.of. If the current viewer stored in
 * OpBypass.VIEWER has the bypass on, the view is swapped for a copy whose people list grants that
 * viewer the owner rank. With no view, no viewer, or the bypass off, the original result is
 * returned as is.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.VillageManager;
import com.alex.test.village.claims.ClaimRank;
import com.alex.test.village.claims.LandView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.zentetra.additions.OpBypass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LandView.class, remap = false)
abstract class LandViewBypassMixin {

    // An operator with the bypass on sees the land as its owner-ranked member.
    @Inject(method = "of", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void zentetraAdditions$owner(ServerLevel level, VillageManager village,
                                                 CallbackInfoReturnable<LandView> cir) {
        try {
            LandView v = cir.getReturnValue();
            ServerPlayer p = OpBypass.VIEWER.get();
            if (v == null || p == null || !OpBypass.on(p)) return;
            // The real owner already has full rights, so the view needs no added entry.
            if (p.getUUID().equals(v.ownerId())) return;
            List<LandView.Person> people = new ArrayList<>();
            // Any existing entry for the operator is dropped first, so the list never holds them
            // twice. For example, people [A member, P member] becomes [A member, P owner].
            for (LandView.Person person : v.people()) if (!person.id().equals(p.getUUID())) people.add(person);
            people.add(new LandView.Person(p.getUUID(), p.getGameProfile().getName(), ClaimRank.OWNER));
            // Every other field is carried over from the original view. Only the people list
            // differs, and List.copyOf makes it unmodifiable.
            cir.setReturnValue(new LandView(v.claimsOn(), v.ownerId(), v.ownerName(), v.square(), v.townHall(),
                    v.neighbours(), List.copyOf(people), v.rights(), v.guardsOff()));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
