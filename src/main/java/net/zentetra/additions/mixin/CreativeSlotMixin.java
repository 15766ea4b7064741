/*
 * Records, for each connection, whether an item sent by a creative-mode client for a slot carried
 * a CreativeStamps stamp. After the server has handled the packet, it passes the slot number and
 * that flag to CreativeStamps.afterCreativeSlot.
 */
package net.zentetra.additions.mixin;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.zentetra.additions.CreativeStamps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class CreativeSlotMixin {

	@Shadow public ServerPlayer player;

	@Unique private boolean zentetraAdditions$sentStamped;

	@Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"))
	private void zentetraAdditions$before(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
		// The handler can also be entered off the server thread. Only the server-thread pass sets
		// the flag, so the tail reads the value recorded for the call that actually applied the
		// slot.
		if (this.player.server.isSameThread()) {
			this.zentetraAdditions$sentStamped = CreativeStamps.wasStamped(packet.itemStack());
		}
	}

	@Inject(method = "handleSetCreativeModeSlot", at = @At("TAIL"))
	private void zentetraAdditions$after(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo ci) {
		CreativeStamps.afterCreativeSlot(this.player, packet.slotNum(), this.zentetraAdditions$sentStamped);
	}
}
