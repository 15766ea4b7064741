// Stand-in for Minecraft: DamageType (plain: its message id).
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
