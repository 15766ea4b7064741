// Stand-in for Minecraft: Abilities (a player's game-mode abilities).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}
