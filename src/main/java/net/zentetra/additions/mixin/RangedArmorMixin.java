/*
 * Cancels NpcEntity.stowArmorUnlessGuard for a ranged NPC whose four armour slots hold only
 * kit-allowed pieces or nothing. Any disallowed piece, a non-ranged NPC or a fault lets the
 * original stow run.
 */
package net.zentetra.additions.mixin;

import com.alex.test.entity.NpcEntity;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.zentetra.additions.RangedKit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A ranged NPC whose worn armour is all allowed by its kit keeps it on: the stow
 *  is skipped. Any other armour is stowed as usual. */
@Mixin(value = NpcEntity.class, remap = false)
abstract class RangedArmorMixin {

    @Inject(method = "stowArmorUnlessGuard", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void zentetraAdditions$leatherStays(CallbackInfo ci) {
        try {
            // The double cast lets the mixin class refer to the NpcEntity it is applied to.
            NpcEntity npc = (NpcEntity) (Object) this;
            if (!RangedKit.ranged(npc)) return;
            // Only the four armour slots are checked, and the hand slots play no part.
            for (EquipmentSlot s : new EquipmentSlot[] {
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
                ItemStack worn = npc.getItemBySlot(s);
                // One disallowed piece returns without cancelling, so the original stow handles
                // every slot, allowed pieces included.
                if (!worn.isEmpty() && !RangedKit.allowedArmour(npc, worn)) return;
            }
            // A ranged NPC wearing no armour at all also reaches this cancel.
            ci.cancel();    // only allowed (or no) armour: keep it on
        } catch (RuntimeException | LinkageError ignored) {
            // fall through to the stow
        }
    }
}
