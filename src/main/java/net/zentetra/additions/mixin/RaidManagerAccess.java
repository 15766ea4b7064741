/*
 * Exposes RaidManager's private callOffOrLose, so other code can invoke it by casting a
 * RaidManager to this interface.
 */
package net.zentetra.additions.mixin;

import com.alex.test.village.raid.RaidManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for RaidManager's private callOffOrLose, used to call a raid off
 * with a message.
 */
@Mixin(value = RaidManager.class, remap = false)
public interface RaidManagerAccess {

    /**
     * The parameters must match the target method's signature exactly; the prefix keeps the
     * generated method name from clashing.
     */
    @Invoker(value = "callOffOrLose", remap = false)
    void zentetraAdditions$callOffOrLose(ServerLevel level, long attackDay, Component message);
}
